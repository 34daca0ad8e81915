/*
 * Handles the contactRequest bridge command. Once the contacts permissions are granted, it opens
 * the system contact picker filtered to phone numbers, and onActivityResult reads the picked
 * number and name and replies by running DEContactService.contactRequestExecuted in the page. With
 * native mocking enabled, the contact comes from a page-side mock script instead. The browser view
 * and picker mode are stored in fields when a request arrives and read when the result comes back,
 * and both fields hold only the latest request.
 */
package com.fenlenix.dynamicengine.view;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import com.fenlenix.dynamicengine.bridge.AppConfig;
import com.fenlenix.dynamicengine.security.PermissionRequestHandler;
import com.fenlenix.dynamicengine.security.PermissionRequester;
import com.fenlenix.dynamicengine.security.SecuredPlugin;
import com.fenlenix.dynamicengine.utils.AppLogger;
import com.fenlenix.dynamicengine.utils.DeviceUtils;

public class ContactRequestHandler extends SecuredPlugin {

	/**
	 * The permissions required for this feature to work
	 */
	public static String[] permissions = { android.Manifest.permission.READ_CONTACTS, android.Manifest.permission.GET_ACCOUNTS };

	/**
	 * This is set from the request's first parameter, and fillContactInfo reads it to choose the
	 * query.
	 */
	private String pickerMode;
	/**
	 * The view is kept from the latest request so that onActivityResult and sendError can reply to
	 * the page.
	 */
	private BrowserView browserView;

	public ContactRequestHandler(Activity activity, int itemId, PermissionRequester permissionRequester) {
		super(activity, itemId, permissionRequester);
	}

	private void requestContact(final BridgeRequest req, final BrowserView bw) {
		// The mock's return value arrives as a JSON string and is wrapped in the same success
		// envelope as a real picker result.
		bw.evaluateJavascript("DENativeMockInternal.contactRequest()", new BrowserView.JsResultCallback() {
			public void onResult(String value) {
				try {
					JSONObject result = new JSONObject(value);
					JSONObject info = new JSONObject();
					info.put("result", "success");
					info.put("contactInfo", result);
					String code = AppLogger.buildNativeCall("DEContactService.contactRequestExecuted", new String[] { info.toString() });
					bw.runJavascript(code);
				} catch (Exception e) {
					// A value that is not a JSON object, or any other exception, is reported as a
					// failed result.
					sendError("failed", "Unknown mode parameter was sent by JS. Please ensure the parameter are correct.");
				}
			}
		});
	}

	private void sendError(String result, String error) {
		try {
			JSONObject info = new JSONObject();
			info.put("result", result);
			info.put("errorInfo", error);
			String code = AppLogger.buildNativeCall("DEContactService.contactRequestExecuted", new String[] { info.toString() });
			// This reads the stored browserView, so it relies on a request having set it first.
			browserView.runJavascript(code);
		} catch (JSONException e) {
			AppLogger.error("Catastrophic failure while sending: " + result + " - " + error, e);
		}
	}

	private void fillContactInfo(JSONObject infoJSON, Intent data) throws JSONException {
		// Each early return still sets result and errorInfo, so the caller has a reply to send.
		if (data == null) {
			infoJSON.put("result", "failed");
			infoJSON.put("errorInfo", "No intent found.");
			return;
		}

		Uri contactUri = data.getData();

		if (contactUri == null) {
			infoJSON.put("result", "failed");
			infoJSON.put("errorInfo", "No data returned by the contact picker.");
			return;
		}

		JSONObject info = new JSONObject();
		// For any other mode the reply is success with an empty contactInfo.
		if (pickerMode.equals("phoneNumber")) {
			Cursor c = null;
			try {
				String[] projection = { Phone.NUMBER, Phone.DISPLAY_NAME };
				c = activity.getContentResolver().query(contactUri, projection, null, null, null);

				// Only the first row is read, and with no row the contactInfo stays empty while
				// the result is still success.
				if (c != null && c.moveToFirst()) {
					info.put("phoneNumber", c.getString(0));
					info.put("displayName", c.getString(1));
				}
			} finally {
				// The cursor is closed even when a JSONException leaves early.
				if (c != null) c.close();
			}
		}
		infoJSON.put("result", "success");
		infoJSON.put("contactInfo", info);
	}

	@Override
	public void onActivityResult(int resultCode, Intent data) {
		JSONObject infoJSON = new JSONObject();
		try {
			// Each outcome yields one reply: either the built result below or an error sent from
			// the catch.
			switch (resultCode) {
			case Activity.RESULT_OK:
				fillContactInfo(infoJSON, data);
				break;
			case Activity.RESULT_CANCELED:
				infoJSON.put("result", "cancelled");
				break;
			default:
				AppLogger.warn("Unknown result code : " + resultCode);
				infoJSON.put("result", "failed");
				infoJSON.put("errorInfo", "Unknown result code from the contact picker. Code was: " + resultCode);
			}
			String code = AppLogger.buildNativeCall("DEContactService.contactRequestExecuted", new String[] { infoJSON.toString() });
			browserView.runJavascript(code);
		} catch (JSONException e) {
			AppLogger.error("Error while building contact info request response.", e);
			sendError("failed", "Error while creating the json result.");
		}
	}

	@Override
	protected void populate(Map<String, RequestRouter.RequestHandler> requestHandler) {

		// request a contact picked from the device
		requestHandler.put("contactRequest", new PermissionRequestHandler(getPermissionRequester(), permissions) {
			@Override
			public void onPermissionGranted(final BridgeRequest req, final BrowserView bw) {
				browserView = bw;
				// The permission is checked on the device as well as through the granted callback,
				// and without it a not_available reply is sent.
				if (!DeviceUtils.hasContactsPermission(activity)) {
					sendError("not_available", "The permission to read contacts is not granted. Ensure that the android manifest contains the READ_CONTACT permission.");
					return;
				}

				if (AppConfig.getInstance().getFeatureFlags().isNativeMockEnabled()) {
					requestContact(req, bw);
					return;
				}

				Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);

				String mode = req.getParam(0);

				pickerMode = mode;

				if (mode.equals("phoneNumber")) {
					intent.setType(Phone.CONTENT_TYPE);
					try {
						// The plugin's item id serves as the request code for the picker result.
						activity.startActivityForResult(intent, getItemId());
					} catch (ActivityNotFoundException e) {
						sendError("not_available", "No valid activity can be started for retrieving contacts. This mean that there aren't any contact reader installed on the device.");
					}
				} else {
					sendError("failed", "Unknown mode parameter was sent by JS. Please ensure the parameter are correct. Parameter was: " + mode);
				}
			}
		});
	}
}
