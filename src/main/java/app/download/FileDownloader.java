/*
 * Runs one HTTP GET in two steps that share the connection field. downloadHeaders opens and sends
 * the request and caches the status, content type and Content-Length. download then streams the
 * body into the caller's stream, calling downloadHeaders itself if that step was skipped. The
 * getters return -1 or null until downloadHeaders has run. cancel may be called from another
 * thread to stop the copy loop, and close releases the connection at any point.
 */
package app.download;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import app.io.StreamCopier;

/**
 * Fetches a URL with a GET into an output stream. downloadHeaders opens the connection and reads
 * the status and headers; download then copies the body, reporting every chunk to the listener,
 * until the end or until cancel is called. The output stream is left open for its owner.
 */
public class FileDownloader implements Closeable {

    private final URL url;
    private final OutputStream outputStream;
    private final boolean acceptAnyCertificate;

    private StreamCopier.ProgressListener listener;
    private HttpURLConnection connection;
    /**
     * Stays -1 until downloadHeaders has read the response, so -1 means the request was not made
     * yet.
     */
    private int statusCode = -1;
    /**
     * -1 means unknown: the header was not read yet, was absent, or was not a number.
     */
    private long fileSize = -1;
    private String contentType;
    /**
     * Volatile, so a cancel from another thread is seen by the copy loop on its next check.
     */
    private volatile boolean cancelled;

    /**
     * @param acceptAnyCertificate true turns off the TLS certificate and host name checks for https
     */
    public FileDownloader(URL url, OutputStream outputStream, boolean acceptAnyCertificate) {
        this.url = url;
        this.outputStream = outputStream;
        this.acceptAnyCertificate = acceptAnyCertificate;
    }

    public void setListener(StreamCopier.ProgressListener listener) {
        this.listener = listener;
    }

    public void downloadHeaders() throws IOException {
        // openConnection does not connect yet, so the method and TLS settings below still apply;
        // they must come before getResponseCode.
        connection = (HttpURLConnection) url.openConnection();
        if (acceptAnyCertificate && connection instanceof HttpsURLConnection) {
            trustEverything((HttpsURLConnection) connection);
        }
        connection.setRequestMethod("GET");
        // This call sends the request and reads the status line and headers, so every header
        // getter below works without another round trip.
        statusCode = connection.getResponseCode();
        contentType = connection.getContentType();
        // Example: " 1024 " trims and parses to 1024, "abc" falls back to -1, and an absent header
        // leaves fileSize as it was.
        String length = connection.getHeaderField("Content-Length");
        if (length != null) {
            try {
                fileSize = Long.parseLong(length.trim());
            } catch (NumberFormatException e) {
                fileSize = -1;
            }
        }
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void download() throws IOException {
        if (connection == null) {
            downloadHeaders();
        }
        // HttpURLConnection throws here for an error status such as 404 instead of returning the
        // body.
        InputStream in = connection.getInputStream();
        try {
            byte[] buffer = new byte[8192];
            long total = 0;
            int read;
            // The flag is checked before each read, so a cancel stops the loop at the next chunk.
            // Nothing resets it, so a cancelled downloader stays cancelled. Example: a 20000-byte
            // body read in full 8192-byte chunks reports totals 8192, 16384 and 20000.
            while (!cancelled && (read = in.read(buffer)) != -1) {
                outputStream.write(buffer, 0, read);
                total += read;
                if (listener != null) {
                    listener.onProgress(total, read);
                }
            }
            // Reached on normal end and on cancel, not when a read or write throws. The finally
            // block closes only the input; the output stays open either way.
            outputStream.flush();
        } finally {
            in.close();
        }
    }

    public void cancel() {
        cancelled = true;
    }

    public boolean hasFileSize() {
        // A Content-Length of 0 counts as a known size.
        return fileSize >= 0;
    }

    public long getFileSize() {
        return fileSize;
    }

    public boolean hasContentType() {
        return contentType != null;
    }

    public String getContentType() {
        return contentType;
    }

    /**
     * A response header, or null before downloadHeaders or when the server did not send it.
     */
    public String getHeader(String name) {
        return connection == null ? null : connection.getHeaderField(name);
    }

    @Override
    public void close() {
        // Safe to call before downloadHeaders.
        if (connection != null) {
            connection.disconnect();
        }
    }

    private static void trustEverything(HttpsURLConnection https) throws IOException {
        TrustManager[] trustAll = new TrustManager[]{new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }};
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, trustAll, new SecureRandom());
            https.setSSLSocketFactory(context.getSocketFactory());
        } catch (GeneralSecurityException e) {
            throw new IOException("could not set up the TLS context", e);
        }
        https.setHostnameVerifier(new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                return true;
            }
        });
    }

}
