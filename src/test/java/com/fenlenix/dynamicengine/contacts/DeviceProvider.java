package com.fenlenix.dynamicengine.contacts;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiPredicate;

/**
 * Test support: a device's content provider (contacts, calendar) registered for its authority. It answers a
 * query on a path with the rows added for that path, in the columns asked for, keeping those the filter
 * accepts for the query's selection arguments (when it has some).
 */
public class DeviceProvider extends ContentProvider {
    private final Map<String, List<Map<String, Object>>> rows = new HashMap<>();
    public BiPredicate<Map<String, Object>, String[]> filter = (row, args) -> true;

    public static DeviceProvider register(String authority) {
        return Robolectric.setupContentProvider(DeviceProvider.class, authority);
    }

    /** Adds a row on the path: column, value, column, value... */
    public DeviceProvider add(String path, Object... columnsAndValues) {
        Map<String, Object> row = new HashMap<>();
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            row.put((String) columnsAndValues[i], columnsAndValues[i + 1]);
        }
        rows.computeIfAbsent(path, p -> new ArrayList<>()).add(row);
        return this;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        for (Map<String, Object> row : rows.getOrDefault(uri.getPath(), new ArrayList<>())) {
            if (selectionArgs == null || filter.test(row, selectionArgs)) {
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    values[i] = row.get(projection[i]);
                }
                cursor.addRow(values);
            }
        }
        return cursor;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
