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

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class MultimediaHandlerTest {

    private static final byte[] JPEG = jpeg();
    private final Application application = RuntimeEnvironment.getApplication();
    private AppDriver app;

    private static byte[] jpeg() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "jpg", out);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        return out.toByteArray();
    }

    /** The page's sendData to DEMultimediaServiceHandler. */
    private void send(String key, String command, String options) {
        app.command("ExternalControllerService", "{\"serviceName\":\"ExternalControllerService\",\"requestKey\":\"" + key
                + "\",\"serviceOperation\":\"sendData\",\"requestData\":{\"controllerKey\":\"DEMultimediaServiceHandler\","
                + "\"data\":{\"command\":\"" + command + "\",\"options\":" + options + "}}}");
    }

    private JSONObject reply(String key) throws Exception {
        String call = app.await("DEBaseService.serviceResponse({\"serviceName\":\"ExternalControllerService\",\"serviceOperation\":\"sendData\",\"requestKey\":\"" + key + "\"");
        return new JSONObject(call.substring("DEBaseService.serviceResponse(".length(), call.length() - 1));
    }

    /** The activity the request starts; the handler runs on a worker thread (the launcher's start lies beneath, -1). */
    private ShadowActivity.IntentForResult started() {
        AppDriver.waitFor(() -> {
            ShadowActivity.IntentForResult top = shadowOf(app.activity()).peekNextStartedActivityForResult();
            return top != null && top.requestCode != -1;
        });
        return shadowOf(app.activity()).getNextStartedActivityForResult();
    }

    @Test
    public void imagesComeFromCameraAndGalleryAndGoToTheCameraRoll() throws Exception {
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        app = new AppDriver().start();
        String base64 = Base64.encodeToString(JPEG, Base64.NO_WRAP);

        send("m1", "newImageFromCamera", "{\"resolution\":640,\"imageTag\":\"cam\"}");
        ShadowActivity.IntentForResult camera = started();
        assertEquals(CameraActivity.class.getName(), camera.intent.getComponent().getClassName());
        assertEquals(640, camera.intent.getIntExtra("pictureSize", 0));
        shadowOf(app.activity()).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("picture", JPEG));
        JSONObject data = reply("m1").getJSONObject("responseData").getJSONObject("dataResult");
        assertEquals("cam", data.getString("imageTag"));
        assertEquals(base64, data.getString("imageData"));

        send("m2", "newImageFromGallery", "{\"resolution\":80,\"imageTag\":\"gal\"}");
        ShadowActivity.IntentForResult chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/3");
        shadowOf(application.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(JPEG));
        shadowOf(app.activity()).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        data = reply("m2").getJSONObject("responseData").getJSONObject("dataResult");
        assertEquals("gal", data.getString("imageTag"));
        assertEquals(80, ImageIO.read(new ByteArrayInputStream(Base64.decode(data.getString("imageData"), Base64.DEFAULT))).getWidth());

        // Saved to the public Pictures folder and handed to the media scanner; the page gets no answer.
        send("m3", "saveToCameraRoll", "{\"imageData\":\"" + base64 + "\"}");
        AppDriver.waitFor(() -> !shadowOf(application).getBroadcastIntents().isEmpty());
        Intent scan = shadowOf(application).getBroadcastIntents().get(0);
        assertEquals("android.intent.action.MEDIA_SCANNER_SCAN_FILE", scan.getAction());
        File[] saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName(), saved[0].getName().startsWith("photo") && saved[0].getName().endsWith(".jpg"));
        assertArrayEquals(JPEG, Files.readAllBytes(saved[0].toPath()));
        assertEquals("content://ae.almasraf.mobileapp.fileprovider/root" + saved[0].getCanonicalPath(), scan.getDataString());
    }

    @Test
    public void deniedCameraAndCancelledPictureAnswerWithErrors() throws Exception {
        shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        app = new AppDriver().start();
        Activity main = app.activity();

        send("e1", "newImageFromGallery", "{\"imageTag\":\"gal\"}");
        started(); // the permission dialog
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        JSONObject error = reply("e1");
        assertEquals("STATUS_ERROR", error.getString("status"));
        assertEquals("PERMISSION_REJECTED", error.getJSONObject("responseData").getJSONObject("error").getString("errorCode"));

        shadowOf(application).grantPermissions(Manifest.permission.CAMERA);
        send("e2", "newImageFromCamera", "{\"imageTag\":\"cam\"}");
        Intent camera = started().intent;
        assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
        shadowOf(main).receiveResult(camera, Activity.RESULT_CANCELED, null);
        error = reply("e2");
        assertEquals("GENERIC_ERROR", error.getJSONObject("responseData").getJSONObject("error").getString("errorCode"));
    }
}
