/*
 * Sets up a local TLS front with a freshly generated self-signed certificate that the JVM trusts,
 * relaying bytes to a BankServer. It then checks that the engine and PinningSocketFactory complete
 * a connection only when the configured CertificatePins match. bank, front and cert are static,
 * created once before the class and closed after it. handshake and layered open sockets straight
 * through the factory, which follows AppConfig's current pinning config, so each test sets the
 * config before connecting. Pin failures surface as exception messages beginning "SSL Pinning",
 * which handshake extracts from the cause chain.
 */
package com.fenlenix.dynamicengine.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fenlenix.dynamicengine.bridge.AppConfig;
import com.fenlenix.testing.AppDriver;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.security.auth.x500.X500Principal;

import bankserver.BankServer;

/**
 * Certificate pinning on an https server URL. A TLS front with the test's own certificate passes
 * the bytes on to the bank server; the device trusts that certificate (the JVM trust store, as an
 * installed CA would be), so the platform check passes and the pins decide.
 */
@RunWith(RobolectricTestRunner.class)
public class PinningSocketFactoryTest {
    private static final String LOGIN = "{\"req\":{\"app\":\"fenlenix\",\"dom\":\"Default\",\"srv\":\"auth\",\"op\":\"login\",\"header\":{}}}";

    private static BankServer bank;
    private static ServerSocket front;
    private static X509Certificate cert;

    @BeforeClass
    public static void startTlsFront() throws Exception {
        File store = new File(Files.createTempDirectory("tls").toFile(), "bank.p12");
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair",
                "-alias", "bank", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=127.0.0.1, O=Test Bank", "-validity", "2",
                "-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", "changeit").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        // The default trust managers read these properties when first created, so they are set
        // before any TLS connection is made.
        System.setProperty("javax.net.ssl.trustStore", store.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(store.toPath())) {
            keys.load(in, "changeit".toCharArray());
        }
        cert = (X509Certificate) keys.getCertificate("bank");
        // The key managers from the same store make the front present that certificate. Trust
        // managers and randomness stay at their defaults, and the front asks clients for no
        // certificate.
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(kmf.getKeyManagers(), null, null);

