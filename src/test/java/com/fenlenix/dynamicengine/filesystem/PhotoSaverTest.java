/*
 * Checks that saveToCameraRoll decodes a Base64 JPEG, writes it to the public Pictures folder
 * under a name made of photo, digits and .jpg, and broadcasts a media scanner intent for the file.
 * An invalid Base64 string sent first must write nothing and announce nothing.
 */
package com.fenlenix.dynamicengine.filesystem;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.util.Base64;

import com.fenlenix.testing.AppDriver;
import com.fenlenix.testing.RunningApp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class PhotoSaverTest {
    @Rule
    public final RunningApp running = new RunningApp();

    @Test
    public void base64JpegIsSavedToPicturesAndAnnouncedToTheMediaScanner() throws Exception {
        byte[] jpeg = new byte[30000];
        new Random(2).nextBytes(jpeg);
        // The first two bytes are set to the JPEG start marker, so the data begins like a JPEG.
        jpeg[0] = (byte) 0xFF;
        jpeg[1] = (byte) 0xD8;
        AppDriver app = running.start();

        // The invalid save goes first, so the single broadcast checked below can only come from
        // the valid save.
        app.command("saveToCameraRoll", "=not base64");
        app.command("saveToCameraRoll", Base64.encodeToString(jpeg, Base64.NO_WRAP));
        // The saves run one after the other: when the second is announced, the first is done.
        AppDriver.waitFor(() -> !shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().isEmpty());

        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals(1, sent.size());
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, sent.get(0).getAction());
        assertEquals("file", sent.get(0).getData().getScheme());
        // The photo's path is read back from the file URI in the broadcast.
        File photo = new File(sent.get(0).getData().getPath());
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        assertEquals(pictures, photo.getParentFile());
        assertTrue(photo.getName(), photo.getName().matches("photo\\d+\\.jpg"));
        assertArrayEquals(jpeg, Files.readAllBytes(photo.toPath()));
    }
}
