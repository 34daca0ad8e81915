package com.fenlenix.almasraf.controllers.image;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ae.almasraf.mobileapp.R;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.Base64;
import android.widget.ImageView;

import com.fenlenix.almasraf.RunningApp;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class Base64ImageActionTest {

    @Rule
    public final RunningApp running = new RunningApp();

    @Test
    public void pageShowsABase64ImageFullScreenUntilItIsClosed() throws Exception {
        running.start();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);

        String key = running.send("presentController", "ImageController",
                new JSONObject().put("base64Image", Base64.encodeToString(png.toByteArray(), Base64.DEFAULT)));
        Intent show = running.startedForResult(intent -> intent.getComponent() != null
                && ImageActivity.class.getName().equals(intent.getComponent().getClassName()));
        File file = new File(show.getStringExtra(ImageActivity.EXTRA_IMAGE_FILE));
        assertArrayEquals(png.toByteArray(), Files.readAllBytes(file.toPath()));

        ImageActivity image = Robolectric.buildActivity(ImageActivity.class, show).setup().get();
        Drawable shown = ((ImageView) image.findViewById(R.id.photo_view)).getDrawable();
        assertEquals("30x20", shown.getIntrinsicWidth() + "x" + shown.getIntrinsicHeight());
        image.findViewById(R.id.close_button).performClick();
        assertTrue(image.isFinishing());

        shadowOf(running.app.activity()).receiveResult(show, shadowOf(image).getResultCode(), null);
        assertEquals("{\"controllerResult\":{}}", running.response(key).getJSONObject("responseData").toString());
    }

    @Test
    public void badBase64IsAnErrorAndAMissingImageFileClosesTheViewer() throws Exception {
        running.start();

        JSONObject bad = running.call("presentController", "ImageController", new JSONObject("{\"base64Image\":\"A\"}"));
        assertEquals("CONTROLLER_NOT_INITIALIZED", bad.getJSONObject("responseData").getJSONObject("error").getString("errorCode"));

        Intent noFile = new Intent(running.app.activity(), ImageActivity.class);
        assertTrue(Robolectric.buildActivity(ImageActivity.class, noFile).create().get().isFinishing());
        noFile.putExtra(ImageActivity.EXTRA_IMAGE_FILE, new File(running.app.activity().getCacheDir(), "gone.data").getPath());
        assertTrue(Robolectric.buildActivity(ImageActivity.class, noFile).create().get().isFinishing());
    }
}
