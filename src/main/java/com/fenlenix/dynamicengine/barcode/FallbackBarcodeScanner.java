/*
 * Serves "scanBarcode" without the camera by opening FakeBarcodeScannerActivity. It forwards the
 * chosen outcome and text to Communicator.onBarcodeScanCompleted; the request handler stores the
 * view, and onActivityResult reports to it.
 */
package com.fenlenix.dynamicengine.barcode;

import android.app.Activity;
import android.content.Intent;

import com.fenlenix.dynamicengine.Plugin;
import com.fenlenix.dynamicengine.utils.AppLogger;
import com.fenlenix.dynamicengine.view.BridgeRequest;
import com.fenlenix.dynamicengine.view.BrowserView;
import com.fenlenix.dynamicengine.view.RequestRouter;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FallbackBarcodeScanner extends Plugin {
	
	BrowserView webView;

	public FallbackBarcodeScanner(Activity activity, int itemId) {
		super(activity, itemId);
	}

	@Override
	protected void populate(Map<String, RequestRouter.RequestHandler> requestHandlers) {
		requestHandlers.put("scanBarcode", new RequestRouter.RequestHandler() {
			@Override
			public void onRequest(BridgeRequest request, BrowserView webView) {
				// Saved so onActivityResult knows which view to answer; a later request replaces
				// it.
				FallbackBarcodeScanner.this.webView = webView;
				
				Intent intent = new Intent(activity, FakeBarcodeScannerActivity.class);
				activity.startActivityForResult(intent, getItemId());
			}
		});
	}
	
	@Override
	public void onActivityResult(int resultCode, Intent intent) {
		JSONObject args = new JSONObject();
		// Any result code other than RESULT_OK reports "cancelled" with no text.
		String result = "cancelled";
		
		if (resultCode == Activity.RESULT_OK) {
			result = intent.getStringExtra("result");
			
			try {
				// Text is sent only for "success"; picking "failed" sends just the result name.
				if (result.equals("success")) {
					args.put("text", intent.getStringExtra("text"));
				}
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		try {
			args.put("result", result);
			String js = AppLogger.buildNativeCall("Communicator.onBarcodeScanCompleted", new String[] { args.toString() });
			webView.runJavascript(js);
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
