/*
 * Drives the ImageController from the page through to the image viewer and back on Robolectric.
 * The page presents the controller with base64 data, and the test checks that the decoded bytes
 * were written to the file named in the intent that starts ImageActivity. The test then builds
 * that activity from the captured intent and closes it, which sends an empty controller result
 * back to the page. A second test covers a malformed base64 string, which the bridge answers with
 * an error code. It also covers the viewer finishing when its file extra is absent or names no
 * file.
 */
package com.fenlenix.almasraf.controllers.image;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ae.almasraf.mobileapp.R;

import android.content.Intent;
import android.graphics.ImageDecoder;
import android.graphics.drawable.Drawable;
import android.util.Base64;
import android.widget.ImageView;

import com.fenlenix.testing.AppDriver;
import com.fenlenix.testing.RunningApp;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageDecoder;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Base64ImageActionTest.FileImageDecoder.class)
public class Base64ImageActionTest {

    /**
     * Robolectric's legacy graphics shadow lacks SDK 35's file-descriptor decoder (ImageView.setImageURI
     * of a file would get a null decoder): decode the bytes read from the descriptor instead.
     */
    @Implements(value = ImageDecoder.class, isInAndroidSdk = false)
    public static class FileImageDecoder extends ShadowImageDecoder {
        /**
         * Replaces the descriptor-based native decoder: the viewer's image file is decoded by
         * reading its bytes and passing them to the byte-array decoder.
         */
        @Implementation
        protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation,
                ImageDecoder.Source source) throws IOException {
            // Reads from the descriptor's current position to its end, ignoring the length
            // argument, then decodes the whole array from offset 0.
            byte[] data = IOUtils.toByteArray(new FileInputStream(fd));
            return nCreate(data, 0, data.length, preferAnimation, source);
        }
    }

    /**
     * Base64 fixture for the first test, which expects the decoded drawable to report an intrinsic
     * size of 3 by 2.
     */
    private static final String PNG_3X2 =
            "iVBORw0KGgoAAAANSUhEUgAAAAMAAAACCAIAAAASFvFNAAAAEElEQVR4nGP4z8AAQQxwFgBB0gX7h/C5SAAAAABJRU5ErkJggg==";

    /**
     * A new rule per test, so each test starts its own app through running.start().
     */
    @Rule
    public final RunningApp running = new RunningApp();

    @Test
    public void pageShowsABase64ImageFullScreenUntilItIsClosed() throws Exception {
        AppDriver app = running.start();
        // The returned key names the pending bridge request; its response is read only after the
        // viewer's activity result has been handed back.
        String key = app.controller(null, "presentController", "ImageController", "{\"base64Image\":\"" + PNG_3X2 + "\"}");
        // Picks the startForResult intent whose explicit component is ImageActivity; the null
        // check skips intents with no component.
        Intent show = app.startedForResult(s -> s.intent.getComponent() != null
                && ImageActivity.class.getName().equals(s.intent.getComponent().getClassName())).intent;
        File file = new File(show.getStringExtra(ImageActivity.EXTRA_IMAGE_FILE));
        // The viewer gets a file path, not the image; the file must hold exactly the
        // base64-decoded bytes.
        assertArrayEquals(Base64.decode(PNG_3X2, Base64.DEFAULT), Files.readAllBytes(file.toPath()));

        // setup() runs create through resume, so photo_view already holds the drawable decoded
        // from the file through the shadowed decoder.
        ImageActivity image = Robolectric.buildActivity(ImageActivity.class, show).setup().get();
        Drawable shown = ((ImageView) image.findViewById(R.id.photo_view)).getDrawable();
        assertEquals("3x2", shown.getIntrinsicWidth() + "x" + shown.getIntrinsicHeight());
        image.findViewById(R.id.close_button).performClick();
        assertTrue(image.isFinishing());

        // Robolectric does not deliver the viewer's result to its caller by itself, so the test
        // hands it to the launching activity with the code the close button set. Only then does
        // the controller answer the page, with an empty controllerResult.
        shadowOf(app.activity()).receiveResult(show, shadowOf(image).getResultCode(), null);
        assertEquals("{\"controllerResult\":{}}", app.response(key).getJSONObject("responseData").toString());
    }

    @Test
    public void badBase64IsAnErrorAndAMissingImageFileClosesTheViewer() throws Exception {
        AppDriver app = running.start();

        // A lone "A" is not valid base64, so no viewer starts and the response carries
        // CONTROLLER_NOT_INITIALIZED.
        JSONObject bad = app.response(app.controller(null, "presentController", "ImageController", "{\"base64Image\":\"A\"}"));
        assertEquals("CONTROLLER_NOT_INITIALIZED", bad.getJSONObject("responseData").getJSONObject("error").getString("errorCode"));

        Intent noFile = new Intent(app.activity(), ImageActivity.class);
        // create() alone suffices: the viewer finishes during onCreate when the intent has no file
        // extra at all.
        assertTrue(Robolectric.buildActivity(ImageActivity.class, noFile).create().get().isFinishing());
        // The same intent now names a cache file that was never written, and the viewer again
        // finishes at once.
        noFile.putExtra(ImageActivity.EXTRA_IMAGE_FILE, new File(app.activity().getCacheDir(), "gone.data").getPath());
        assertTrue(Robolectric.buildActivity(ImageActivity.class, noFile).create().get().isFinishing());
    }
}
