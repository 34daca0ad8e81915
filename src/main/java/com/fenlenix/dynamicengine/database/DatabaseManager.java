/*
 * Runs SQL against SQLite database files and reports the outcome as a `QueryResult` value instead
 * of throwing. Each public method opens the file, does its work and closes it, so no connection is
 * kept between calls. `runQuery` turns a cursor into a JSON array of row objects keyed by column
 * name. Failures carry one of the codes `QUERY_FAILED`, `DATABASE_ALREADY_EXISTS` or
 * `DATABASE_MISSING` in a `DatabaseError`. Null arguments are the exception: they make
 * `Preconditions` throw.
 */
package com.fenlenix.dynamicengine.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.google.common.base.Preconditions;
import com.fenlenix.dynamicengine.utils.AppLogger;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DatabaseManager {

    private static DatabaseManager instance;

    /**
     * Reads each column with `getString`, so a row with 1 and "a" becomes {"id":"1","name":"a"}. A
     * SQL NULL gives a null value, and `put` with null drops the key. Duplicate column names keep
     * only the last value. A BLOB column makes `getString` throw, which the outer catch turns into
     * `QUERY_FAILED`.
     */
    private QueryResult runQuery(SQLiteDatabase db, String query) {
        Preconditions.checkNotNull(db, "database");
        Preconditions.checkNotNull(query, "query");

        Cursor cursor;
        try {
            cursor = db.rawQuery(query, null);
        } catch (Exception e) {
            DatabaseError error = new DatabaseError("QUERY_FAILED", e.getMessage());
            return new QueryResult(error);
        }

        // Extract rows
        String[] columnNames = new String[cursor.getColumnCount()];
        for (int i=0;i<cursor.getColumnCount();i++) {
            columnNames[i] = cursor.getColumnName(i);
        }

        JSONArray rows = new JSONArray();
        try {
            while(cursor.moveToNext()) {
                JSONObject rowObject = new JSONObject();
                for(int i=0;i<cursor.getColumnCount();i++) {
                    try {
                        rowObject.put(columnNames[i], cursor.getString(i));
                    } catch (JSONException e) {
                        AppLogger.error("Skipping column data: ", e);
                    }
                }
                rows.put(rowObject);
            }
        } catch (Exception e) {
            // A statement can compile and still fail while it runs, e.g. on a constraint.
            cursor.close();
            DatabaseError error = new DatabaseError("QUERY_FAILED", e.getMessage());
            return new QueryResult(error);
        }

        // `QueryResult` is an inner class, so it needs this enclosing instance. Rows are set only
        // on this success path; error results keep null rows.
        QueryResult queryResult = this.new QueryResult();
        queryResult.setRows(rows);

        if (cursor != null) {
            cursor.close();
        }

        return queryResult;
    }

    public static DatabaseManager getInstance() {
        if (DatabaseManager.instance == null) {
            DatabaseManager.instance = new DatabaseManager();
        }
        return DatabaseManager.instance;
    }

    /**
     * `CREATE_IF_NECESSARY` makes a missing file into an empty database. `queryDatabase` and
     * `validateDatabase` check existence first, and `createDatabase` relies on this flag to create
     * the file. An open failure is logged and returned as null.
     */
    private SQLiteDatabase openDatabase(File databaseFile) {
        Preconditions.checkNotNull(databaseFile, "databaseFile");

        try {
            return SQLiteDatabase.openDatabase(databaseFile.getAbsolutePath(), null, SQLiteDatabase.CREATE_IF_NECESSARY);
        } catch (SQLiteException e) {
            // Error
            AppLogger.error("Could not open the database: " + databaseFile.getName(), e);
        }
        return null;
    }


    /**
     * Creates an empty database by opening a path that does not exist yet and closing it again. An
     * open failure is reported with the same code and message as an existing file. Success carries
     * no error and null rows.
     */
    public QueryResult createDatabase(File databaseFile) {
        Preconditions.checkNotNull(databaseFile, "databaseFile");

        if (databaseFile.exists()) {
            DatabaseError databaseError = new DatabaseError("DATABASE_ALREADY_EXISTS", "Database file already exists: " + databaseFile.getPath());
            return new QueryResult(databaseError);
        }

        SQLiteDatabase db = openDatabase(databaseFile);
        if (db == null) {
            DatabaseError databaseError = new DatabaseError("DATABASE_ALREADY_EXISTS", "Database file already exists: " + databaseFile.getPath());
            return new QueryResult(databaseError);
        }

        db.close();

        return new QueryResult();
    }

    /**
     * The existence check comes first so that a query never creates a database as a side effect of
     * opening it.
     */
    public QueryResult queryDatabase(File databaseFile, String query) {
        Preconditions.checkNotNull(databaseFile, "databaseFile");
        Preconditions.checkNotNull(query, "query");

        if (!databaseFile.exists()) {
            DatabaseError databaseError = new DatabaseError("DATABASE_MISSING", "Could not open the database at path: " + databaseFile.getPath());
            return new QueryResult(databaseError);
        }

        SQLiteDatabase db = openDatabase(databaseFile);
        if (db == null) {
            DatabaseError databaseError = new DatabaseError("DATABASE_MISSING", "Could not open the database at path: " + databaseFile.getPath());
            return new QueryResult(databaseError);
        }
        QueryResult queryResult = runQuery(db, query);
        db.close();

        return queryResult;
    }

    /**
     * Valid here means the file exists and `SQLiteDatabase` opens it. Both failure paths report
     * `DATABASE_MISSING`.
     */
    public QueryResult validateDatabase(File databaseFile) {
        Preconditions.checkNotNull(databaseFile, "databaseFile");

        if (databaseFile.exists()) {
            // Validate it by opening it
            SQLiteDatabase db = openDatabase(databaseFile);
            if (db == null) {
                DatabaseError databaseError = new DatabaseError("DATABASE_MISSING", "Could not open the database at path: " + databaseFile.getPath());
                return new QueryResult(databaseError);
            } else {
                // Database opened, database is ok
                db.close();
                return new QueryResult();
            }
        } else {
            DatabaseError databaseError = new DatabaseError("DATABASE_MISSING", "Could not open the database at path: " + databaseFile.getPath());
            return new QueryResult(databaseError);
        }
    }

    /**
     * Holds either an error or a success; `hasError` looks only at the error. Rows stay null
     * unless `setRows` is called, which `runQuery` does on success only.
     */
    public class QueryResult {
        private JSONArray rows;
        public JSONArray getRows() {
            return rows;
        }
        public void setRows(JSONArray rows) {
            Preconditions.checkNotNull(rows, "queryResult");
            this.rows = rows;
        }

        private DatabaseError error;

        public QueryResult() {
            this.error = null;
        }

        public QueryResult(DatabaseError databaseError) {
            Preconditions.checkNotNull(databaseError, "error");
            this.error = databaseError;
        }

        public DatabaseError getError() {
            return error;
        }
        public boolean hasError() {
            return this.error != null;
        }
    }

    /**
     * Its code and message are passed unchanged by `DatabaseService` into error responses.
     */
    public class DatabaseError {
        private String code;
        private String message;

        public DatabaseError(String errorCode, String errorMessage) {
            Preconditions.checkNotNull(errorCode, "errorCode");
            Preconditions.checkNotNull(errorMessage, "errorMessage");
            this.code = errorCode;
            this.message = errorMessage;
        }
        public String getCode() {
            return code;
        }
        public String getMessage() {
            return message;
        }
    }
}
