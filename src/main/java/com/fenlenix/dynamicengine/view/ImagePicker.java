package com.fenlenix.dynamicengine.view;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.util.Base64;
import android.widget.Toast;

import app.io.StreamUtils;
import com.fenlenix.dynamicengine.R;
import com.fenlenix.dynamicengine.bridge.AppConfig;
import com.fenlenix.dynamicengine.handlers.ResponseCallback;
import com.fenlenix.dynamicengine.security.PermissionRequestHandler;
import com.fenlenix.dynamicengine.security.PermissionRequester;
import com.fenlenix.dynamicengine.security.SecuredPlugin;
import com.fenlenix.dynamicengine.utils.AppLogger;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Map;

import org.json.JSONObject;

/**
 * Picks an image from the gallery, scales it and sends it base64 encoded to the web view or to a handler.
 */
public class ImagePicker extends SecuredPlugin implements PictureRequester {
	/**
	 * The required permissions that are checked before invoking the gallery.
	 */
	public static final String[] REQUIRED_PERMISSIONS = new String[] { Manifest.permission.READ_EXTERNAL_STORAGE };

	private BrowserView responder;
	private String tag;
	private int maxSize;

	/**
	 * Ctor
	 * activity - the host activity.
	 * requestCode - the code used when starting the picture chooser.
	 * handler - the permission requester.
	 */
	public ImagePicker(Activity activity, int requestCode, PermissionRequester handler) {
		super(activity, requestCode, handler);
	}

	/**
	 * Ask the js running in the webView for an image.
	 */
	private void requestGalleryImage(BrowserView view, final String tag, int requestedSize) {
		// JSONObject.quote turns the tag into a quoted, escaped JavaScript string literal. The
		// size is inserted as a plain integer.
		AppLogger.debug("mockGalleryPicture", "invoke with tag:" + tag + ", requestedSize:" + requestedSize);
		String script = String.format("DENativeMockInternal.gallery(%s,%d)", JSONObject.quote(tag), requestedSize);
		view.evaluateJavascript(script, new BrowserView.JsResultCallback() {
			@Override
			public void onResult(String value) {
				if (value != null && !value.isEmpty()) {
					// Drops the first and last character of the script result, the quotes around
					// the returned string, before forwarding it under the same tag.
					String strippedValue = value.substring(1, value.length() - 1);
					responder.runJavascript(AppLogger.buildNativeCall("Communicator.sendImage", tag, strippedValue));
				}
			}
		});
	}

	/**
	 * Handles the result of the activity that returns the image. Note that even if the user cancels
	 * the request of selecting a picture this callback will be triggered.
	 */
	@Override
	public void onActivityResult(int responseCode, Intent data) {
		// The handler is taken and cleared before the result code is checked, so a cancelled pick
		// also ends the pending request.
		ResponseCallback handler = getHandler();
		clearHandler();
		if (responseCode != Activity.RESULT_OK) {
			return;
		}

		Uri selectedImage = data.getData();
		InputStream imageStream = null;
		ByteArrayOutputStream outputStream = null;
		try {
			// use the content resolver as the file might be handled by another application or even reside
			// in a remote location.
			imageStream = activity.getContentResolver().openInputStream(selectedImage);
			Bitmap bitmap = BitmapFactory.decodeStream(imageStream);
			if (bitmap == null) {
				Toast.makeText(activity, R.string.invalid_image_toast_text, Toast.LENGTH_SHORT).show();
				return;
			}
			Matrix matrix = new Matrix();

			int width = bitmap.getWidth(), height = bitmap.getHeight();

			// Scales the longer side to maxSize and keeps the aspect ratio; a square uses the
			// height. Example: 4000x3000 with maxSize 800 gives ratio 0.2 and 800x600. Smaller
			// images are enlarged the same way.
			float ratio;
			if (height < width)
				ratio = (float)maxSize / width;
			else
				ratio = (float)maxSize / height;
			matrix.setScale(ratio, ratio);

			Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
			// createBitmap can hand back the source itself when nothing changes, as with ratio 1.
			// Only a distinct source is recycled, so the bitmap still to be compressed stays
			// usable.
			if (resizedBitmap != bitmap)
				bitmap.recycle();

			outputStream = new ByteArrayOutputStream();
			AppLogger.warn("DEGallery", "isRecycled" + bitmap.isRecycled());
			// Always JPEG at quality 60, whatever the format of the picked file.
			resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 60, outputStream);
			byte[] byteArray = outputStream.toByteArray();
			resizedBitmap.recycle();

			// NO_WRAP keeps the base64 text on one line, with no line breaks inside the value
			// passed on.
			sendImage(Base64.encodeToString(byteArray, Base64.NO_WRAP), handler);

		} catch (FileNotFoundException e) {
			Toast.makeText(activity, R.string.file_not_available_toast_text, Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		} catch (Exception e) {
			AppLogger.error("DEGallery", e);
		} finally {
			// Runs on every exit, including the early return for an image that cannot be decoded.
			StreamUtils.closeQuietly((Closeable) imageStream);
			StreamUtils.closeQuietly(outputStream);
		}
	}

	/**
	 * Requests a picture from the operating system.
	 */
	@Override
	public void requestPicture(String tag, int maxSize, ResponseCallback handler) {
		// Tag, size and handler are kept in fields because the result arrives later, in
		// onActivityResult. A new request before that overwrites them.
		this.tag = tag;
		this.maxSize = maxSize;
		this.setHandler(handler);
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		activity.startActivityForResult(Intent.createChooser(intent, activity.getString(R.string.picture_chooser_title)), getItemId());
	}

	/**
	 * Sends the given image to the given handler, or, without a handler, to the web view
	 * using the stored tag.
	 * @param value - base64 encoded image.
	 */
	public void sendImage(String value, ResponseCallback handler) {
		// Without a handler the image goes to the web view set by the gallery request handler,
		// under the tag stored by requestPicture.
		if (handler != null) {
			handler.onSuccess(value, null);
		} else {
			this.responder.runJavascript(AppLogger.buildNativeCall("Communicator.sendImage", this.tag, value));
		}
	}

	/**
	 * Registers the "gallery" request handler.
	 */
	@Override
	protected void populate(Map<String, RequestRouter.RequestHandler> handlers) {
		handlers.put("gallery", new PermissionRequestHandler(getPermissionRequester(), this.REQUIRED_PERMISSIONS) {
			@Override
			public void onPermissionGranted(BridgeRequest request, BrowserView view) {
				responder = view;
				// Parameter 1 is the tag and parameter 0 the size. A non-numeric size makes
				// getIntParam throw before anything is requested.
				String greq = request.getParam(1);
				int maxSize = request.getIntParam(0);

				if (AppConfig.getInstance().getFeatureFlags().isGalleryMockEnabled()) {
					requestGalleryImage(responder, greq, maxSize);
				} else {
					// A null handler makes sendImage deliver the result to the web view.
					requestPicture(greq, maxSize, null);
				}
			}
		});
	}
}
