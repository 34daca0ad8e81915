/*
 * Exercises the databaseService bridge calls on an internal-mode database, going from a missing
 * file through creation, writes and failing queries. text flattens each answer into the status
 * followed by the response JSON, so the asserts compare whole strings. All calls target the same
 * notes.db in order, so each step depends on the file state the earlier ones left.
 */
package com.fenlenix.dynamicengine.database;

import static com.fenlenix.testing.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fenlenix.testing.AppDriver;
import com.fenlenix.testing.RunningApp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DatabaseServiceTest {
    @Rule
    public final RunningApp running = new RunningApp();

    /**
     * Builds the request JSON by string concatenation and leaves out the query key when it is
     * null; values are not escaped, so the queries here avoid double quotes.
     */
    private static String db(String name, String mode, String query) {
        return "{\"dbName\":\"" + name + "\",\"dbMode\":\"" + mode + "\"" + (query == null ? "" : ",\"query\":\"" + query + "\"") + "}";
    }

    @Test
    public void internalDatabasesAreCreatedCheckedWrittenAndReportTheirErrors() throws Exception {
        AppDriver app = running.start();
        // Internal databases live in DE_INTERNAL_DATABASE_FOLDER under the files dir, and the
        // error messages embed this full path.
        String path = new File(AppDriver.context().getFilesDir(), "DE_INTERNAL_DATABASE_FOLDER/notes.db").getPath();
        String missing = "STATUS_ERROR {\"error\":{\"errorCode\":\"DATABASE_MISSING\",\"errorMessage\":\"Could not open the database at path: " + path + "\"}}";

        // Both checking and querying a database that was never created answer DATABASE_MISSING.
        assertEquals(missing, text(app.call("databaseService", "c0", "checkDatabase", db("notes.db", "DATABASE_INTERNAL", null))));
        assertEquals(missing, text(app.call("databaseService", "q0", "executeQuery", db("notes.db", "DATABASE_INTERNAL", "SELECT 1"))));
        assertEquals("STATUS_OK {}", text(app.call("databaseService", "n1", "createDatabase", db("notes.db", "DATABASE_INTERNAL", null))));
        // A second create is refused instead of replacing the existing file.
        assertEquals("STATUS_ERROR {\"error\":{\"errorCode\":\"DATABASE_ALREADY_EXISTS\",\"errorMessage\":\"Database file already exists: " + path + "\"}}",
                text(app.call("databaseService", "n2", "createDatabase", db("notes.db", "DATABASE_INTERNAL", null))));
        assertEquals("STATUS_OK {}", text(app.call("databaseService", "c1", "checkDatabase", db("notes.db", "DATABASE_INTERNAL", null))));
        // Statements that return no rows, such as CREATE and INSERT, still answer an empty
        // queryResult array.
        assertEquals("STATUS_OK {\"queryResult\":[]}", text(app.call("databaseService", "q1", "executeQuery", db("notes.db", "DATABASE_INTERNAL", "CREATE TABLE note(id INTEGER PRIMARY KEY, text TEXT)"))));
        assertEquals("STATUS_OK {\"queryResult\":[]}", text(app.call("databaseService", "q2", "executeQuery", db("notes.db", "DATABASE_INTERNAL", "INSERT INTO note VALUES(1, 'pay rent'), (2, NULL)"))));
        // Values come back as strings, and a NULL column is left out of its row object, as for id
        // 2.
        assertEquals("STATUS_OK {\"queryResult\":[{\"id\":\"1\",\"text\":\"pay rent\"},{\"id\":\"2\"}]}",
                text(app.call("databaseService", "q3", "executeQuery", db("notes.db", "DATABASE_INTERNAL", "SELECT id, text FROM note ORDER BY id"))));
        // Only the start of the message is compared, so any further detail SQLite appends does not
        // matter.
        String failed = text(app.call("databaseService", "q4", "executeQuery", db("notes.db", "DATABASE_INTERNAL", "SELECT * FROM missing_table")));
        assertTrue(failed, failed.startsWith("STATUS_ERROR {\"error\":{\"errorCode\":\"QUERY_FAILED\",\"errorMessage\":\"no such table: missing_table"));
        // This one compiles and fails as it runs.
        failed = text(app.call("databaseService", "q5", "executeQuery", db("notes.db", "DATABASE_INTERNAL", "INSERT INTO note VALUES(1, 'again')")));
        assertTrue(failed, failed.startsWith("STATUS_ERROR {\"error\":{\"errorCode\":\"QUERY_FAILED\",\"errorMessage\":\"UNIQUE constraint failed: note.id"));
    }
}
