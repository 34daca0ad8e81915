/*
 * Checks that an SQLite file delivered in an asset update is copied into the app's asset database
 * folder during startup and can then be queried through the databaseService bridge call. The test
 * builds the database in a temporary folder, points the test server's assets at that folder and
 * starts the app.
 */
package com.fenlenix.dynamicengine.database;

import static com.fenlenix.testing.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fenlenix.testing.AppDriver;
import com.fenlenix.testing.RunningApp;

import android.database.sqlite.SQLiteDatabase;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DatabaseDeployerTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    @Rule
    public final RunningApp running = new RunningApp();

    /** Databases reach the bundle folder DEAssets/database with an asset update and are deployed when it is done. */
    @Test
    public void databaseOfTheAssetsIsDeployedAtStartAndAnswersQueries() throws Exception {
        // The update root holds a database subfolder, matching the bundle layout the test's
        // comment describes.
        File update = new File(temp.newFolder("update"), "database");
        update.mkdir();
        SQLiteDatabase rates = SQLiteDatabase.openOrCreateDatabase(new File(update, "rates.db"), null);
        rates.execSQL("CREATE TABLE rate(currency TEXT, buy TEXT)");
        rates.execSQL("INSERT INTO rate VALUES('USD', '3.6725')");
        rates.close();
        running.server.setAssetFolder(update.getParentFile());
        running.server.setAppCheck("0.0.0", false, "1.8.0");
        AppDriver app = running.start();

        // After start, the deployed copy sits in DE_ASSET_DATABASE_FOLDER under the files dir.
        assertTrue(new File(AppDriver.context().getFilesDir(), "DE_ASSET_DATABASE_FOLDER/rates.db").isFile());
        // DATABASE_ASSET mode queries the deployed copy; the value comes back as the text that was
        // inserted.
        assertEquals("STATUS_OK {\"queryResult\":[{\"buy\":\"3.6725\"}]}",
                text(app.call("databaseService", "q", "executeQuery", "{\"dbName\":\"rates.db\",\"dbMode\":\"DATABASE_ASSET\",\"query\":\"SELECT buy FROM rate WHERE currency='USD'\"}")));
    }
}
