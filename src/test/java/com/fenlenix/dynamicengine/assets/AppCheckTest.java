/*
 * Drives the splash start-up against a local BankServer that answers the app check with an engine
 * version, a force flag and an asset version, and serves a small asset folder. Each test builds
 * the server through driver, then either starts the whole app or opens the splash and waits for
 * its update dialog. Results are read back from the files deployed under DEAssets, the stored
 * asset version and the requests the server logged. A test that needs a second answer stops the
 * first server and calls driver again, which replaces the server field.
 */
package com.fenlenix.dynamicengine.assets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.fenlenix.dynamicengine.DEMainActivity;
import com.fenlenix.dynamicengine.DESplashActivity;
import com.fenlenix.dynamicengine.bridge.EnginePreferences;
import com.fenlenix.testing.AppDriver;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import bankserver.BankServer;

/** The start-up app check against the server and what the app does with each answer. */
@RunWith(RobolectricTestRunner.class)
public class AppCheckTest {
    /**
     * Body of the served index.html, compared whole with the deployed file to show that the served
     * copy is what got deployed.
     */
    private static final String NEW_INDEX = "<html><body>assets 1.8.0</body></html>";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Set by each driver call; tearDown only stops the one set last, so tests that call driver
     * twice stop the earlier server themselves.
     */
    private BankServer server;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Sets the check answer and store URL, writes index.html and js/app.js into a fresh temporary
     * folder for the server to send, and returns a driver aimed at the server but not yet started,
     * so the caller chooses between start() and opening the splash itself.
     */
    private AppDriver driver(String engineLastVersion, boolean force, String assetLastVersion) throws Exception {
        server = BankServer.start(0);
        server.setAppCheck(engineLastVersion, force, assetLastVersion);
        server.setEngineUrl("market://details?id=test");
        File assets = folder.newFolder();
        Files.write(new File(assets, "index.html").toPath(), NEW_INDEX.getBytes(StandardCharsets.UTF_8));
        new File(assets, "js").mkdir();
        Files.write(new File(assets, "js/app.js").toPath(), "var v = '1.8.0';".getBytes(StandardCharsets.UTF_8));
        server.setAssetFolder(assets);
        return new AppDriver().server(server.url());
    }

    private static String deployed(String name) throws Exception {
        File file = new File(AppDriver.context().getFilesDir(), "DEAssets/" + name);
        // Null when the file was never deployed, so a missing file and wrong content fail
        // differently.
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : null;
    }

    private static String assetVersion() {
        // Reads what the app stored as its current asset version, formatted like the server's
        // "1.8.0".
        return EnginePreferences.getInstance().getVersion("current asset version").format();
    }

    /** Starts the splash and waits until it shows the update dialog with this title. */
    private static AlertDialog updateDialog(DESplashActivity[] splash, String title) {
        // The dialog appears only once the check's answer is back, so the new splash is polled
        // until the latest dialog carries the title; the activity goes out through the array so
        // the caller can watch it finish.
        splash[0] = Robolectric.buildActivity(DESplashActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        AppDriver.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void newerAssetsAreDownloadedDeployedAndLoadedByThePage() throws Exception {
        // Engine version 0.0.0 offers no engine update while 1.8.0 is newer than the app's assets,
        // so start() runs straight through the download.
        AppDriver app = driver("0.0.0", false, "1.8.0").start();

        assertEquals(NEW_INDEX, deployed("index.html"));
        assertEquals("var v = '1.8.0';", deployed("js/app.js"));
        assertEquals("1.8.0", assetVersion());
        String url = shadowOf(app.webView(app.page())).getLastLoadedUrl();
        assertEquals("file://" + AppDriver.context().getFilesDir() + "/DEAssets/index.html", url);
        // The download request reports the app's asset version, 1.7.2, as assetver, not the 1.8.0
        // it is fetching.
        assertTrue(server.requests("assetdld").get(0).body.contains("\"assetver\":\"1.7.2\""));
        // A deploy that succeeded leaves no backup folder behind.
        assertFalse(new File(AppDriver.context().getFilesDir(), "backup").exists());
    }

    @Test
    public void engineUpdateIsOfferedAndForcedUpdateStopsTheStart() throws Exception {
        driver("9.0.0", false, "0.0.0");
        DESplashActivity[] splash = new DESplashActivity[1];
        AlertDialog offer = updateDialog(splash, "Update available");
        // Declining the offer lets the splash finish and open DEMainActivity.
        offer.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppDriver.waitFor(() -> splash[0].isFinishing());
        assertEquals(DEMainActivity.class.getName(), shadowOf(splash[0]).getNextStartedActivity().getComponent().getClassName());
        server.stop();

        // The same engine version, now forced: the dialog must not be dismissable and the start
        // must stop there.
        driver("9.0.0", true, "1.8.0");
        AlertDialog forced = updateDialog(splash, "Update required");
        assertFalse(shadowOf(forced).isCancelable());
        // The neutral button opens the store at the engine URL; nothing else is started, the
        // splash stays, and no assets are fetched even though 1.8.0 is on offer.
        forced.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        AppDriver.idle();
        Intent store = shadowOf(splash[0]).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=test", store.getDataString());
        assertNull(shadowOf(splash[0]).getNextStartedActivity());
        assertFalse(splash[0].isFinishing());
        assertEquals(0, server.requests("assetdld").size());
    }

    @Test
    public void declinedEngineUpdateStillDownloadsAssetsAndAFailedDownloadKeepsTheOldOnes() throws Exception {
        driver("9.0.0", false, "1.8.0");
        DESplashActivity[] splash = new DESplashActivity[1];
        // A declined engine offer still leads on to the asset download before the main activity
        // opens.
        updateDialog(splash, "Update available").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppDriver.waitFor(() -> splash[0].isFinishing());
        assertEquals(DEMainActivity.class.getName(), shadowOf(splash[0]).getNextStartedActivity().getComponent().getClassName());
        assertEquals(NEW_INDEX, deployed("index.html"));
        assertEquals("1.8.0", assetVersion());
        server.stop();

        // the server has nothing to send: the backup is put back and the start goes on
        AppDriver app = driver("0.0.0", false, "1.9.0");
        // Cleared after driver, so the check announces 1.9.0 yet the download finds no folder.
        server.setAssetFolder(null);
        app.launchSplash(new Intent(Intent.ACTION_MAIN));
        // Exactly one download was tried, and the 1.8.0 files and version survived it.
        assertEquals(1, server.requests("assetdld").size());
        assertEquals(NEW_INDEX, deployed("index.html"));
        assertEquals("1.8.0", assetVersion());
    }
}
