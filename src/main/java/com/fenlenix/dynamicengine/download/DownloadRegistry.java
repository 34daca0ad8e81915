/*
 * Keeps one process-wide map from download tag to UrlDownloadTask, so a cancel request can reach a
 * task started by an earlier download request. registerTask stores the task and hooks a listener
 * that drops the entry when the task completes; cancelTask looks the tag up in the same map.
 */
package com.fenlenix.dynamicengine.download;

import com.fenlenix.dynamicengine.network.UrlDownloadTask;

import java.util.HashMap;
import java.util.Map;

public class DownloadRegistry {
    
    /**
     * Created lazily on the first getInstance call.
     */
    private static DownloadRegistry instance;
    private Map<String, UrlDownloadTask> tasks = new HashMap<String, UrlDownloadTask>();
    
    private DownloadRegistry() {
    }
    
    public static DownloadRegistry getInstance() {
        if (instance == null) {
            instance = new DownloadRegistry();
        }
        return instance;
    }
    
    public void cancelTask(String tag) {
        // A tag that is unknown or already removed on completion is ignored.
        if (tasks.containsKey(tag)) {
            tasks.get(tag).cancel(false);
        }
    }
    
    public void registerTask(String tag, UrlDownloadTask task) {
        // A tag already present is overwritten, and the later removal goes by tag alone, not by
        // task.
        tasks.put(tag, task);
        task.addCompletionListener(new RemoveOnCompleteListener(tag));
    }

    // Drops the task from the registry once it completes.
    private class RemoveOnCompleteListener implements UrlDownloadTask.CompletionListener {

        private String tag;

        private RemoveOnCompleteListener(String tag) {
            this.tag = tag;
        }
        
        @Override
        public void onComplete(UrlDownloadTask task, DownloadResult result) {
            task.removeCompletionListener(this);
            tasks.remove(tag);
        }
    }
}
