/*
 * Runs one asset integrity check at a time and passes its result to every waiting listener. check
 * queues the listener and, if no check is running, picks LocalIntegrityTask when the deployed
 * assets are up to date and EmbeddedIntegrityTask otherwise; the task reports back through
 * onResult. onResult clears the running flag and drains the queue, calling onSuccess for a Valid
 * result and onFailure with the status otherwise.
 */
package com.fenlenix.dynamicengine.security.integrity;

import android.content.Context;

import com.fenlenix.dynamicengine.assets.AssetDeployer;
import com.fenlenix.dynamicengine.bridge.AssetPaths;
import com.fenlenix.dynamicengine.security.AesDecryptor;
import com.fenlenix.dynamicengine.security.AssetDigestTask;
import com.fenlenix.dynamicengine.security.SecurityLoader;
import com.fenlenix.dynamicengine.utils.AppLogger;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public class IntegrityCheckManager implements AppLogger.ResultCallback<AssetDigestTask.DigestResult> {

    public static interface CheckListener {
        void onSuccess();
        void onFailure(SecurityLoader.VerificationResult status);
    }

    /**
     * True from the start of a check until its onResult.
     */
    private AtomicBoolean checking;
    private final Queue<CheckListener> listeners;
    /**
     * Held weakly so the manager does not keep the context alive; get() returns null once the
     * context has been collected.
     */
    private WeakReference<Context> contextRef;
    public IntegrityCheckManager(Context context) {
        this.checking = new AtomicBoolean(false);
        this.listeners = new ConcurrentLinkedQueue<>();
        this.contextRef = new WeakReference<>(context);
    }

    /**
     * Both tasks use this to build the decryptor for their checksum file.
     */
    public static AesDecryptor createDecryptor() throws UnsupportedEncodingException {
        return  AesDecryptor.create();
    }

    private void notifyFailure(SecurityLoader.VerificationResult status) {
        CheckListener l;
        // poll removes each listener as it is called, so a listener hears one result per check and
        // must call check again for the next one.
        for (l = listeners.poll(); l != null; l = listeners.poll()) {
            l.onFailure(status);
        }
    }

    private void notifySuccess() {
        AppLogger.debug("notifySuccess", "notifySuccess");
        CheckListener l;
        for (l = listeners.poll(); l != null; l = listeners.poll()) {
            l.onSuccess();
        }
    }

    private void addListener(CheckListener listener) {
        // contains compares with equals, so a listener queued twice during one check is notified
        // only once.
        if (listeners.contains(listener)) {
            return;
        }
        listeners.add(listener);
    }

    public void check(CheckListener listener) {
        addListener(listener);
        // Only one check runs at a time; later listeners are notified by the running one
        if (checking.getAndSet(true)) {
            return;
        }

        AssetDigestTask task;
        boolean isAssetsUpToDate = AssetDeployer.getInstance().isAssetsUpToDate();
        SecurityLoader.SourceType sourceType = isAssetsUpToDate? SecurityLoader.SourceType.Local:SecurityLoader.SourceType.Embedded;
        String assetPath = (isAssetsUpToDate)?
                AssetPaths.getAssetBasePath(contextRef.get()).replace("file://",""): "DEAssets";
        switch (sourceType) {
            case Embedded:
                task = new EmbeddedIntegrityTask(this, contextRef.get(), assetPath);
                break;
            case Local:
                task = new LocalIntegrityTask(this, assetPath);
                break;
            default:
                throw new RuntimeException("Invalid AssetType");
        }
        task.execute(new Void[0]);

    }



    @Override
    public void onResult(AssetDigestTask.DigestResult result) {
        checking.set(false);
        if (result.status == SecurityLoader.VerificationResult.Valid) {
            notifySuccess();
        } else {
            notifyFailure(result.status);
        }
    }
}
