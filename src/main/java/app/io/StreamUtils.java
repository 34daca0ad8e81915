package app.io;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream helpers: quiet close, buffered copies and hex output. None of the copy methods closes
 * its streams.
 */
public final class StreamUtils {

    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    private StreamUtils() {
    }

    /**
     * Null is ignored and a failing close is swallowed, so this can sit in finally blocks.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // ignored
            }
        }
    }

    /**
     * Copies until the end of the input, bufferSize bytes at a time.
     */
    public static void copy(InputStream in, OutputStream out, int bufferSize) throws IOException {
        byte[] buffer = new byte[bufferSize];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    /**
     * Reads the input to its end and returns every byte.
     */
    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(in, out, 8192);
        return out.toByteArray();
    }

    /**
     * Copies exactly limit bytes and never reads past them, so the input can go on with whatever
     * follows. Throws EOFException when the input ends first.
     */
    public static void copyLimited(InputStream in, OutputStream out, int bufferSize, int limit) throws IOException {
        byte[] buffer = new byte[bufferSize];
        int remaining = limit;
        while (remaining > 0) {
            int read = in.read(buffer, 0, Math.min(buffer.length, remaining));
            if (read == -1) {
                throw new EOFException("stream ended " + remaining + " bytes before the expected " + limit);
            }
            out.write(buffer, 0, read);
            remaining -= read;
        }
    }

    /**
     * Lowercase hex, two digits per byte.
     */
    public static String toHex(byte[] bytes) {
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            chars[i * 2] = HEX_DIGITS[(bytes[i] >> 4) & 0x0f];
            chars[i * 2 + 1] = HEX_DIGITS[bytes[i] & 0x0f];
        }
        return new String(chars);
    }

}
