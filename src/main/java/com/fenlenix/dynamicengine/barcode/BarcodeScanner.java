/*
 * Adds a "scanBarcode" bridge request that, once camera permission is granted, opens the ZXing
 * capture activity and later reports the scan back to the page. The handler saves the requesting
 * view. startCapture builds the intent from AppConfig settings. onActivityResult turns the result
 * code into a JSON object passed to Communicator.onBarcodeScanCompleted. The saved view is the
 * only state shared between request and result, so the answer goes to whichever view asked last.
 */
package com.fenlenix.dynamicengine.barcode;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.util.SparseArray;

import com.google.zxing.client.android.CaptureActivity;
import com.fenlenix.dynamicengine.Plugin;
import com.fenlenix.dynamicengine.bridge.AppConfig;
import com.fenlenix.dynamicengine.security.PermissionRequestHandler;
import com.fenlenix.dynamicengine.security.PermissionRequester;
import com.fenlenix.dynamicengine.utils.AppLogger;
import com.fenlenix.dynamicengine.view.BridgeRequest;
import com.fenlenix.dynamicengine.view.BrowserView;
import com.fenlenix.dynamicengine.view.RequestRouter;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BarcodeScanner extends Plugin {
	
	/**
	 * Given to PermissionRequestHandler as the permissions the scan request needs.
	 */
	public static final String[] CAMERA_PERMISSIONS = {
		Manifest.permission.CAMERA,
	};
	
	public enum ScanMode { oneD, qr, dataMatrix, any };
	
	private PermissionRequester permissionRequester;
	
	private static HashMap<ScanMode, String> MODE_NAMES = new HashMap<ScanMode, String>();
	static {
		MODE_NAMES.put(ScanMode.oneD, "ONE_D_MODE");
		MODE_NAMES.put(ScanMode.qr, "QR_CODE_MODE");
		MODE_NAMES.put(ScanMode.dataMatrix, "DATA_MATRIX_MODE");
		MODE_NAMES.put(ScanMode.any, null);
	}
	
	private BrowserView webView;

	public BarcodeScanner(Activity activity, int itemId, PermissionRequester permissionRequester) {
		super(activity, itemId);
		this.permissionRequester = permissionRequester;
	}
	
	// Maps activity result codes of the capture activity to the names reported to the page
	private static SparseArray<String> RESULT_CODES = new SparseArray<String>();
	static {
		// Codes 2 and 5 both report "failed"; for a code missing here, onActivityResult gets null.
		RESULT_CODES.put(Activity.RESULT_OK, "success");
		RESULT_CODES.put(Activity.RESULT_CANCELED, "cancelled");
		RESULT_CODES.put(5, "failed");
		RESULT_CODES.put(6, "not_available");
		RESULT_CODES.put(3, "help");
		RESULT_CODES.put(2, "failed");
	}
	
	@Override
	protected void populate(Map<String, RequestRouter.RequestHandler> requestHandlers) {
		requestHandlers.put("scanBarcode", new PermissionRequestHandler(permissionRequester, BarcodeScanner.CAMERA_PERMISSIONS) {
			@Override
			public void onPermissionGranted(BridgeRequest request, BrowserView webView) {
				// Kept so onActivityResult can reach the page. Only the view from the latest request
				// is held.
				BarcodeScanner.this.webView = webView;
				
				// Parameters 0 and 1 are the scan width and height, read with a default of 0.
				int width = request.getIntParamOrDefault(0, 0);
				int height = request.getIntParamOrDefault(1, 0);
				BarcodeScanner.this.startCapture(width, height);
			}
		});
	}
	
	private void startCapture(int width, int height) {
		Intent intent = new Intent(activity, CaptureActivity.class);
		
		// The help button and text extras are added only when the config asks for them.
		if (AppConfig.getInstance().isBarcodeHelpShown()) {
			intent.putExtra("showHelpButton", true);
			intent.putExtra("helpText", AppConfig.getInstance().getBarcodeHelpText());
		}
		
		intent.putExtra("EXTENDED_BARCODE_SEARCH", AppConfig.getInstance().isExtendedBarcodeSearch());
		
		intent.putExtra("SCAN_HEIGHT", height);
		intent.putExtra("SCAN_WIDTH", width);
		
		// The plugin's item id is the request code for the started activity.
		activity.startActivityForResult(intent, getItemId());
	}

	@Override
	public void onActivityResult(int resultCode, Intent intent) {
		JSONObject jsonArgs = new JSONObject();
		
		try {
			// For an unmapped code get returns null, and org.json's put with a null value leaves
			// "result" out of the object.
			String code = RESULT_CODES.get(resultCode);
			
			// Only a successful scan carries text: RESULT_OK with SCAN_RESULT "123" gives text
			// "123" and result "success".
			if (resultCode == Activity.RESULT_OK) {
				String text = intent.getStringExtra("SCAN_RESULT");
				jsonArgs.put("text", text);
			}
			
			jsonArgs.put("result", code);
			
			String js = AppLogger.buildNativeCall("Communicator.onBarcodeScanCompleted", new String[] { jsonArgs.toString() });
			
			// Runs on the view saved by the latest scan request.
			webView.runJavascript(js);
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
