/*
 * Drives the multimedia controller through the page bridge under Robolectric. Each step sends a
 * sendData command, catches the activity the handler starts for a result, and hands a result back
 * through the shadow activity. The page's answer is then read by its key. The first test covers
 * camera capture, a gallery pick scaled to a requested resolution, and saving to the public
 * Pictures folder; the second covers a denied permission and a cancelled capture. Each test must
 * set `app` before calling `send` or `started`.
 */
package com.fenlenix.dynamicengine.handlers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;

import com.fenlenix.dynamicengine.camera.CameraActivity;
import com.fenlenix.testing.AppDriver;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class MultimediaHandlerTest {

    /**
     * One sample JPEG shared by both tests: returned as the camera result, served as the gallery
     * content and written to the camera roll.
     */
    private static final byte[] JPEG = AppDriver.jpeg(200, 100);
    private final Application application = RuntimeEnvironment.getApplication();
    private AppDriver app;

    /** The page's sendData to DEMultimediaServiceHandler. */
    private void send(String key, String command, String options) {
        // The options text is pasted in raw, so callers must pass a valid JSON object; the command
        // is not escaped either.
        app.controller(key, "sendData", "DEMultimediaServiceHandler", "{\"command\":\"" + command + "\",\"options\":" + options + "}");
    }

    /** The activity the request starts; the handler runs on a worker thread (the launcher's start lies beneath, -1). */
    private ShadowActivity.IntentForResult started() {
        // The first started-for-result activity whose request code is not -1 is the handler's,
        // because the launcher's own start carries -1.
        return app.startedForResult(s -> s.requestCode != -1);
    }

    @Test
    public void imagesComeFromCameraAndGalleryAndGoToTheCameraRoll() throws Exception {
        // The permission and the camera feature are set before the app starts, so the handler sees
        // a device that has a camera and may use it.
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        app = new AppDriver().start();
        String base64 = Base64.encodeToString(JPEG, Base64.NO_WRAP);

        send("m1", "newImageFromCamera", "{\"resolution\":640,\"imageTag\":\"cam\"}");
        ShadowActivity.IntentForResult camera = started();
        assertEquals(CameraActivity.class.getName(), camera.intent.getComponent().getClassName());
        assertEquals(640, camera.intent.getIntExtra("pictureSize", 0));
        // The camera result carries raw bytes under "picture"; the expected imageData is those
        // same bytes in NO_WRAP Base64, so at resolution 640 the image comes back unchanged.
        shadowOf(app.activity()).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("picture", JPEG));
        JSONObject data = app.response("m1").getJSONObject("responseData").getJSONObject("dataResult");
        assertEquals("cam", data.getString("imageTag"));
        assertEquals(base64, data.getString("imageData"));

        send("m2", "newImageFromGallery", "{\"resolution\":80,\"imageTag\":\"gal\"}");
        ShadowActivity.IntentForResult chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/3");
        // The shadow resolver serves the JPEG for the picked content Uri, which lets the handler
        // open the returned data Uri.
        shadowOf(application.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(JPEG));
        shadowOf(app.activity()).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        data = app.response("m2").getJSONObject("responseData").getJSONObject("dataResult");
        assertEquals("gal", data.getString("imageTag"));
        // Resolution 80 yields an image decoded at width 80, so the handler scales the gallery
        // picture rather than passing it through.
        assertEquals(80, ImageIO.read(new ByteArrayInputStream(Base64.decode(data.getString("imageData"), Base64.DEFAULT))).getWidth());

        // Saved to the public Pictures folder and handed to the media scanner; the page gets no answer.
        send("m3", "saveToCameraRoll", "{\"imageData\":\"" + base64 + "\"}");
        // The save runs off the main thread and answers nothing, so the test polls until the
        // media-scanner broadcast appears.
        AppDriver.waitFor(() -> !shadowOf(application).getBroadcastIntents().isEmpty());
        Intent scan = shadowOf(application).getBroadcastIntents().get(0);
        assertEquals("android.intent.action.MEDIA_SCANNER_SCAN_FILE", scan.getAction());
        File[] saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName(), saved[0].getName().startsWith("photo") && saved[0].getName().endsWith(".jpg"));
        assertArrayEquals(JPEG, Files.readAllBytes(saved[0].toPath()));
        assertEquals(Uri.fromFile(saved[0]), scan.getData());
    }

    @Test
    public void deniedCameraAndCancelledPictureAnswerWithErrors() throws Exception {
        shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        app = new AppDriver().start();
        Activity main = app.activity();

        send("e1", "newImageFromGallery", "{\"imageTag\":\"gal\"}");
        // Every permission the gallery request asks for is denied, and the handler answers with
        // STATUS_ERROR and PERMISSION_REJECTED.
        app.answerPermissions(PackageManager.PERMISSION_DENIED);
        JSONObject error = app.response("e1");
        assertEquals("STATUS_ERROR", error.getString("status"));
        assertEquals("PERMISSION_REJECTED", error.getJSONObject("responseData").getJSONObject("error").getString("errorCode"));

        // The camera permission is granted only now, so the second request gets as far as starting
        // CameraActivity.
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA);
        send("e2", "newImageFromCamera", "{\"imageTag\":\"cam\"}");
        Intent camera = started().intent;
        assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
        // A cancelled result with no data Intent gives GENERIC_ERROR, not a permission error.
        shadowOf(main).receiveResult(camera, Activity.RESULT_CANCELED, null);
        error = app.response("e2");
        assertEquals("GENERIC_ERROR", error.getJSONObject("responseData").getJSONObject("error").getString("errorCode"));
    }
}
