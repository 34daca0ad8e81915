package com.fenlenix.dynamicengine.download;

import com.fenlenix.dynamicengine.network.HttpRequestTask;

import java.util.HashMap;
import java.util.Map;

public class DownloadRegistry {
    
    private static DownloadRegistry instance;
    private Map<String, HttpRequestTask> tasks = new HashMap<String, HttpRequestTask>();
    
    private DownloadRegistry() {
    }
    
    public static DownloadRegistry getInstance() {
        if (instance == null) {
            instance = new DownloadRegistry();
        }
        return instance;
    }
    
    public void cancelTask(String tag) {
        if (tasks.containsKey(tag)) {
            tasks.get(tag).cancel(false);
        }
    }
    
    public void registerTask(String tag, HttpRequestTask task) {
        tasks.put(tag, task);
        task.addCompletionListener(new RemoveOnCompleteListener(tag));
    }

    // Drops the task from the registry once it completes.
    private class RemoveOnCompleteListener implements HttpRequestTask.CompletionListener {

        private String tag;

        private RemoveOnCompleteListener(String tag) {
            this.tag = tag;
        }
        
        @Override
        public void onComplete(HttpRequestTask task, DownloadResult result) {
            task.removeCompletionListener(this);
            tasks.remove(tag);
        }
    }
}
