/*
 * Checks the assets bundled with the app against a stored checksum. digestAndVerify first decrypts
 * the "assets.checksum" file under the asset path to get the expected value, then lets the base
 * task hash the files. Each file's digest is Base64-encoded, the strings are concatenated and
 * hashed again, and the Base64 of that hash must equal the decrypted checksum text exactly. The
 * checksum file itself is left out of the hash.
 */
package com.fenlenix.dynamicengine.security.integrity;

import android.content.Context;
import android.util.Base64;

import com.fenlenix.dynamicengine.security.AesDecryptor;
import com.fenlenix.dynamicengine.security.AssetDigestTask;
import com.fenlenix.dynamicengine.security.EmbeddedAssetDigestTask;
import com.fenlenix.dynamicengine.security.SecurityLoader;
import com.fenlenix.dynamicengine.utils.AppLogger;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class EmbeddedIntegrityTask extends EmbeddedAssetDigestTask{

    /**
     * Plain text decrypted from the checksum file; set by loadChecksum and read by verifyDigest.
     */
    private String expectedChecksum = null;
    private AesDecryptor cipher = null;
    private String checksumPath = null;

    public EmbeddedIntegrityTask(AppLogger.ResultCallback<AssetDigestTask.DigestResult> callback,
                                 Context context, String rootFolder) {
        super(null, callback, context, rootFolder);
        try {
            // If creation fails, cipher stays null; loadChecksum then fails inside its catch and
            // digestAndVerify returns an error result.
            this.cipher = IntegrityCheckManager.createDecryptor();
        }catch(UnsupportedEncodingException e) {
            AppLogger.error("Exception on EncryptedEmbeddedIntegrityCheckerTask", e);
            cipher = null;
        }
    }

    private void loadChecksum(String fileFolder)
            throws FileNotFoundException {
        try {
            // For fileFolder "DEAssets" the path is "DEAssets/assets.checksum"; it is read through
            // decryptResourceStream, and its whole content is taken as the checksum.
            checksumPath = fileFolder.concat("/") + "assets.checksum";
            InputStream str = cipher.decryptResourceStream(checksumPath);
            byte[] data = IOUtils.toByteArray(str);
            expectedChecksum = new String(data);
            str.close();
        } catch (Exception e) {
            AppLogger.error("findAndLoadCheckSum exception:", e);
            // Any failure, including a null cipher, is reported as FileNotFoundException, which
            // digestAndVerify turns into an error result.
            throw new FileNotFoundException("CheckSum not found or invalid");
        }
    }


    @Override
    protected AssetDigestTask.DigestResult verifyDigest(String digest){
        DigestResult result = new DigestResult();
        // Exact string match with no trimming, so a trailing newline in the decrypted file makes
        // the result Invalid.
        result.status = expectedChecksum.equals(digest) ?
                SecurityLoader.VerificationResult.Valid :
                SecurityLoader.VerificationResult.Invalid;
        result.digest = digest;
        return result;
    }

    @Override
    protected AssetDigestTask.DigestResult digestAndVerify(Void... params) {
        try {
            // Must run before super.digestAndVerify, since verifyDigest and isExcluded use
            // expectedChecksum and checksumPath.
            loadChecksum(this.assetPath);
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
        // reset discards any input already fed to the digester, so the result depends only on the
        // concatenated strings.
        digester.reset();
        StringBuilder builder = new StringBuilder();
        // List order decides the result: digests A then B hash Base64(A)+Base64(B), which differs
        // from B then A.
        for(byte[] data : digests) {
            builder.append(Base64.encodeToString(data, Base64.NO_WRAP));
        }
        digester.update(builder.toString().getBytes());
        return digester.digest();
    }
    @Override
    protected boolean isExcluded(String path) {
        // Compared as exact strings, so the path the base class passes must have the same form as
        // checksumPath.
        return checksumPath.equals(path);
    }
}
