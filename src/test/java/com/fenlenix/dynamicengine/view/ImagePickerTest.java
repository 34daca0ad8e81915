package com.fenlenix.dynamicengine.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import com.fenlenix.testing.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ImagePickerTest {

    private AppDriver app;

    private ShadowActivity.IntentForResult pick() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        app = new AppDriver().start();
        app.command("gallery", "800", "img1");
        return shadowOf(app.activity()).getNextStartedActivityForResult();
    }

    @Test
    public void galleryCommandSendsThePickedImageScaled() throws Exception {
        ShadowActivity.IntentForResult chooser = pick();
        Intent asked = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, asked.getAction());
        assertEquals("image/*", asked.getType());

        Uri picked = Uri.parse("content://media/external/images/media/7");
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(jpeg.toByteArray()));
        shadowOf(app.activity()).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        AppDriver.idle();

        String call = app.last("Communicator.sendImage(");
        assertTrue(call, call.startsWith("Communicator.sendImage(img1, "));
        byte[] sent = Base64.decode(call.substring("Communicator.sendImage(img1, ".length(), call.length() - 1), Base64.DEFAULT);
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(sent));
        assertEquals(800, image.getWidth());
        assertEquals(600, image.getHeight());
    }

    @Test
    public void unreadableOrInvalidPicksGiveTheirToastAndNoImage() throws Exception {
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        ShadowActivity.IntentForResult chooser = pick();
        File gone = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gone.jpg");
        shadowOf(app.activity()).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(gone)));
        assertEquals("The selected file is not available", ShadowToast.getTextOfLatestToast());

        app.command("gallery", "800", "img1");
        chooser = shadowOf(app.activity()).getNextStartedActivityForResult();
        File text = new File(RuntimeEnvironment.getApplication().getCacheDir(), "notes.jpg");
        Files.write(text.toPath(), "not a picture".getBytes("UTF-8"));
        shadowOf(app.activity()).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(text)));
        assertEquals("The selected image is not valid", ShadowToast.getTextOfLatestToast());
        AppDriver.idle();
        assertNull(app.last("Communicator.sendImage"));
    }
}
