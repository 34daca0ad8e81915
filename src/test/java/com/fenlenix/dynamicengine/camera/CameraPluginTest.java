/*
 * Tests the camera command: the plugin starts CameraActivity for a result, the activity opens a
 * camera in the background and shows its preview, and a shutter tap takes a picture whose scaled
 * JPEG reaches the page through Communicator.sendImage. The Sensor shadow replaces Robolectric's
 * camera so that a picture can only be taken from a running preview and always comes out 400x300.
 * cameraDevice sets what the device reports, open runs the activity until it has a preview or
 * gives up, and sentImage decodes the picture the page got back into its size.
 */
package com.fenlenix.dynamicengine.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.util.Base64;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import com.fenlenix.dynamicengine.R;
import com.fenlenix.testing.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Sensor is installed for every test in the class, so any Camera opened here takes its picture
 * through it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraPluginTest.Sensor.class)
public class CameraPluginTest {

    /** The camera's sensor: where ShadowCamera hands over empty data, it takes a 400x300 JPEG; as a device, only from a running preview, which it stops. */
    @Implements(Camera.class)
    public static class Sensor extends ShadowCamera {
        /**
         * The Camera this shadow stands behind, passed to the callback as the device that took the
         * picture.
         */
        @RealObject private Camera device;

        @Implementation
        @Override
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // A second takePicture after the first stopped the preview throws, so a duplicate
            // shutter tap would show up as a failure.
            if (!isPreviewing()) {
                throw new RuntimeException("takePicture failed");
            }
            // Stopped before the callback, as a device does after a capture.
            stopPreview();
            jpeg.onPictureTaken(AppDriver.jpeg(400, 300), device);
        }
    }

    private static void cameraDevice(boolean withCamera) {
        // The camera feature is reported even with no camera, so the plugin goes as far as trying
        // to open one.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        if (withCamera) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
            // Sensor orientation 90, which the preview must use as its display orientation and the
            // picture must be turned by.
            info.orientation = 90;
            ShadowCamera.addCameraInfo(0, info);
        }
    }

    /** The size of the last picture the page got, which must carry the tag, as "WIDTHxHEIGHT". */
    public static String sentImage(AppDriver app, String tag) throws IOException {
        String call = app.last("Communicator.sendImage(");
        // The call is expected as Communicator.sendImage(tag, base64), and its tag must match the
        // one the command gave.
        assertTrue(call, call.startsWith("Communicator.sendImage(" + tag + ", "));
        // The base64 text runs from after the tag and comma to just before the closing
        // parenthesis.
        byte[] jpeg = Base64.decode(call.substring(("Communicator.sendImage(" + tag + ", ").length(), call.length() - 1), Base64.DEFAULT);
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(jpeg));
        return image.getWidth() + "x" + image.getHeight();
    }

    /** Runs CameraActivity from the intent the plugin started, until its camera is open. */
    private static CameraActivity open(Intent intent) {
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, intent).setup().get();
        // The camera opens in the background, so this waits until a preview view is added or the
        // activity has given up and is finishing.
        AppDriver.waitFor(() -> camera.isFinishing() || ((FrameLayout) camera.findViewById(R.id.camera_preview)).getChildCount() > 0);
        return camera;
    }

    @Test
    public void cameraCommandTakesAScaledPictureAndSendsItToThePage() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        cameraDevice(true);
        AppDriver app = new AppDriver().start();

        // The arguments are the size for the longest side and the tag the page gets back.
        app.command("camera", "100", "pic1");
        ShadowActivity.IntentForResult started = shadowOf(app.activity()).getNextStartedActivityForResult();
        assertEquals(CameraActivity.class.getName(), started.intent.getComponent().getClassName());
        CameraActivity camera = open(started.intent);

        // Preview: the camera's picture is shown in camera_preview once the surface exists.
        SurfaceView preview = (SurfaceView) ((FrameLayout) camera.findViewById(R.id.camera_preview)).getChildAt(0);
        ((ShadowSurfaceView) shadowOf(preview)).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGBA_8888, 480, 640);
        // Read from the activity's camera field because the test needs the Camera itself to check
        // its shadow.
        Camera device = ReflectionHelpers.getField(camera, "camera");
        assertTrue(shadowOf(device).isPreviewing());
        assertEquals(90, shadowOf(device).getDisplayOrientation());

        View shutter = camera.findViewById(R.id.camera_activity_shutter);
        // The tap takes the picture and the activity finishes with its result.
        shutter.performClick();
        shutter.performClick(); // a quick second tap takes no second picture
        assertTrue(camera.isFinishing());
        // The camera's result is handed to the main activity, which then sends the picture to the
        // page.
        shadowOf(app.activity()).receiveResult(started.intent, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        // Worked through: the 400x300 picture turned 90 degrees is 300x400, and scaling its longer
        // side from 400 to 100 makes the other side 300*100/400 = 75.
        AppDriver.idle();

        // Turned by the sensor's 90 degrees and scaled so that the longest side is the size asked for.
        assertEquals("75x100", sentImage(app, "pic1"));
    }

    @Test
    public void aCameraOpenedAfterLeavingIsLetGoAndEachResumeShowsOnePreview() {
        cameraDevice(true);
        // Collects each camera-opening task instead of running it, so the test decides when an
        // open completes relative to pause and resume.
        List<Runnable> opens = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(opens::add);
        // Set up and at once paused, so the first open is still waiting.
        ActivityController<CameraActivity> screen = Robolectric.buildActivity(CameraActivity.class).setup().pause();
        FrameLayout previews = screen.get().findViewById(R.id.camera_preview);
        opens.remove(0).run(); // the camera opens after the user left
        AppDriver.idle();
        // A camera opened while paused adds no preview.
        assertEquals(0, previews.getChildCount());

        // Each resume queues another open.
        screen.resume();
        opens.remove(0).run();
        AppDriver.idle();
        screen.pause().resume(); // the screen is turned off and on
        opens.remove(0).run();
        AppDriver.idle();
        // After two resumes and their opens, the frame holds only one preview.
        assertEquals(1, previews.getChildCount());
    }

    @Test
    public void deniedPermissionAndMissingCameraSendNoPicture() {
        // No camera info is added, so opening fails even though the feature is reported.
        cameraDevice(false);
        AppDriver app = new AppDriver().start();
        Activity main = app.activity();

        // The page asks, the user denies the camera: the page is told.
        app.command("camera", "100", "pic1");
        // The value -1 in the answer is PackageManager.PERMISSION_DENIED.
        app.answerPermissions(PackageManager.PERMISSION_DENIED);
        assertEquals("Communicator.onPermissionDenied({\"permissions\":[{\"permission\":\"android.permission.CAMERA\",\"value\":-1}]})",
                app.last("Communicator.onPermissionDenied"));

        // Granted, but the device's cameras cannot be opened: the camera screen gives up.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        app.command("camera", "100", "pic1");
        // Now the command starts CameraActivity instead of asking for permission.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        CameraActivity camera = open(started.intent);
        assertEquals("No camera available", ShadowToast.getTextOfLatestToast());
        // Giving up cancels the result, so the page gets no picture.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(camera).getResultCode());
        shadowOf(main).receiveResult(started.intent, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        AppDriver.idle();
        assertNull(app.last("Communicator.sendImage"));
    }
}
