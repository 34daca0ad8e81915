package app.io;

import com.fenlenix.dynamicengine.utils.FileUtils;

import org.apache.commons.io.IOUtils;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream helpers: quiet close, buffered copies and hex output, on the engine's FileUtils and
 * commons-io. None of the copy methods closes its streams.
 */
public final class StreamUtils {

    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    private StreamUtils() {
    }

    /**
     * Null is ignored and a failing close is only logged, so this can sit in finally blocks.
     */
    public static void closeQuietly(Closeable closeable) {
        FileUtils.closeQuietly(closeable);
    }

    /**
     * Copies until the end of the input, bufferSize bytes at a time.
     */
    public static void copy(InputStream in, OutputStream out, int bufferSize) throws IOException {
        IOUtils.copy(in, out, bufferSize);
    }

    /**
     * Reads the input to its end and returns every byte.
     */
    public static byte[] readAll(InputStream in) throws IOException {
        return IOUtils.toByteArray(in);
    }

    /**
     * Copies exactly limit bytes and never reads past them, so the input can go on with whatever
     * follows. Throws EOFException when the input ends first.
     */
    public static void copyLimited(InputStream in, OutputStream out, int bufferSize, int limit) throws IOException {
        long copied = IOUtils.copyLarge(in, out, 0, limit, new byte[bufferSize]);
        if (copied < limit) {
            throw new EOFException("stream ended " + (limit - copied) + " bytes before the expected " + limit);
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
