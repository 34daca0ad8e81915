/*
 * Builds TLS sockets whose server handshake adds certificate pinning on top of the platform's
 * default trust checks. The constructor wraps the first default trust manager: an extended variant
 * on API level N and later, a plain X509 one before that. Each server check runs the default
 * delegate first. Then checkLeafCertificate pulls issuer, subject, serial and Base64 public key
 * from chain[0], and checkCertificate compares them with AppConfig's pins. Client checks and
 * accepted issuers pass straight through. The two overridden createSocket methods build sockets
 * from the pinning context, not from the parent's.
 */
package com.fenlenix.dynamicengine.network;

import android.annotation.TargetApi;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.math.BigInteger;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

import org.apache.http.conn.ssl.SSLSocketFactory;

import com.fenlenix.dynamicengine.bridge.AppConfig;
import com.fenlenix.dynamicengine.utils.AppLogger;

/**
 * Sockets come from a TLS context whose trust manager runs the platform's default checks, then
 * compares the leaf certificate with the values in AppConfig's pinning config.
 */
class PinningSocketFactory extends SSLSocketFactory {

    /**
     * Socket factory of the pinning SSLContext built in the constructor; both createSocket
     * overrides use it.
     */
    private javax.net.ssl.SSLSocketFactory delegate;

    public PinningSocketFactory(KeyStore keyStore) throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
        super(keyStore);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        TrustManager[] trustManager;
        // The extended manager lets the platform hand the socket or engine to the default
        // delegate, so those overloads get pinned too.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            trustManager = new TrustManager[]{new ExtendedPinningTrustManager()};
        } else {
            trustManager = new TrustManager[]{new PinningTrustManager()};
        }
        // Null key managers leave key selection to the provider default; only the trust side is
        // customized here.
        sslContext.init(null, trustManager, new SecureRandom());
        delegate = sslContext.getSocketFactory();
    }


    private class PinningTrustManager implements X509TrustManager {
        private X509TrustManager delegate;

        public PinningTrustManager() throws KeyStoreException, NoSuchAlgorithmException {
            String defaultAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory factory = TrustManagerFactory.getInstance(defaultAlgorithm);
            // A null KeyStore makes the factory use the platform's default trust store.
            factory.init((KeyStore) null);
            TrustManager[] trustManagers = factory.getTrustManagers();
            if (trustManagers.length > 0) {
                // The cast assumes the first default manager is an X509TrustManager; an empty
                // array aborts construction with an unchecked IllegalStateException.
                delegate = (X509TrustManager) trustManagers[0];
            } else {
                throw new IllegalStateException("Cannot get default Trust manager. Pinning trust manager cannot be created");
            }
        }

        @Override
        public void checkClientTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException {
            // Client certificates get the default checks only; pinning applies to server chains.
            delegate.checkClientTrusted(x509Certificates, s);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException {
            // Do expected validation
            delegate.checkServerTrusted(x509Certificates, s);
            // Runs after the default check, so pinning only ever sees chains the platform already
            // accepted. A CertificateException from either call fails the handshake.
            checkLeafCertificate(x509Certificates);

        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return delegate.getAcceptedIssuers();
        }

    }

    @TargetApi(Build.VERSION_CODES.N)
    @RequiresApi(api = Build.VERSION_CODES.N)
    private class ExtendedPinningTrustManager extends X509ExtendedTrustManager {
        private X509ExtendedTrustManager delegate;

        public ExtendedPinningTrustManager() throws KeyStoreException, NoSuchAlgorithmException {
            String defaultAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory factory = TrustManagerFactory.getInstance(defaultAlgorithm);
            factory.init((KeyStore) null);
            TrustManager[] trustManagers = factory.getTrustManagers();
            if (trustManagers.length > 0) {
                // Relies on the default manager being an X509ExtendedTrustManager on API N and
                // later; otherwise the cast throws ClassCastException.
                delegate = (X509ExtendedTrustManager) trustManagers[0];
            } else {
                throw new IllegalStateException("Cannot get default Trust manager. Pinning trust manager cannot be created");
            }
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String s) throws CertificateException {
            delegate.checkClientTrusted(chain, s);
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String s, Socket socket) throws CertificateException {
            delegate.checkClientTrusted(chain, s, socket);
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String s, SSLEngine sslEngine) throws CertificateException {
            delegate.checkClientTrusted(chain, s, sslEngine);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String s) throws CertificateException {
            delegate.checkServerTrusted(chain, s);
            checkLeafCertificate(chain);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String s, Socket socket) throws CertificateException {
            // Same order as the other overloads: default validation with the socket context, then
            // the leaf pin check.
            delegate.checkServerTrusted(chain, s, socket);
            checkLeafCertificate(chain);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String s, SSLEngine sslEngine) throws CertificateException {
            delegate.checkServerTrusted(chain, s, sslEngine);
            checkLeafCertificate(chain);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return delegate.getAcceptedIssuers();
        }
    }

    /**
     * Assumes a non-empty chain. Base64.DEFAULT wraps lines, so newlines are stripped to give
     * one continuous string.
     */
    private void checkLeafCertificate(X509Certificate[] x509Certificates) throws CertificateException {
        // The leaf certificate is always at index 0.
        X509Certificate leaf = x509Certificates[0];

        // Only the leaf is pinned, so only the first element of the chain is inspected.
        String x509PublicKey = Base64.encodeToString(leaf.getPublicKey().getEncoded(), Base64.DEFAULT)
                .replace("\n", "");
        // RFC 2253 form, for example "CN=api.example.com,O=Example,C=US"; subject and issuer pins
        // must be written in this exact form or as a regex matching it.
        String x509Subject = leaf.getSubjectX500Principal().getName(X500Principal.RFC2253);
        String x509Issuer = leaf.getIssuerX500Principal().getName(X500Principal.RFC2253);
        // Kept as a BigInteger; checkCertificate compares it through its decimal toString.
        BigInteger x509SerialNumber = leaf.getSerialNumber();
        // Throws on a pin mismatch, so the debug line below is logged only for accepted leaves.
        checkCertificate(x509Issuer, x509Subject, x509PublicKey, x509SerialNumber);
        Log.d("LEAF", leaf.toString());
    }


    /**
     * Tries exact equality first, then treats the pin as a regex that must match the whole value.
     * For example, pin "CN=.*\.example\.com" matches "CN=api.example.com". A pin that is not a
     * valid pattern is logged and counts as a mismatch. The equality step matters for Base64 keys,
     * whose "+" would act as a quantifier in a regex.
     */
    private boolean matchesPin(String pin, String cert) {
        if (pin.equals(cert)) return true;
        try {
            Pattern pattern = Pattern.compile(pin);
            return pattern.matcher(cert).matches();
        } catch (Exception e) {
            Log.e("PinningCheck", "CheckWithRegexp exception:", e);
        }
        return false;
    }

    @Override
    public Socket createSocket() throws IOException {
        // Returns an unconnected socket; no hostname check happens on this path.
        return delegate.createSocket();
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        // Layers TLS over an existing socket; the inherited hostname verifier throws on a mismatch
        // before the socket is returned.
        SSLSocket sslSocket = (SSLSocket) delegate.createSocket(socket, host, port, autoClose);
        getHostnameVerifier().verify(host, sslSocket);
        return sslSocket;
    }

    /**
     * A null pinning config skips pinning entirely. Otherwise each non-null stored value must
     * match its field, and a null value skips that field. The pairs are: getIssuerPin with
     * issuer, getSubjectPin with subject, getSerialNumberPin with serial, and getPublicKeyPin
     * with the public key. The first mismatch throws and aborts the handshake.
     */
    private void checkCertificate(String issuer, String subject, String publicKey, BigInteger serialNumber) throws CertificateException {
        // With pinning debug enabled, all four fields are logged at warn level before any comparison.
        boolean debug = AppConfig.getInstance().isPinningDebug();
        // Logged at warn level through AppLogger, including the full public key.
        if (debug) {
            StringBuilder sb = new StringBuilder();
            sb.append("Certificate:\n");
            sb.append("Subject: ").append(subject).append("\n");
            sb.append("Issuer: ").append(issuer).append("\n");
            sb.append("PublicKey: ").append(publicKey).append("\n");
            sb.append("Serial: ").append(serialNumber.toString());
            AppLogger.warn(sb.toString());
        }

        // Read on every handshake, so a changed pinning config takes effect on the next
        // connection.
        CertificatePins pins = AppConfig.getInstance().getPinningConfig();
        //server key not available, no need to be checked
        if (pins == null) {
            return;
        }

        // Fields are checked in the order issuer, subject, serial, public key; each message names
        // the field that failed.
        if (pins.getIssuerPin() != null && !matchesPin(pins.getIssuerPin(), issuer)) {
            throw new CertificateException("SSL Pinning: the server certificate issuer is not valid.");
        }

        if (pins.getSubjectPin() != null && !matchesPin(pins.getSubjectPin(), subject)) {
            throw new CertificateException("SSL Pinning: the server certificate subject is not valid.");
        }

        // Both sides are compared as strings, and the certificate serial uses BigInteger's decimal
        // form. So serial 0x1000 matches a pin whose string form is "4096".
        if (pins.getSerialNumberPin() != null && !matchesPin(pins.getSerialNumberPin().toString(), serialNumber.toString())) {
            throw new CertificateException("SSL Pinning: the server certificate serial number is not valid.");
        }

        // The key is the Base64 of the encoded public key with newlines removed, so the pin must
        // use the same unwrapped encoding.
        if (pins.getPublicKeyPin() != null && !matchesPin(pins.getPublicKeyPin(), publicKey)) {
            throw new CertificateException("SSL Pinning: the server certificate public key is not valid.");
        }
    }
}
