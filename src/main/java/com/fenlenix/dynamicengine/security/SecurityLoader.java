/*
 * Runs the asset digest check for embedded or local sources and fans one result out to every
 * waiting caller. While a task runs, further load calls only queue their callbacks, whatever type
 * or path they pass. When the task finishes, the shared callback clears the loading flag and hands
 * the same DigestResult to each queued callback in arrival order.
 */
package com.fenlenix.dynamicengine.security;

import android.content.Context;

import java.util.LinkedList;
import java.util.Queue;

import com.fenlenix.dynamicengine.bridge.AppConfig;
import com.fenlenix.dynamicengine.bridge.EnginePreferences;
import com.fenlenix.dynamicengine.utils.AppLogger;

public class SecurityLoader {

    private Context context;
    private Queue<AppLogger.ResultCallback<AssetDigestTask.DigestResult>> pending;
    private boolean loading;

    /**
     * Shared by every task this loader starts; AsyncTask invokes it from onPostExecute.
     */
    private AppLogger.ResultCallback<AssetDigestTask.DigestResult> callback = new AppLogger.ResultCallback<AssetDigestTask.DigestResult>() {
        @Override
        public void onResult(AssetDigestTask.DigestResult result) {
            loading = false;
            while (pending.size() > 0) {
                pending.remove().onResult(result);
            }
        }
    };

    public SecurityLoader(Context context) {
        this.context = context;
        this.pending = new LinkedList<>();
    }

    private String getAssetsHash() {
        return AppConfig.getInstance().getAssetsHash();
    }

    public void load(SourceType type, String path, AppLogger.ResultCallback<AssetDigestTask.DigestResult> callback) {
        // A call made while a check runs gets that check's result, even if it asked for another
        // source or path.
        if (loading) {
            this.pending.add(callback);
            return;
        }
        final AssetDigestTask task;
        switch (type) {
            case Embedded:
                String expectedDigest = getAssetsHash();
                task = new EmbeddedAssetDigestTask(expectedDigest, this.callback, context, path);
                break;
            case Local:
                // Local sources are compared against a digest stored encrypted in
                // EnginePreferences under a fixed key, with the configured assets hash as the
                // second argument; saveHash writes that same entry.
                String storedDigest = EnginePreferences.getInstance().getDecryptedString("6A67D354E58EBC2E2CDBCBC1A0B9B4822443465CDA98B7352578F62BFD8AE0A8", getAssetsHash());
                task = new LocalFileDigestTask(storedDigest, this.callback, path);
                break;
            default:
                // An unsupported type answers only this caller with an error and leaves the queue
                // and the loading flag untouched.
                callback.onResult(AssetDigestTask.DigestResult.error());
                return;
        }
        // Queued before the task starts so the shared callback reaches this caller too.
        this.pending.add(callback);
        loading = true;
        task.execute(new Void[0]);
    }

    /**
     * Stores the digest that later Local loads expect.
     */
    public void saveHash(String hash) {
        EnginePreferences.getInstance().setEncryptedString("6A67D354E58EBC2E2CDBCBC1A0B9B4822443465CDA98B7352578F62BFD8AE0A8", getAssetsHash(), hash);
    }

    public enum SourceType {
        Embedded,
        Local
    }

    public enum VerificationResult {
        Valid,
        Error,
        Invalid
    }
}
