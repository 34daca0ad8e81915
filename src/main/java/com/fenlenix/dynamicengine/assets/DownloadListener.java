package com.fenlenix.dynamicengine.assets;

/**
 * Download listener that notifies of various download events.
 */
public interface DownloadListener {
	
	public static class Progress {
		private int total = 0;
		private int completed = 0;
		
		public Progress(int total, int completed) {
			this.total = total;
			this.completed = completed;
		}
		
		public int getTotal() {
			return total;
		}
		
		public void setCompleted(int completed) {
			this.completed = completed;
		}
		
		public int getCompleted() {
			return completed;
		}
		
		/**
		 * A total of 0 never counts as starting, even with 0 completed. For example, (5, 0) is
		 * starting but (0, 0) is not.
		 */
		public boolean isStarting() {
			return total > 0 && completed == 0;
		}
	}

	/**
	 * Called when the download succeeded.
	 */
	void onDownloadSucceeded();
	
	/**
	 * Called when the package header is read, before any file is written.
	 * 
	 * @param fileCount
	 *            the number of files in the package.
	 */
	void onDownloadStarted(int fileCount);

	/**
	 * Called to signal a progress change.
	 */
	void onProgress(Progress progress);

	/**
	 * Called when the download failed.
	 */
	void onDownloadFailed();
}
