package com.fenlenix.dynamicengine.security;

import android.os.AsyncTask;
import android.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.fenlenix.dynamicengine.utils.AppLogger;
import app.io.StreamUtils;

/**
 * Background task that hashes a set of files into one hex digest and compares it with the expected
 * value.
 */
public abstract class AssetDigestTask extends AsyncTask {

    private String expectedDigest;

    private AppLogger.ResultCallback<DigestResult> callback;

    public AssetDigestTask(String digest, AppLogger.ResultCallback<DigestResult> callback) {
        this.expectedDigest = digest;
        this.callback = callback;
    }

    /**
     * Sorting makes the combined digest independent of listing order.
     */
    private List<String> sortedCopy(List<String> source) {
        String[] copy = new String[source.size()];
        source.toArray(copy);
        Arrays.sort(copy);
        return Arrays.asList(copy);
    }

    /**
     * Called once hashing is over, whether it succeeded or not.
     */
    protected abstract void cleanup();

    /**
     * Data access retrieving an asset from the implementing source.
     *
     * @param name of the asset
     * @return the stream for reading the asset
     * @throws IOException when errors occur retrieving the asset
     */
    protected abstract InputStream openStream(String name) throws IOException;

    /**
     * Event executed on success or failure.
     *
     * @param result result object with a digest string, and the result of the verification
     */
    protected void deliverResult(DigestResult result) {
        // Called from onPostExecute, so the callback runs on the main thread.
        super.onPostExecute(result);
        callback.onResult(result);
    }

    protected DigestResult verifyDigest(String digest) {
        DigestResult result = new DigestResult();
        // Exact, case-sensitive match. expectedDigest must not be null, or equals throws.
        result.status = expectedDigest.equals(digest) ?
                SecurityLoader.VerificationResult.Valid :
                SecurityLoader.VerificationResult.Invalid;
        result.digest = digest;
        AppLogger.info("SECURITY_CRITICAL", "Valid digest: \t" + expectedDigest);
        AppLogger.info("SECURITY_CRITICAL", "Assets digest: \t" + digest);
        return result;
    }

    /**
     * Digest of digests: each file is hashed on its own, then the per-file hashes are hashed in
     * sorted-name order. File names are not part of the hash.
     */
    protected DigestResult digestAndVerify(Void... voids) {
        String digest;
        try {
            List<String> filenames = listAssets();
            filenames = sortedCopy(filenames);
            // The algorithm name is stored Base64 encoded and decoded at run time.
            MessageDigest algorithm = MessageDigest.getInstance(new String(Base64.decode("U0hBLTI1Ng==", Base64.DEFAULT)));
            List<byte[]> checksums = digestFiles(filenames, algorithm);
            digest = encodeDigest(combineDigests(checksums, algorithm));
        } catch (IOException e) {
            return DigestResult.error();
        } catch (NoSuchAlgorithmException e) {
            return DigestResult.error();
        } finally {
            // Runs on every exit, including the error returns. Exceptions other than the two
            // caught still propagate.
            cleanup();
        }
        return verifyDigest(digest);
    }

    protected String encodeDigest(byte[] digest) {
        return StreamUtils.toHex(digest);
    }

    protected abstract List<String> listAssets() throws IOException;

    /**
     * Digests each file on its own, in the given order.
     *
     * @return one digest per file
     * @throws IOException when reading errors occur
     */
    protected List<byte[]> digestFiles(List<String> filenames, MessageDigest algorithm) throws IOException {
        List<byte[]> checksums = new ArrayList<>(filenames.size());
        // One 16 KB buffer is reused for all files. The reset before each file keeps one file's
        // data out of the next file's hash.
        byte[] buffer = new byte[16384];
        for (String filename : filenames) {
            algorithm.reset();
            InputStream stream = null;
            try {
                stream = openStream(filename);
                int length;
                while ((length = stream.read(buffer)) > 0) {
                    algorithm.update(buffer, 0, length);
                }
            } finally {
                StreamUtils.closeQuietly(stream);
            }
            checksums.add(algorithm.digest());
        }
        return checksums;
    }

    protected byte[] combineDigests(List<byte[]> digests, MessageDigest algorithm) {
        // An empty list gives the digest of empty input.
        algorithm.reset();
        for (byte[] digest : digests) {
            algorithm.update(digest);
        }
        return algorithm.digest();
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        return digestAndVerify((Void[]) objects);
    }

    @Override
    protected void onPostExecute(Object o) {
        deliverResult((DigestResult) o);
    }

    /**
     * Wrapper for returning the result of the background task
     */
    public static class DigestResult {
        public SecurityLoader.VerificationResult status;
        public String digest;

        public static DigestResult error() {
            DigestResult result = new DigestResult();
            result.status = SecurityLoader.VerificationResult.Error;
            return result;
        }
    }
}
