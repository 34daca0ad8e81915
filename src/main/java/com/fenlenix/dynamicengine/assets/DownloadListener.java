package com.fenlenix.dynamicengine.assets;

/**
 * Download listener that notifies of various download events.
 */
public interface DownloadListener {
	
	public static class Progress {
		private int total = 0;
		private int remaining = 0;
		
		public Progress(int total, int remaining) {
			this.total = total;
			this.remaining = remaining;
		}
		
		public int getTotal() {
			return total;
		}
		
		public void setRemaining(int remaining) {
			this.remaining = remaining;
		}
		
		public int getRemaining() {
			return remaining;
		}
		
		/**
		 * A total of 0 never counts as finished, even with 0 remaining. For example, (5, 0) is
		 * finished but (0, 0) is not.
		 */
		public boolean isFinished() {
			return total > 0 && remaining == 0;
		}
	}

	/**
	 * Called when the download is started.
	 */
	void onStart();
	
	/**
	 * Called when an error occurs.
	 * 
	 * @param code
	 *            the error code.
	 */
	void onError(int code);

	/**
	 * Called to signal a progress change.
	 */
	void onProgress(Progress progress);

	/**
	 * Called when the download is completed.
	 */
	void onComplete();
}
