/*
 * Checks deployed asset files on disk against a stored checksum. digestAndVerify first finds
 * "assets.checksum" directly inside the root folder and decrypts it as the expected value, then
 * lets the base task hash the files. Per-file digests are Base64-encoded, concatenated and hashed
 * again, and the Base64 of that hash must equal the decrypted text exactly. The checksum file
 * itself is left out of the hash.
 */
package com.fenlenix.dynamicengine.security.integrity;

import android.util.Base64;

import com.fenlenix.dynamicengine.security.AesDecryptor;
import com.fenlenix.dynamicengine.security.LocalFileDigestTask;
import com.fenlenix.dynamicengine.security.SecurityLoader;
import com.fenlenix.dynamicengine.utils.AppLogger;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class LocalIntegrityTask extends LocalFileDigestTask {
    private String expectedChecksum = null;
    /**
     * Absolute path of the checksum file found on disk; isExcluded compares against it.
     */
    private String checksumPath = null;
    private AesDecryptor cipher;

    public LocalIntegrityTask(AppLogger.ResultCallback<DigestResult> callback, String rootFolder) {
        super(null, callback, rootFolder);
        try {
            this.cipher = IntegrityCheckManager.createDecryptor();
        }catch(UnsupportedEncodingException e) {
            AppLogger.error("Exception on EncryptedLocalIntegrityChekerTask", e);
            cipher = null;
        }
    }

    private void findChecksumFile(String fileFolder)
            throws IOException {
        File root = new File(fileFolder);
        // The root must be an existing directory; otherwise the check ends as an error result.
        if (!root.exists() || !root.isDirectory()) {
            throw new FileNotFoundException("CheckSum not found or invalid in:" + fileFolder);
        }
        // Only the root's direct children are searched, not its subfolders.
        File[] checksum = root.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.isFile() && file.getName().equals("assets.checksum");
            }
        });
        // listFiles returns null on an I/O error; because names in one folder are unique, the
        // array has zero or one entry, so this rejects a missing file.
        if (checksum == null || checksum.length != 1) {
            throw new FileNotFoundException("CheckSum not found in:" + fileFolder);
        }
        checksumPath = checksum[0].getAbsolutePath();
        // If cipher creation failed, this throws and digestAndVerify returns an error result.
        InputStream str = cipher.decryptAssetStream(checksumPath);
        try {
            byte[] data = IOUtils.toByteArray(str);
            expectedChecksum = new String(data);
        } finally {
            // Runs in finally, so the stream is closed even when reading fails.
            IOUtils.closeQuietly(str);
        }
    }

    @Override
    protected DigestResult verifyDigest(String digest) {
        DigestResult result = new DigestResult();
        // Exact match with no trimming, so a trailing newline in the decrypted file gives Invalid.
        result.status = expectedChecksum.equals(digest) ?
                                SecurityLoader.VerificationResult.Valid :
                                SecurityLoader.VerificationResult.Invalid;
        result.digest = digest;
        return result;
    }

    @Override
    protected DigestResult digestAndVerify(Void... params) {
        try {
            // Must run before super.digestAndVerify, since verifyDigest and isExcluded use the
            // fields set here.
            findChecksumFile(this.rootPath);
        } catch (Exception e) {
            AppLogger.error("Exception in EncryptedLocalIntegrityChekerTask", e);
            return DigestResult.error();
        }
        return super.digestAndVerify(params);
    }

    @Override
    protected String encodeDigest(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    @Override
    protected byte[] combineDigests(List<byte[]> digests, MessageDigest digester) {
        // reset clears any earlier input, so the result depends only on the concatenated strings.
        digester.reset();
        StringBuilder builder = new StringBuilder();
        // Example: per-file digests A then B give hash(Base64(A) + Base64(B)), so a different file
        // order changes the result.
        for(byte[] data : digests) {
            builder.append(Base64.encodeToString(data, Base64.NO_WRAP));
        }
        digester.update(builder.toString().getBytes());
        return digester.digest();
    }

    @Override
    protected boolean isExcluded(String path) {
        // Matches only when the base class passes paths in the same absolute form that
        // getAbsolutePath produced.
        return checksumPath.equals(path);
    }

}
