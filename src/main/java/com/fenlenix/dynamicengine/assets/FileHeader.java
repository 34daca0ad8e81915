package com.fenlenix.dynamicengine.assets;

import com.fenlenix.dynamicengine.utils.AppLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Represents the header of an asset (name, mime type and size).
 */
public class FileHeader {
    /**
     * The name of the file (asset).
     */
    private String name;

    /**
     * The mime type of the file (asset).
     */
    private String mimeType;

    /**
     * The size of the file.
     */
    private int size;

    private FileHeader(String name, String mimeType, int size) {
        this.name = name;
        this.mimeType = mimeType;
        this.size = size;
    }

    /**
     * Reads the asset size, name and mimeType.
     *
     * @param inputStream The stream wrapped around the zip file.
     */
    public static FileHeader read(InputStream inputStream) throws FileHeaderException {
        // Format: a single 'B' byte, then the name and the mime type, each as a 2-byte length
        // followed by that many UTF-8 bytes, then a 4-byte size.
        AppLogger.debug("Starting reading file from stream.");
        try {
            char separator = (char) inputStream.read();
            if (separator != 'B') {
                throw new FileHeaderException("Separator not found. Found intead: " + separator);
            }
            String fileName = readPrefixedString(inputStream);
            AppLogger.debug("file name is: " + fileName);

            String mimeType = readPrefixedString(inputStream);
            AppLogger.debug("mimetype: " + mimeType);

            int size = readInt(inputStream);
            AppLogger.debug("fileSize: " + size);
            return new FileHeader(fileName, mimeType, size);
        } catch (IOException ex) {
            // Only I/O errors from the separator read land here; read helpers already throw
            // FileHeaderException.
            throw new FileHeaderException("IOException occurred", ex);
        }
    }

    /**
     * Reads a sequence of bytes from the stream.
     *
     * @param inputStream The stream to read from.
     * @param bytesToRead The number of bytes to read.
     */
    private static byte[] readBytes(InputStream inputStream, int bytesToRead) throws FileHeaderException {
        try {
            byte[] result = new byte[bytesToRead];
            int pos = 0, res;
            // read may return fewer bytes than asked, so the loop repeats until all arrive. A
            // return of 0 or -1 ends it as a short read, and a zero-length request returns an
            // empty array without reading.
            while (pos < bytesToRead) {
                res = inputStream.read(result, pos, bytesToRead - pos);
                if (res <= 0) {
                    throw new FileHeaderException("Expected to read " + bytesToRead + " bytes, read only: " + pos);
                }
                pos += res;
            }
            return result;
        } catch (IOException ex) {
            throw new FileHeaderException("Failed to read the bytes.", ex);
        }
    }

    /**
     * Reads an 4 bytes integer from the stream
     *
     * @param inputStream The stream to read from.
     */
    private static int readInt(InputStream inputStream) throws FileHeaderException {
        ByteBuffer buff = readLittleEndianBuffer(inputStream, 4);
        return buff.getInt(0);
    }

    /**
     * Reads bytesToread bytes, from an input stream, interpreting them as an UTF-8 encoded strings.
     *
     * @param inputStream The stream to read from.
     * @param bytesToRead The number of bytes to read from the stream.
     */
    private static String readString(InputStream inputStream, int bytesToRead) throws FileHeaderException {
        byte[] byteArray = readBytes(inputStream, bytesToRead);
        try {
            return new String(byteArray, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            throw new FileHeaderException("Invalid encoding exception", ex);
        }
    }

    /**
     * Reads a 2 bytes integer `size` from the stream. Then reads `size` number of bytes and convert them to an UTF-8 encoded string
     *
     * @param inputStream The stream to read from.
     */
    private static String readPrefixedString(InputStream inputStream) throws FileHeaderException {
        ByteBuffer buff = readLittleEndianBuffer(inputStream, 2);
        // The length is a signed 16-bit value, so the range is 0 to 32767. A larger prefix reads
        // as negative, and allocating the array then throws NegativeArraySizeException, which is
        // not wrapped.
        int size = buff.getShort(0);
        return readString(inputStream, size);
    }

    /**
     * Reads bytesToRead bytes from the stream and places them, in reversed order, in a buffer with native byte ordering.
     *
     * @param is          The stream to read from.
     * @param bytesToRead The number of bytes to read from the stream.
     */
    private static ByteBuffer readLittleEndianBuffer(InputStream is, int bytesToRead) throws FileHeaderException {
        byte[] byteArray = readBytes(is, bytesToRead);
        ByteBuffer buff = ByteBuffer.allocate(bytesToRead);
        buff.order(ByteOrder.nativeOrder());
        // The bytes are reversed, then read in native order. On a little-endian device the stream
        // value is taken as big-endian, so bytes 0x00 0x05 give 5. The result depends on the
        // device byte order.
        for (int i = 1; i <= byteArray.length; i++)
            buff.put(byteArray[byteArray.length - i]);
        ((Buffer) buff).rewind();
        return buff;
    }

    public int getSize() {
        return size;
    }

    public String getName() {
        return name;
    }

    public static class FileHeaderException extends Exception {
        public FileHeaderException(String detailMessage) {
            super(detailMessage);
        }

        public FileHeaderException(String detailMessage, Throwable throwable) {
            super(detailMessage, throwable);
        }
    }
}
