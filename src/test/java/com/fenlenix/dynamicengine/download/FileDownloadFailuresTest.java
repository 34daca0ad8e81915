/*
 * Checks the failure answers of the file download service: a cancel during the transfer, HTTP 404,
 * a URL that cannot become a request, an unreachable host, unmounted external storage, and a file
 * that no installed app can open. Downloads are started with bridge commands, and their outcome is
 * read from the DEFileDownloadService._downloadCompleted calls the app makes. The download folder
 * is checked to stay empty after the failures.
 */
package com.fenlenix.dynamicengine.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;

import com.fenlenix.testing.AppDriver;
import com.fenlenix.testing.RunningApp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FileDownloadFailuresTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    @Rule
    public final RunningApp running = new RunningApp();
    private AppDriver app;

    /**
     * Starts a download and waits until the last completion call carries this tag, since the
     * completion of the previous download may still be the last one; returns that call's argument
     * as JSON text.
     */
    private String download(String tag, String url) {
        app.command("downloadAndOpenFile", "{\"fileUrl\":\"" + url + "\",\"downloadTag\":\"" + tag + "\"}");
        AppDriver.waitFor(() -> app.last("DEFileDownloadService._downloadCompleted({\"downloadStatus\":") != null
                && app.lastArg("DEFileDownloadService._downloadCompleted").optString("downloadTag").equals(tag));
        return app.lastArg("DEFileDownloadService._downloadCompleted").toString();
    }

    /**
     * Expected completion argument for a failed download; its key order matches the JSON the
     * service produces, so whole strings can be compared.
     */
    private static String error(String tag, String code, String message) {
        return "{\"downloadStatus\":\"ERROR\",\"downloadTag\":\"" + tag + "\",\"error\":{\"errorCode\":\"" + code + "\",\"errorMessage\":\"" + message + "\"}}";
    }

    @Test
    public void cancelledFailedAndUnopenableDownloadsAreReported() throws Exception {
        // 200000 bytes served with a 200 ms delay per chunk keep the transfer running long enough
        // to cancel it after the first progress call.
        Files.write(temp.getRoot().toPath().resolve("big.pdf"), new byte[200000]);
        running.server.setFileFolder(temp.getRoot());
        running.server.setFileChunkDelay(200);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app = running.start();
        // Downloads are written to a folder named after the process inside the external cache dir.
        File downloads = new File(app.activity().getExternalCacheDir(), app.activity().getApplicationInfo().processName);

        app.command("downloadAndOpenFile", "{\"fileUrl\":\"" + running.server.fileUrl("big.pdf") + "\",\"downloadTag\":\"c\"}");
        app.await("DEFileDownloadService._downloadProgress(");
        // Cancelling only after a progress call makes sure the transfer had already begun.
        app.command("cancelFileDownload", "{\"downloadTag\":\"c\"}");
        app.await("DEFileDownloadService._downloadCompleted(");
        assertEquals("{\"downloadStatus\":\"CANCELLED\",\"downloadTag\":\"c\"}", app.lastArg("DEFileDownloadService._downloadCompleted").toString());
        // The cancelled download leaves no partial file behind.
        assertEquals(0, downloads.list().length);

        assertEquals(error("n", "RESULT_CODE_NOT_VALID", "Received status code: 404. This status code is not supported."),
                download("n", running.server.fileUrl("missing.pdf")));
        // A URL with no scheme cannot be turned into a connection request.
        assertEquals(error("u", "URL_NOT_VALID", "Cannot proceed with the download operation: a connection request cannot be built with the url data."),
                download("u", "statement.pdf"));
        // Nothing listens on loopback port 1, so the connection fails with a network error.
        assertEquals(error("e", "NETWORK_ERROR", "An error occurred during the download operation."),
                download("e", "http://127.0.0.1:1/statement.pdf"));
        assertEquals(0, downloads.list().length);
        // With external storage unmounted, even a file the server has fails, with GENERAL_ERROR.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertEquals(error("g", "GENERAL_ERROR", "An error has occurred."), download("g", running.server.fileUrl("big.pdf")));

        // x.pdf was never downloaded, and no PDF viewer is registered in this test.
        app.command("openDownloadedFile", "{\"downloadTag\":\"o\",\"downloadDetails\":{\"filePath\":\"" + new File(downloads, "x.pdf") + "\",\"contentType\":\"application/pdf\"}}");
        assertEquals(error("o", "CANNOT_OPEN_FILE", "The file cannot be opened. No application that supports the file type."),
                app.lastArg("DEFileDownloadService._openFileCompleted").toString());
        // The failed open starts no activity.
        assertNull(shadowOf(app.activity()).getNextStartedActivity());
    }
}
