/*
 * Covers successful downloads: a single file downloaded with progress and then opened in a viewer
 * found by its MIME type, and two downloads that overlap in time. The test server serves files
 * from a temporary folder, and external storage is marked mounted. Results are read from the
 * DEFileDownloadService calls the app makes into the page. Each downloaded file is compared byte
 * for byte with the file that was served.
 */
package com.fenlenix.dynamicengine.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;

import com.fenlenix.testing.AppDriver;
import com.fenlenix.testing.RunningApp;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class FileDownloadHandlerTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    @Rule
    public final RunningApp running = new RunningApp();

    @Test
    public void fileIsDownloadedWithProgressAndOpenedInAViewer() throws Exception {
        // A fixed seed makes the 20000 random bytes the same on every run, and random content
        // catches any misplaced byte.
        byte[] pdf = new byte[20000];
        new Random(1).nextBytes(pdf);
        Files.write(temp.getRoot().toPath().resolve("statement.pdf"), pdf);
        running.server.setFileFolder(temp.getRoot());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppDriver app = running.start();

        app.command("downloadAndOpenFile", "{\"fileUrl\":\"" + running.server.fileUrl("statement.pdf") + "\",\"downloadTag\":\"t1\"}");
        app.await("DEFileDownloadService._downloadCompleted(");
        JSONObject done = app.lastArg("DEFileDownloadService._downloadCompleted");
        assertEquals("SUCCESS", done.getString("downloadStatus"));
        assertEquals("t1", done.getString("downloadTag"));
        JSONObject details = done.getJSONObject("downloadDetails");
        assertEquals("application/pdf", details.getString("contentType"));
        File file = new File(details.getString("filePath"));
        // The saved file's name starts with download and ends in .pdf.
        assertTrue(file.getName(), file.getName().startsWith("download") && file.getName().endsWith(".pdf"));
        assertArrayEquals(pdf, Files.readAllBytes(file.toPath()));
        // The last progress call reports the full size, 20000 of 20000 bytes.
        assertEquals("{\"downloadTag\":\"t1\",\"bytesDownloaded\":20000,\"bytesToDownload\":20000}",
                app.lastArg("DEFileDownloadService._downloadProgress").toString());

        // Registers a viewer activity for ACTION_VIEW with application/pdf so the open command
        // finds a handler; without one it answers CANNOT_OPEN_FILE, as FileDownloadFailuresTest
        // shows.
        ComponentName viewer = new ComponentName("com.example.viewer", "com.example.viewer.PdfActivity");
        shadowOf(app.activity().getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter pdfs = new IntentFilter(Intent.ACTION_VIEW);
        pdfs.addDataType("application/pdf");
        shadowOf(app.activity().getPackageManager()).addIntentFilterForActivity(viewer, pdfs);
        // The completion argument is passed back unchanged, because it holds the tag and the
        // downloadDetails that the open command reads.
        app.command("openDownloadedFile", done.toString());

        // On success the open callback echoes the same object.
        assertEquals(done.toString(), app.lastArg("DEFileDownloadService._openFileCompleted").toString());
        Intent view = shadowOf(app.activity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // The file is shared through a content URI from the app's file provider, with the absolute
        // path appended after root, and the viewer is granted read permission.
        assertEquals("content://ae.almasraf.mobileapp.fileprovider/root" + file.getPath(), view.getData().toString());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void aSecondDownloadStartedBeforeTheFirstEndsLeavesEachItsOwnFileAndTag() throws Exception {
        Files.write(temp.getRoot().toPath().resolve("a.pdf"), new byte[] {1, 2});
        Files.write(temp.getRoot().toPath().resolve("b.txt"), new byte[] {3});
        running.server.setFileFolder(temp.getRoot());
        // A 300 ms delay per chunk keeps the first download running when the second starts.
        running.server.setFileChunkDelay(300);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppDriver app = running.start();

        for (String name : new String[] {"a.pdf", "b.txt"}) {
            app.command("downloadAndOpenFile", "{\"fileUrl\":\"" + running.server.fileUrl(name) + "\",\"downloadTag\":\"" + name + "\"}");
        }
        // Waits for both completions, which may come in either order.
        AppDriver.waitFor(() -> app.calls("DEFileDownloadService._downloadCompleted(").size() == 2);
        Set<String> tags = new HashSet<>();
        for (String call : app.calls("DEFileDownloadService._downloadCompleted(")) {
            // Cuts the JSON argument out of the recorded call text, from the first brace up to,
            // but not including, the closing parenthesis.
            JSONObject done = new JSONObject(call.substring(call.indexOf('{'), call.length() - 1));
            tags.add(done.getString("downloadTag"));
            assertEquals(call, "SUCCESS", done.getString("downloadStatus"));
            // The tags are the served file names, so each result's file can be compared with its
            // own source.
            assertArrayEquals(call, Files.readAllBytes(temp.getRoot().toPath().resolve(done.getString("downloadTag"))),
                    Files.readAllBytes(new File(done.getJSONObject("downloadDetails").getString("filePath")).toPath()));
        }
        assertEquals(new HashSet<>(Arrays.asList("a.pdf", "b.txt")), tags);
    }
}
