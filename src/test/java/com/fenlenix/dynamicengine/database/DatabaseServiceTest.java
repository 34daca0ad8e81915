package com.fenlenix.dynamicengine.database;

import static com.fenlenix.dynamicengine.storage.StorageTesting.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fenlenix.testing.AppDriver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import bankserver.BankServer;

@RunWith(RobolectricTestRunner.class)
public class DatabaseServiceTest {
    private BankServer server;

    @After
    public void stopServer() {
        server.stop();
    }

    private static String db(String name, String mode, String query) {
        return "{\"dbName\":\"" + name + "\",\"dbMode\":\"" + mode + "\"" + (query == null ? "" : ",\"query\":\"" + query + "\"") + "}";
    }

    @Test
    public void internalDatabasesAreCreatedCheckedWrittenAndReportTheirErrors() throws Exception {
        server = BankServer.start(0);
        AppDriver app = new AppDriver().server(server.url()).start();
        String path = new File(AppDriver.context().getFilesDir(), "DE_INTERNAL_DATABASE_FOLDER/notes.db").getPath();
        String missing = "STATUS_ERROR {\"error\":{\"errorCode\":\"DATABASE_MISSING\",\"errorMessage\":\"Could not open the database at path: " + path + "\"}}";

        assertEquals(missing, call(app, "databaseService", "c0", "checkDatabase", db("notes.db", "DATABASE_INTERNAL", null)));
        assertEquals(missing, call(app, "databaseService", "q0", "executeQuery", db("notes.db", "DATABASE_INTERNAL", "SELECT 1")));
        assertEquals("STATUS_OK {}", call(app, "databaseService", "n1", "createDatabase", db("notes.db", "DATABASE_INTERNAL", null)));
        assertEquals("STATUS_ERROR {\"error\":{\"errorCode\":\"DATABASE_ALREADY_EXISTS\",\"errorMessage\":\"Database file already exists: " + path + "\"}}",
                call(app, "databaseService", "n2", "createDatabase", db("notes.db", "DATABASE_INTERNAL", null)));
        assertEquals("STATUS_OK {}", call(app, "databaseService", "c1", "checkDatabase", db("notes.db", "DATABASE_INTERNAL", null)));
        assertEquals("STATUS_OK {\"queryResult\":[]}", call(app, "databaseService", "q1", "executeQuery", db("notes.db", "DATABASE_INTERNAL", "CREATE TABLE note(id INTEGER, text TEXT)")));
        assertEquals("STATUS_OK {\"queryResult\":[]}", call(app, "databaseService", "q2", "executeQuery", db("notes.db", "DATABASE_INTERNAL", "INSERT INTO note VALUES(1, 'pay rent'), (2, NULL)")));
        assertEquals("STATUS_OK {\"queryResult\":[{\"id\":\"1\",\"text\":\"pay rent\"},{\"id\":\"2\"}]}",
                call(app, "databaseService", "q3", "executeQuery", db("notes.db", "DATABASE_INTERNAL", "SELECT id, text FROM note ORDER BY id")));
        String failed = call(app, "databaseService", "q4", "executeQuery", db("notes.db", "DATABASE_INTERNAL", "SELECT * FROM missing_table"));
        assertTrue(failed, failed.startsWith("STATUS_ERROR {\"error\":{\"errorCode\":\"QUERY_FAILED\",\"errorMessage\":\"no such table: missing_table"));
    }
}
