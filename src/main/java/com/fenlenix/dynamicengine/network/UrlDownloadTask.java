/*
 * Downloads a URL into an OutputStream on an AsyncTask and reports progress and a final
 * DownloadResult to listeners. The background step fetches headers, gives up on a non-200 status,
 * then copies the body. The copier's callback publishes bytes so far and the expected size, which
 * reach the ProgressListener on the UI thread. Completion and cancellation both end in
 * notifyListeners; a cancelled run delivers DownloadResult.cancelled().
 */
package com.fenlenix.dynamicengine.network;

import android.os.AsyncTask;

import com.fenlenix.dynamicengine.bridge.AppConfig;
import com.fenlenix.dynamicengine.download.DownloadResult;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import app.download.FileDownloader;
import app.io.StreamCopier;
import app.io.StreamUtils;

public class UrlDownloadTask extends AsyncTask<Void, Long, DownloadResult> {

	public static interface CompletionListener {

		public void onComplete(UrlDownloadTask task, DownloadResult result);

	}

	public static interface ProgressListener {

		public void onProgress(long progress, long total);

	}

	private List<CompletionListener> completionListeners = new ArrayList<UrlDownloadTask.CompletionListener>();
	
	private ProgressListener progressListener;
	
	private FileDownloader downloader;
	
	public UrlDownloadTask(URL url, OutputStream outputStream) {
		// The AppConfig any-certificate flag is read once here and passed to FileDownloader.
		downloader = new FileDownloader(url, outputStream, AppConfig.getInstance().isAcceptAnyCertificate());
		
		downloader.setListener(createProgressCallback());
	}

	protected DownloadResult performRequest(Void... params) {
		boolean cancelled = false;
		
		try {
			// Headers come first so that a status such as 404 returns invalidResponse without
			// reading the body.
			downloader.downloadHeaders();
			
			if (downloader.getStatusCode() != HttpURLConnection.HTTP_OK) {
				return DownloadResult.invalidResponse(downloader);
			}
			
			downloader.download();
			
			cancelled = isCancelled();
		}
		catch (IOException e) {
			return DownloadResult.failure("NETWORK_ERROR", e);
		}
		finally {
			// Closed on every path, including the early invalid-response return and an
			// IOException.
			StreamUtils.closeQuietly(downloader);
		}
		
		// A cancelled task returns null; AsyncTask then calls onCancelled instead of
		// onPostExecute, so listeners get DownloadResult.cancelled().
		if (cancelled) {
			return null;
		}
		
		if (isCancelled()) {
			return null;
		}
		
		return DownloadResult.success(downloader);
	}

	private StreamCopier.ProgressListener createProgressCallback() {
		return new StreamCopier.ProgressListener() {
			
			@Override
			public void onProgress(long total, int currentBytes) {
				// Once the task is cancelled, the copy is stopped through downloader.cancel and no
				// further progress is published.
				if (isCancelled()) {
					downloader.cancel();
					
					return;
				}
				
				long expectedFileSize;
				
				if (downloader.hasFileSize()) {
					expectedFileSize = downloader.getFileSize();
				}
				else {
					// When the size is unknown, -1 is passed on as the total: 4096 bytes of such a
					// file publish (4096, -1).
					expectedFileSize = -1;
				}
				
				publishProgress(new Long[] {total, expectedFileSize});
			}
		};
	}

	protected void onProgress(Long... values) {
		long total = values[0];
		long expected = values[1];

		if (progressListener != null) {
			progressListener.onProgress(total, expected);
		}
	}

	protected void onRequestComplete(DownloadResult result) {
		notifyListeners(result);
	}

	protected void onRequestCancelled(DownloadResult result) {
		notifyCancelled();
	}

	private void notifyCancelled() {
		notifyListeners(DownloadResult.cancelled());
	}

	private void notifyListeners(DownloadResult result) {
		// Iterates over a copy, so a listener may remove itself or add another during onComplete
		// without a ConcurrentModificationException.
		List<CompletionListener> listeners = new ArrayList<UrlDownloadTask.CompletionListener>(completionListeners);
		
		for (CompletionListener listener : listeners) {
			listener.onComplete(this, result);
		}
	}

	public void addCompletionListener(CompletionListener listener) {
		completionListeners.add(listener);
	}

	public void removeCompletionListener(CompletionListener listener) {
		completionListeners.remove(listener);
	}

	public void setProgressListener(ProgressListener progressListener) {
		this.progressListener = progressListener;
	}

	@Override
	protected DownloadResult doInBackground(Void... params) {
		return performRequest(params);
	}

	@Override
	protected void onProgressUpdate(Long... values) {
		onProgress(values);
	}

	@Override
	protected void onPostExecute(DownloadResult result) {
		onRequestComplete(result);
	}

	@Override
	protected void onCancelled(DownloadResult result) {
		onRequestCancelled(result);
	}
	
	/**
	 * The no-argument overload is handled too, so listeners hear of cancellation whichever
	 * overload AsyncTask calls.
	 */
	@Override
	protected void onCancelled() {
		notifyCancelled();
	}
	
}
