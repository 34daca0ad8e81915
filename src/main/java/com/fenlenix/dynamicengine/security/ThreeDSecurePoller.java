/*
 * Shows a supplied HTML page in a WebView while it keeps posting the same JSON request to the 3-D
 * Secure server until the reported transaction status is final. It then finishes with a result
 * code and the server's reply. Polling needs two flags: pollReady, meaning no request is in
 * flight, and pollDue, meaning the delay has passed. A request is sent only when both hold and the
 * activity is not finished. A separate timer only marks timedOut, and the run ends on timeout at
 * the next reply whose status is still running or pending.
 */
package com.fenlenix.dynamicengine.security;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fenlenix.dynamicengine.R;
import com.fenlenix.dynamicengine.bridge.AppConfig;
import com.fenlenix.dynamicengine.network.HttpRequestManager;
import com.fenlenix.dynamicengine.network.NetworkResponse;
import com.fenlenix.dynamicengine.network.RequestInfo;
import com.fenlenix.dynamicengine.network.ResponseListener;
import com.fenlenix.dynamicengine.utils.StringUtils;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ThreeDSecurePoller extends Activity implements ResponseListener
{
	/**
	 * Custom codes passed to setResult alongside RESULT_OK, which marks a paid transaction.
	 */
	private static final int PAYMENT_REJECTED = 2;
	private static final int TIMEOUT = 3;

	/**
	 * Milliseconds from one send to the next scheduled tick, read from polling_delay_extra; it
	 * must be zero or more.
	 */
	private long pollingDelay;

	/**
	 * pollReady is cleared when a request is sent and set again on any response or error. pollDue
	 * is cleared on send and set when pollTask fires. finished blocks all further sends.
	 */
	public boolean pollReady;
	public boolean pollDue;
	public boolean finished;
	public boolean timedOut;

	private Handler pollHandler;
	private Handler timeoutHandler;
	private Runnable timeoutTask = new Runnable()
	{
		@Override
		public void run()
		{
			// Only sets the flag and does not close the activity. onResponse ends the run with
			// TIMEOUT only when the status is still running or pending, so a final status that
			// arrives after the deadline is still honoured.
			timedOut = true;
		}
	};

	private Runnable pollTask = new Runnable()
	{
		@Override
		public void run()
		{
			// Marks the interval as elapsed and tries to send. If a request is still in flight,
			// poll does nothing, and the poll call made when that reply arrives sends it instead.
			pollDue = true;
			poll();
		}
	};

	private String popupHtml;
	private String requestJson;

	private HttpRequestManager requestClient;

	private void poll()
	{
		if (pollReady && pollDue && !finished)
		{
			pollReady = false;
			pollDue = false;

			long ts = System.currentTimeMillis();

			com.fenlenix.dynamicengine.network.ServerRequest request = new com.fenlenix.dynamicengine.network.ServerRequest("3dSecure", requestJson, true);
			requestClient.send(request, this);

			com.fenlenix.dynamicengine.utils.AppLogger.debug("request creation time: " + (System.currentTimeMillis() - ts) + "ms");
			// The next tick is scheduled right after sending, so the interval runs while the
			// request is in flight. postDelayed returns false if the message cannot be queued;
			// pollDue is then left true, so the next reply triggers a send at once.
			pollDue = !pollHandler.postDelayed(pollTask, pollingDelay);
		}
	}

	private void finishWith(int result, String finishMessage)
	{
		this.finishWithResult(result, finishMessage, "");
	}

	private void finishWithResult(int result, String finishMessage, String errorInfo)
	{
		// Both pending runnables are removed before finished is set, so a later tick cannot send
		// another request or set the timeout flag once the result is in place.
		pollHandler.removeCallbacks(pollTask);
		timeoutHandler.removeCallbacks(timeoutTask);
		finished = true;
		Intent intent = new Intent();
		// json_extra carries the server reply, which is empty on timeout. error_info carries a
		// message only on timeout and is empty from finishWith.
		intent.putExtra("json_extra", finishMessage);
		intent.putExtra("error_info", errorInfo);
		setResult(result, intent);
		finish();
	}

	@Override
	public void onError(com.fenlenix.dynamicengine.network.ServiceError error, RequestInfo request)
	{
		com.fenlenix.dynamicengine.utils.AppLogger.debug("The 3dsecure request failed.");
		com.fenlenix.dynamicengine.utils.AppLogger.debug(error.getMessage());
		// A failed request is handled like a non-final status: polling continues, and a send
		// happens now only if the interval has already elapsed.
		pollReady = true;
		poll();
	}

	public enum PaymentStatus
	{
		RUNNING,
		PENDING,
		PAYED,
		REJECTED
	}

	// Payment statuses keyed by the Base64 form of their status code.
	public static HashMap<String, PaymentStatus> statusByCode = new HashMap<String, PaymentStatus>();

	static
	{
		statusByCode.put("UlVOTklORw==", PaymentStatus.RUNNING);
		statusByCode.put("UEVORElORw==", PaymentStatus.PENDING);
		statusByCode.put("UEFZRUQ=", PaymentStatus.PAYED);
		statusByCode.put("UkVKRUNURUQ=", PaymentStatus.REJECTED);
	}

	@Override
	public void onResponse(NetworkResponse response, RequestInfo request)
	{
		try
		{
			String responseJson = response.getText();
			JSONObject jsonResponse = new JSONObject(responseJson);
			JSONObject header = jsonResponse.getJSONObject("res").getJSONObject("header");
			JSONObject body = header.getJSONObject("body");
			String statusCode = body.getJSONObject("transactionStatus").getString("statusCode");
			// Set as soon as the status code is read, so both the poll in the running or pending
			// branch and later ticks can send. A parse failure before this point lands in the
			// catch, which sets the flag too.
			pollReady = true;
			// The code is upper-cased with the US locale, turned into bytes with the platform
			// charset and Base64-encoded with AppConfig's flags before the lookup. Matching
			// therefore ignores case, but it only works if those flags produce the same form as
			// the table keys.
			PaymentStatus status = statusByCode.get(Base64.encodeToString(statusCode.toUpperCase(Locale.US).getBytes(), AppConfig.getInstance().getBase64Flags()));
			// For example, with timeout_extra 30000 and a PENDING status at 31 seconds, the run
			// ends here with TIMEOUT and an empty json_extra, while a PAYED reply at that moment
			// still reaches RESULT_OK.
			if (timedOut && (status == PaymentStatus.RUNNING || status == PaymentStatus.PENDING))
			{
				finishWithResult(TIMEOUT, "", "The operation has timeout.");
				return;
			}

			int result;
			String finishMessage = null;
			switch (status)
			{
				case RUNNING:
				case PENDING:
					// Not final yet: poll sends now only if the delay has already passed;
					// otherwise the next pollTask tick sends.
					poll();
					return;
				case PAYED:
					result = Activity.RESULT_OK;
					finishMessage = response.getText();
					break;
				case REJECTED:
					result = PAYMENT_REJECTED;
					finishMessage = response.getText();
					break;
				default:
					throw new UnsupportedOperationException("Invalid / Not implemented status code.");
			}
			finishWith(result, finishMessage);
		}
		catch (JSONException e1)
		{
			// An unparseable or incomplete reply is retried like a non-final status, and no error
			// result is produced.
			com.fenlenix.dynamicengine.utils.AppLogger.error("Failed to parse the json of the secure3d result.");
			pollReady = true;
			poll();
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		com.fenlenix.dynamicengine.utils.AppLogger.applySecureFlag(this);
		setRequestedOrientation(AppConfig.getInstance().getSplashOrientation());

		Intent intent = getIntent();
		popupHtml = intent.getStringExtra("popup_html_extra");
		// A default of -1 makes a missing extra fail the check below. A value of 0 is accepted and
		// means pollTask fires at once, so each reply is followed by the next send as soon as the
		// handler runs.
		pollingDelay = intent.getLongExtra("polling_delay_extra", -1);
		if (pollingDelay < 0)
		{
			throw new UnsupportedOperationException("The polling delay extra must be set and must be >= 0");
		}

		if (StringUtils.isEmpty(popupHtml))
		{
			throw new IllegalArgumentException("The html is missing. The html for the popup must be set as an extra for the poller.");
		}
		requestJson = intent.getStringExtra("json_extra");
		if (StringUtils.isEmpty(requestJson))
		{
			throw new IllegalArgumentException("The json extra is missing. The json for the request must be set as an extra for the poller.");
		}

		setContentView(R.layout.three_d_secure_polling);

		WebView webView = (WebView) findViewById(R.id.three_d_web_view);
		// Setting a WebViewClient keeps any navigation from the popup page inside this WebView
		// instead of handing it to another app.
		webView.setWebViewClient(new WebViewClient()
		{
		});

		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadData(popupHtml, "text/html", "UTF-8");

		long ts = System.currentTimeMillis();
		// Uses the 3-D Secure server URL but the general retry count and server timeout from
		// AppConfig.
		requestClient = new HttpRequestManager(AppConfig.getInstance().getThreeDSecureServerUrl(), AppConfig.getInstance().getMaxRetries(), AppConfig.getInstance().getServerTimeout(), true);
		com.fenlenix.dynamicengine.utils.AppLogger.debug("server creation time: " + (System.currentTimeMillis() - ts) + "ms");

		// Handlers created here bind to the looper of the thread running onCreate, the main
		// thread, so pollTask, timeoutTask and the flag changes they make all run there.
		pollHandler = new Handler();
		timeoutHandler = new Handler();

		long requestTimeout = intent.getLongExtra("timeout_extra", -1);
		if (requestTimeout < 0)
		{
			throw new UnsupportedOperationException("The timeout extra must be set and must be >= 0");
		}
		// The deadline starts once the page and client are set up, and it runs independently of
		// the polling interval.
		timeoutHandler.postDelayed(timeoutTask, requestTimeout);

		// Both flags start true so the first request goes out immediately instead of after one
		// polling delay.
		pollReady = true;
		pollDue = true;
		finished = false;
		timedOut = false;
		poll();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Consuming the back key keeps the user on this screen until a result is set, so the
		// default back handling is not reached through this key.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}
}
