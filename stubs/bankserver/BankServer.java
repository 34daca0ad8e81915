// Stands in for the bank's server, which cannot be had here: a small HTTP server on this machine that
// speaks the engine's protocol (../shared/analysis/server-protocol.md) for real. Every JSON request is a
// POST to /json: with a `convid` header it is an encrypted conversation, else plain JSON told apart by
// req.op (getpubcert, getenckeys, appcheck, assetdld) or req.srv ("3dsecure"). Business requests are
// echoed inside a `res` envelope. Files are served by GET /files/<name>. Only the JDK is used.
package bankserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class BankServer {

    /** One request as the server received it (for encrypted ones, the decrypted text). */
    public static class Received {
        public final String method;
        public final String path;
        /** The `convid` request header, or null on plain requests. */
        public final String convid;
        public final boolean encrypted;
        /** The JSON text (decrypted when encrypted; the raw body when it could not be read). */
        public final String body;
        /** req.srv and req.op, or null. */
        public final String srv;
        public final String op;
        /** First value of each request header, names as the JDK gives them (e.g. "User-agent"). */
        public final Map<String, String> headers;

        Received(String method, String path, String convid, boolean encrypted, String body, String srv, String op,
                 Map<String, String> headers) {
            this.method = method;
            this.path = path;
            this.convid = convid;
            this.encrypted = encrypted;
            this.body = body;
            this.srv = srv;
            this.op = op;
            this.headers = headers;
        }

        @Override
        public String toString() {
            return method + " " + path + (encrypted ? " [convid " + convid + "] " : " ") + body;
        }
    }

    private static class Conversation {
        final byte[] requestKey;
        final byte[] replyKey;

        Conversation(byte[] requestKey, byte[] replyKey) {
            this.requestKey = requestKey;
            this.replyKey = replyKey;
        }
    }

    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;
    private final ExecutorService executor;
    private final Map<String, KeyPair> keyPairs = new ConcurrentHashMap<String, KeyPair>();
    private final Map<String, Conversation> conversations = new ConcurrentHashMap<String, Conversation>();
    private final List<Received> received = Collections.synchronizedList(new ArrayList<Received>());
    private volatile String keyPairId;

    private volatile String engineUrl = "market://details?id=ae.almasraf.mobileapp";
    private volatile String engineLastVersion = "0.0.0";
    private volatile String assetLastVersion = "0.0.0";
    private volatile boolean forceUpdate;
    private volatile File assetFolder;

    private volatile String threeDSecureHtml = "<html><body><p>3-D Secure</p></body></html>";
    private final List<String> threeDSecureStatuses = new ArrayList<String>(Collections.singletonList("PAYED"));

    private volatile File fileFolder;
    private volatile long fileChunkDelayMillis;

    private BankServer(int port) throws IOException {
        rotateKeyPair();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "bankserver");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.start();
    }

    /** Starts a server on 127.0.0.1 at the given port (0 = any free port). */
    public static BankServer start(int port) throws IOException {
        return new BankServer(port);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The JSON endpoint, http://127.0.0.1:PORT/json. */
    public String url() {
        return "http://127.0.0.1:" + port() + "/json";
    }

    /** The download URL of a file of the file folder, http://127.0.0.1:PORT/files/NAME. */
    public String fileUrl(String name) {
        return "http://127.0.0.1:" + port() + "/files/" + name;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    // ---- settings a test (or main) can change -------------------------------------------------

    /**
     * The app check answer. engineLastVersion newer than the app's version asks for an engine update
     * (forced when force is true); assetLastVersion newer than the client's assets starts an asset
     * download, whose header then carries assetLastVersion. "0.0.0" for both = nothing to update.
     */
    public void setAppCheck(String engineLastVersion, boolean force, String assetLastVersion) {
        this.engineLastVersion = engineLastVersion;
        this.forceUpdate = force;
        this.assetLastVersion = assetLastVersion;
    }

    /** The store URL the engine update dialog opens. */
    public void setEngineUrl(String engineUrl) {
        this.engineUrl = engineUrl;
    }

    /** The folder whose files (all, recursively) make the asset download; null = error reply. */
    public void setAssetFolder(File assetFolder) {
        this.assetFolder = assetFolder;
    }

    /** The popup page of the 3-D Secure start reply (sent Base64-encoded). */
    public void setThreeDSecureHtml(String html) {
        this.threeDSecureHtml = html;
    }

    /**
     * The statusCode of the next 3-D Secure replies (RUNNING, PENDING, PAYED, REJECTED), one per
     * request in order (the start request takes one too); the last one is kept for all later replies.
     */
    public void setThreeDSecureStatuses(String... statuses) {
        synchronized (threeDSecureStatuses) {
            threeDSecureStatuses.clear();
            threeDSecureStatuses.addAll(Arrays.asList(statuses));
        }
    }

    /** The folder GET /files/NAME serves from. */
    public void setFileFolder(File fileFolder) {
        this.fileFolder = fileFolder;
    }

    /** A pause after each 8 KiB of a file download (0 = none), so a test can cancel midway. */
    public void setFileChunkDelay(long millis) {
        this.fileChunkDelayMillis = millis;
    }

    /** Forgets every conversation: the next encrypted request gets convidstate EXPIRED. */
    public void expireConversations() {
        conversations.clear();
    }

    /** Makes a new RSA key pair and forgets the old one (its kpid then gets E:E2E_INVALID_KEY_PAIR_ID). */
    public void rotateKeyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048, random);
            String id = UUID.randomUUID().toString();
            keyPairs.put(id, generator.generateKeyPair());
            String old = keyPairId;
            keyPairId = id;
            if (old != null) {
                keyPairs.remove(old);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A copy of the requests received so far, oldest first. */
    public List<Received> requests() {
        synchronized (received) {
            return new ArrayList<Received>(received);
        }
    }

    /** The requests received so far with this req.op. */
    public List<Received> requests(String op) {
        List<Received> list = new ArrayList<Received>();
        for (Received r : requests()) {
            if (op.equals(r.op)) {
                list.add(r);
            }
        }
        return list;
    }

    public void clearRequests() {
        received.clear();
    }

    // ---- HTTP ---------------------------------------------------------------------------------

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            byte[] body = readAll(exchange.getRequestBody());
            if ("GET".equals(method) && path.startsWith("/files/")) {
                record(exchange, false, null, new String(body, StandardCharsets.UTF_8), null);
                serveFile(exchange, path.substring("/files/".length()));
            } else if ("POST".equals(method) && "/json".equals(path)) {
                String convid = exchange.getRequestHeaders().getFirst("convid");
                if (convid == null) {
                    handlePlain(exchange, body);
                } else {
                    handleEncrypted(exchange, convid, body);
                }
            } else {
                record(exchange, false, null, new String(body, StandardCharsets.UTF_8), null);
                send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.US_ASCII));
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } catch (IOException ignored) {
                // the answer had already begun
            }
        } finally {
            exchange.close();
        }
    }

    private void handlePlain(HttpExchange exchange, byte[] body) throws Exception {
        String text = new String(body, StandardCharsets.UTF_8);
        Map<String, Object> req;
        try {
            req = Json.object(Json.parse(text), "req");
        } catch (IllegalArgumentException e) {
            req = null;
        }
        record(exchange, false, null, text, req);
        if (req == null) {
            send(exchange, 400, "text/plain", "Bad request".getBytes(StandardCharsets.US_ASCII));
            return;
        }
        byte[] reply = answer(exchange, req);
        send(exchange, 200, replyType(req), reply);
    }

    private void handleEncrypted(HttpExchange exchange, String convid, byte[] body) throws Exception {
        Conversation conversation = conversations.get(convid);
        if (conversation == null) {
            record(exchange, true, convid, new String(body, StandardCharsets.US_ASCII), null);
            exchange.getResponseHeaders().set("convidstate", "EXPIRED");
            send(exchange, 200, "application/json", error("E:SESSION_EXPIRED", "Session expired"));
            return;
        }
        String text;
        Map<String, Object> req;
        try {
            text = new String(aes(Cipher.DECRYPT_MODE, conversation.requestKey, Base64.getMimeDecoder().decode(body)),
                    StandardCharsets.UTF_8);
            req = Json.object(Json.parse(text), "req");
        } catch (Exception e) {
            text = new String(body, StandardCharsets.US_ASCII);
            req = null;
        }
        record(exchange, true, convid, text, req);
        // The conversation is valid: a request it cannot read is answered inside it, with the error envelope.
        byte[] reply = req == null ? error("E:BAD_REQUEST", "The request has no req envelope") : answer(exchange, req);
        exchange.getResponseHeaders().set("convidstate", "OK");
        send(exchange, 200, "text/plain", Base64.getEncoder().encode(aes(Cipher.ENCRYPT_MODE, conversation.replyKey, reply)));
    }

    private static String replyType(Map<String, Object> req) {
        return "assetdld".equals(Json.string(req, "op")) ? "application/octet-stream" : "application/json";
    }

    /** The reply body for a request envelope (plain; the caller encrypts it for a conversation). */
    private byte[] answer(HttpExchange exchange, Map<String, Object> req) throws Exception {
        String op = Json.string(req, "op");
        Map<String, Object> header = Json.object(req, "header");
        if ("getpubcert".equals(op)) {
            return publicKey();
        } else if ("getenckeys".equals(op)) {
            return encryptionKeys(exchange, header);
        } else if ("appcheck".equals(op)) {
            return appCheck();
        } else if ("assetdld".equals(op)) {
            return assetDownload();
        } else if ("3dsecure".equalsIgnoreCase(Json.string(req, "srv"))) {
            return threeDSecure();
        }
        return echo(req);
    }

    // ---- handshake ----------------------------------------------------------------------------

    private byte[] publicKey() {
        String id = keyPairId;
        Map<String, Object> header = Json.newObject();
        header.put("pubcertbytes", Base64.getEncoder().encodeToString(keyPairs.get(id).getPublic().getEncoded()));
        header.put("kpid", id);
        header.put("pubcertalgo", "RSA");
        header.put("pubcertformat", "X.509");
        return envelope(header);
    }

    private byte[] encryptionKeys(HttpExchange exchange, Map<String, Object> header) throws Exception {
        KeyPair keyPair = keyPairs.get(String.valueOf(Json.string(header, "kpid")));
        if (keyPair == null) {
            return error("E:E2E_INVALID_KEY_PAIR_ID", "Unknown key pair");
        }
        byte[] clientKey;
        try {
            String transformation = Json.string(header, "ehktransformation");
            boolean noPadding = transformation != null && transformation.endsWith("/NoPadding");
            Cipher rsa = Cipher.getInstance(noPadding ? "RSA/ECB/NoPadding" : "RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
            clientKey = rsa.doFinal(Base64.getMimeDecoder().decode(Json.string(header, "ehkencoded")));
            if (noPadding) {
                // raw RSA of the 32-byte key: the key is the last 32 bytes of the modulus-long block
                clientKey = Arrays.copyOfRange(clientKey, clientKey.length - 32, clientKey.length);
            }
        } catch (Exception e) {
            return error("E:E2E_INVALID_KEY", "The encoded key could not be read");
        }
        byte[] requestKey = randomBytes(32);
        byte[] replyKey = randomBytes(32);
        byte[] requestIv = randomBytes(16);
        byte[] replyIv = randomBytes(16);
        Base64.Encoder b64 = Base64.getEncoder();
        Map<String, Object> reply = Json.newObject();
        reply.put("rkenckey", b64.encodeToString(aes(Cipher.ENCRYPT_MODE, clientKey, requestIv, requestKey)));
        reply.put("rkparamspec", b64.encodeToString(requestIv));
        reply.put("rrkenckey", b64.encodeToString(aes(Cipher.ENCRYPT_MODE, clientKey, replyIv, replyKey)));
        reply.put("rrkparamspec", b64.encodeToString(replyIv));
        String convid = UUID.randomUUID().toString();
        conversations.put(convid, new Conversation(requestKey, replyKey));
        exchange.getResponseHeaders().set("convid", convid);
        return envelope(reply);
    }

    // ---- app check and asset download ---------------------------------------------------------

    private byte[] appCheck() {
        Map<String, Object> header = Json.newObject();
        header.put("engineurl", engineUrl);
        header.put("enginelastver", engineLastVersion);
        header.put("assetlastver", assetLastVersion);
        header.put("force", String.valueOf(forceUpdate));
        return envelope(header);
    }

    /** The JSON header, then per file 'B', name and mime type (2-byte big-endian length + UTF-8), 4-byte size, bytes. */
    private byte[] assetDownload() throws IOException {
        File folder = assetFolder;
        if (folder == null || !folder.isDirectory()) {
            return error("E:NO_ASSETS", "No assets to download");
        }
        Map<String, File> files = new TreeMap<String, File>();
        listFiles(folder, "", files);
        Map<String, Object> header = Json.newObject();
        header.put("assetver", assetLastVersion);
        header.put("count", String.valueOf(files.size()));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write(envelope(header));
        DataOutputStream out = new DataOutputStream(bytes);
        for (Map.Entry<String, File> e : files.entrySet()) {
            byte[] name = e.getKey().getBytes(StandardCharsets.UTF_8);
            byte[] mime = mimeType(e.getKey()).getBytes(StandardCharsets.UTF_8);
            byte[] content = Files.readAllBytes(e.getValue().toPath());
            out.writeByte('B');
            out.writeShort(name.length);
            out.write(name);
            out.writeShort(mime.length);
            out.write(mime);
            out.writeInt(content.length);
            out.write(content);
        }
        out.flush();
        return bytes.toByteArray();
    }

    private static void listFiles(File dir, String prefix, Map<String, File> files) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File f : children) {
            if (f.isDirectory()) {
                listFiles(f, prefix + "/" + f.getName(), files);
            } else {
                files.put(prefix + "/" + f.getName(), f);
            }
        }
    }

    private static String mimeType(String name) {
        String type = URLConnection.guessContentTypeFromName(name);
        return type != null ? type : "application/octet-stream";
    }

    // ---- 3-D Secure ---------------------------------------------------------------------------

    /** Both the start request and the polls carry the same body, so every reply has both fields. */
    private byte[] threeDSecure() {
        String status;
        synchronized (threeDSecureStatuses) {
            status = threeDSecureStatuses.size() > 1 ? threeDSecureStatuses.remove(0) : threeDSecureStatuses.get(0);
        }
        Map<String, Object> transactionStatus = Json.newObject();
        transactionStatus.put("additionalInfo",
                Base64.getEncoder().encodeToString(threeDSecureHtml.getBytes(StandardCharsets.UTF_8)));
        transactionStatus.put("statusCode", status);
        Map<String, Object> body = Json.newObject();
        body.put("transactionStatus", transactionStatus);
        Map<String, Object> header = Json.newObject();
        header.put("body", body);
        return envelope(header);
    }

    // ---- business requests --------------------------------------------------------------------

    /** {"res":{"header":{"echo":"bankserver","srv":..,"op":..},"req":<the request as received>}} */
    private static byte[] echo(Map<String, Object> req) {
        Map<String, Object> header = Json.newObject();
        header.put("echo", "bankserver");
        header.put("srv", Json.string(req, "srv"));
        header.put("op", Json.string(req, "op"));
        Map<String, Object> res = Json.newObject();
        res.put("header", header);
        res.put("req", req);
        Map<String, Object> reply = Json.newObject();
        reply.put("res", res);
        return Json.write(reply).getBytes(StandardCharsets.UTF_8);
    }

    // ---- file download ------------------------------------------------------------------------

    private void serveFile(HttpExchange exchange, String name) throws IOException {
        File folder = fileFolder;
        File file = folder == null ? null : new File(folder, name);
        if (file == null || !file.isFile() || !file.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator)) {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.US_ASCII));
            return;
        }
        int dot = name.lastIndexOf('.');
        if (dot >= 0) {
            exchange.getResponseHeaders().set("DE-file-ext", name.substring(dot + 1));
        }
        exchange.getResponseHeaders().set("Content-Type", mimeType(name));
        exchange.sendResponseHeaders(200, file.length() == 0 ? -1 : file.length());
        try (InputStream in = Files.newInputStream(file.toPath()); OutputStream out = exchange.getResponseBody()) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                out.flush();
                if (fileChunkDelayMillis > 0) {
                    Thread.sleep(fileChunkDelayMillis);
                }
            }
        } catch (InterruptedException | IOException e) {
            // the client went away (cancelled download) or the server stops
        }
    }

    // ---- helpers ------------------------------------------------------------------------------

    private void record(HttpExchange exchange, boolean encrypted, String convid, String body, Map<String, Object> req) {
        Map<String, String> headers = new LinkedHashMap<String, String>();
        for (Map.Entry<String, List<String>> e : exchange.getRequestHeaders().entrySet()) {
            headers.put(e.getKey(), e.getValue().isEmpty() ? "" : e.getValue().get(0));
        }
        received.add(new Received(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), convid, encrypted,
                body, Json.string(req, "srv"), Json.string(req, "op"), headers));
    }

    private static byte[] envelope(Map<String, Object> header) {
        Map<String, Object> res = Json.newObject();
        res.put("header", header);
        Map<String, Object> reply = Json.newObject();
        reply.put("res", res);
        return Json.write(reply).getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] error(String err, String msg) {
        Map<String, Object> header = Json.newObject();
        header.put("err", err);
        header.put("msg", msg);
        return envelope(header);
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /** Encrypts IV ‖ AES-CBC(data) with a fresh IV, or decrypts such a block. */
    private byte[] aes(int mode, byte[] key, byte[] data) throws Exception {
        if (mode == Cipher.DECRYPT_MODE) {
            return aes(mode, key, Arrays.copyOfRange(data, 0, 16), Arrays.copyOfRange(data, 16, data.length));
        }
        byte[] iv = randomBytes(16);
        byte[] encrypted = aes(mode, key, iv, data);
        byte[] result = Arrays.copyOf(iv, 16 + encrypted.length);
        System.arraycopy(encrypted, 0, result, 16, encrypted.length);
        return result;
    }

    private static byte[] aes(int mode, byte[] key, byte[] iv, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher.doFinal(data);
    }

    private byte[] randomBytes(int n) {
        byte[] bytes = new byte[n];
        random.nextBytes(bytes);
        return bytes;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * Runs the server on its own: {@code [port] [--assets DIR] [--assetver X.Y.Z] [--enginever X.Y.Z]
     * [--force] [--files DIR]}; port 0 or none = a free port. Prints the JSON URL and runs until killed.
     */
    public static void main(String[] args) throws IOException {
        int port = 0;
        String assetVersion = "0.0.0";
        String engineVersion = "0.0.0";
        boolean force = false;
        File assets = null;
        File files = null;
        for (int i = 0; i < args.length; i++) {
            if ("--assets".equals(args[i])) {
                assets = new File(args[++i]);
            } else if ("--assetver".equals(args[i])) {
                assetVersion = args[++i];
            } else if ("--enginever".equals(args[i])) {
                engineVersion = args[++i];
            } else if ("--force".equals(args[i])) {
                force = true;
            } else if ("--files".equals(args[i])) {
                files = new File(args[++i]);
            } else {
                port = Integer.parseInt(args[i]);
            }
        }
        final BankServer server = start(port);
        server.setAppCheck(engineVersion, force, assetVersion);
        server.setAssetFolder(assets);
        server.setFileFolder(files);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println(server.url());
        System.out.flush();
    }
}