        bank = BankServer.start(0);
        front = tls.getServerSocketFactory().createServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        // The accept loop runs on a daemon thread. For each client it opens a plain socket to the
        // bank and starts two pipes, one per direction. close() in stop makes accept throw, which
        // ends the loop inside daemon.
        daemon(() -> {
            while (true) {
                Socket client = front.accept();
                Socket backend = new Socket("127.0.0.1", bank.port());
                daemon(() -> pipe(client, backend));
                daemon(() -> pipe(backend, client));
            }
        });
    }

    @AfterClass
    public static void stop() throws Exception {
        front.close();
        bank.stop();
    }

    private interface Job {
        void run() throws Exception;
    }

    /**
     * Any exception only ends its own thread, and daemon threads do not keep the JVM alive after
     * the tests.
     */
    private static void daemon(Job job) {
        Thread t = new Thread(() -> {
            try {
                job.run();
            } catch (Exception e) {
                // a refused handshake or a closed connection
            }
        });
        t.setDaemon(true);
        t.start();
    }

    /**
     * Copies until end of stream, flushing each chunk so replies are not held back. Closing both
     * sockets in finally makes the opposite pipe's read fail, so that thread ends too.
     */
    private static void pipe(Socket from, Socket to) throws Exception {
        try (InputStream in = from.getInputStream(); OutputStream out = to.getOutputStream()) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
                out.flush();
            }
        } finally {
            from.close();
            to.close();
        }
    }

    /** Pins as the config's CertificatePins holds them: issuer, subject, serial number, public key. */
    private static CertificatePins pins(String issuer, String subject, BigInteger serial, String publicKey) {
        // A null field leaves that part unchecked, which is why the tests below can vary one pin
        // at a time.
        return new CertificatePins() {
            public String getIssuerPin() {
                return issuer;
            }

            public String getSubjectPin() {
                return subject;
            }

            public BigInteger getSerialNumberPin() {
                return serial;
            }

            public String getPublicKeyPin() {
                return publicKey;
            }
        };
    }

    private static String name(X500Principal principal) {
        return principal.getName(X500Principal.RFC2253);
    }

    private static CertificatePins ownPins() {
        // The certificate is self-signed, so issuer and subject are the same name. The key pin is
        // Base64 of the encoded X.509 public key.
        return pins(name(cert.getIssuerX500Principal()), name(cert.getSubjectX500Principal()), cert.getSerialNumber(),
                Base64.getEncoder().encodeToString(cert.getPublicKey().getEncoded()));
    }

    @Test
    public void engineTalksToTheBankOnlyThroughACertificateThatMatchesThePins() throws Exception {
        // The engine's server URL points at the TLS front, not at the bank directly.
        String url = "https://127.0.0.1:" + front.getLocalPort() + "/json";
        // EngineStarter's own pins (the bank's production certificate) refuse the test's certificate
        AppDriver app = new AppDriver().server(url).start();
        // With its startup pins the handshake fails, so the page gets the same error as an
        // unreachable server and the bank sees no request.
        app.command("serverRequest", "false", "refused", LOGIN);
        assertEquals("Communicator.connectionError(refused, GENERIC_ERROR, Unable to retrieve public key)",
                app.await("Communicator.connectionError(refused"));
        assertEquals(0, bank.requests().size());

        // With pins taken from the test certificate the same engine gets through, and the bank
        // sees exactly one getpubcert.
        AppConfig.getInstance().setPinningConfig(ownPins());
        app.command("serverRequest", "false", "pinned", LOGIN);
        assertTrue(app.await("Communicator.serverResponse(pinned").contains("\"echo\":\"bankserver\""));
        assertEquals(1, bank.requests("getpubcert").size());
    }

    private static String handshake() throws Exception {
        // The socket is created unconnected and then connected, so the pins are checked during
        // startHandshake.
        try (SSLSocket socket = (SSLSocket) new PinningSocketFactory(null).createSocket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", front.getLocalPort()));
            socket.startHandshake();
            return "OK";
        } catch (Exception e) {
            Throwable t = e;
            // The walk stops at the first message starting with "SSL Pinning", or else at the root
            // cause, so the comparison sees the pin message however deeply it is wrapped.
            while (t.getCause() != null && !t.getMessage().startsWith("SSL Pinning")) {
                t = t.getCause();
            }
            return t.getMessage();
        }
    }

    @Test
    public void eachPinIsMatchedExactlyOrAsARegularExpression() throws Exception {
        AppConfig config = AppConfig.getInstance();
        // Each of the first four configs sets exactly one wrong pin, and the message names the
        // part that was checked.
        config.setPinningConfig(pins("CN=other", null, null, null));
        assertEquals("SSL Pinning: the server certificate issuer is not valid.", handshake());
        config.setPinningConfig(pins(null, "CN=other", null, null));
        assertEquals("SSL Pinning: the server certificate subject is not valid.", handshake());
        // The serial plus one can never equal the certificate's serial.
        config.setPinningConfig(pins(null, null, cert.getSerialNumber().add(BigInteger.ONE), null));
        assertEquals("SSL Pinning: the server certificate serial number is not valid.", handshake());
        config.setPinningConfig(pins(null, null, null, "AAAA"));
        assertEquals("SSL Pinning: the server certificate public key is not valid.", handshake());

        config.setPinningConfig(pins(".*O=Test Bank.*", "CN=127\\.0\\.0\\.1,.*", null, null));
        assertEquals("OK", handshake());
        config.setPinningConfig(ownPins());
        assertEquals("OK", handshake());
        // With no pins, only the platform trust check applies.
        config.setPinningConfig(null);
        assertEquals("OK", handshake());
    }

    private static String layered(String host) throws Exception {
        // A plain TCP socket plays the proxy tunnel, and TLS is layered over it with the given
        // host name. autoClose true ties the tunnel's close to the TLS socket.
        try (Socket tunnel = new Socket("127.0.0.1", front.getLocalPort());
             SSLSocket socket = (SSLSocket) new PinningSocketFactory(null).createSocket(tunnel, host, front.getLocalPort(), true)) {
            socket.startHandshake();
            return "OK";
        } catch (IOException e) {
            return e.getMessage();
        }
    }

    @Test
    public void aSocketLayeredOverAProxyTunnelChecksTheHostName() throws Exception {
        AppConfig.getInstance().setPinningConfig(null);
        assertEquals("OK", layered("127.0.0.1"));
        assertEquals("hostname in certificate didn't match: <localhost> != <127.0.0.1>", layered("localhost"));
    }
}
