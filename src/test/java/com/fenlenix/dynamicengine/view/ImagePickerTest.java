/*
 * Robolectric tests of the "gallery" bridge command. pick() grants read access to storage, starts
 * the app, sends gallery with "800" and the key "img1", and returns the chooser activity that the
 * command started for a result. Each test hands that chooser a result holding a picked URI. It
 * then checks either the image size sent to the page or the toast that is shown.
 */
package com.fenlenix.dynamicengine.view;

import static com.fenlenix.dynamicengine.camera.CameraPluginTest.sentImage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.fenlenix.testing.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ImagePickerTest {

    private AppDriver app;

    private ShadowActivity.IntentForResult pick() {
        // Storage read is granted before the app starts, so the next activity started for a result
        // is taken to be the chooser.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        app = new AppDriver().start();
        app.command("gallery", "800", "img1");
        return shadowOf(app.activity()).getNextStartedActivityForResult();
    }

    @Test
    public void galleryCommandSendsThePickedImageScaled() throws Exception {
        ShadowActivity.IntentForResult chooser = pick();
        // The started intent is a chooser, and the actual GET_CONTENT request travels inside it as
        // EXTRA_INTENT.
        Intent asked = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, asked.getAction());
        assertEquals("image/*", asked.getType());

        Uri picked = Uri.parse("content://media/external/images/media/7");
        // The content resolver serves a real 400x300 JPEG for the picked URI, so the app can
        // decode it.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(AppDriver.jpeg(400, 300)));
        shadowOf(app.activity()).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        // Idling runs the queued main-looper work that sends the image to the page.
        AppDriver.idle();

        // The 400x300 picture is scaled up by 2, taking its 400 side to the 800 asked, which gives
        // 800x600.
        assertEquals("800x600", sentImage(app, "img1"));
    }

    @Test
    public void unreadableOrInvalidPicksGiveTheirToastAndNoImage() throws Exception {
        // Without this, ShadowBitmapFactory decodes any bytes into a bitmap, and the invalid-image
        // case could not occur.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        ShadowActivity.IntentForResult chooser = pick();
        File gone = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gone.jpg");
        // This file is never written, so opening the picked URI fails.
        shadowOf(app.activity()).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(gone)));
        assertEquals("The selected file is not available", ShadowToast.getTextOfLatestToast());

        // The second pick reuses the running app and takes the next chooser it starts.
        app.command("gallery", "800", "img1");
        chooser = shadowOf(app.activity()).getNextStartedActivityForResult();
        File text = new File(RuntimeEnvironment.getApplication().getCacheDir(), "notes.jpg");
        Files.write(text.toPath(), "not a picture".getBytes("UTF-8"));
        shadowOf(app.activity()).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(text)));
        assertEquals("The selected image is not valid", ShadowToast.getTextOfLatestToast());
        AppDriver.idle();
        // Neither failed pick may send an image.
        assertNull(app.last("Communicator.sendImage"));
    }
}
