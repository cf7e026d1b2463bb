/*
 * Checks an SQLite database against an expected schema that maps each table name to its column
 * list. For each table it queries the table and compares the cursor's column names, sorted, with
 * the expected list. The check fails if any cursor is null, any table differs, or any error is
 * thrown. Each cursor is passed to cx.a in a finally block, even on early return.
 */
package com.yandex.metrica.impl.ob;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;
import android.support.annotation.VisibleForTesting;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DbSchemaCheck implements lk {

    private final String name;
    private final HashMap<String, List<String>> tableColumns;

    public DbSchemaCheck(@NonNull final String name, @NonNull final HashMap<String, List<String>> tableColumns) {
        this.name = name;
        this.tableColumns = tableColumns;
    }

    @Override
    public boolean a(SQLiteDatabase sqLiteDatabase) {
        boolean isDbValid = true;
        try {
            for (Map.Entry<String, List<String>> entry : tableColumns.entrySet()) {
                Cursor cursor = null;
                try {
                    // Null projection, selection and ordering select every column with no filter;
                    // only the cursor's column names are used afterwards.
                    cursor = sqLiteDatabase.query(entry.getKey(), null, null, null, null, null, null);
                    if (cursor == null) {
                        return false;
                    }


                    // The &= keeps checking the remaining tables after a mismatch, but once any
                    // table fails the result stays false.
                    isDbValid &= checkColumns(cursor, entry.getKey(), entry.getValue());
                } finally {
                    cx.a(cursor);
                }
            }
        } catch (Throwable ignored) {
            // Any exception, such as a query on a table that does not exist, becomes false instead
            // of propagating.
            isDbValid = false;
        }
        return isDbValid;
    }

    // Compares the table's sorted column names with the expected list
    @VisibleForTesting
    boolean checkColumns(@NonNull final Cursor cursor, @NonNull final String tableName, @NonNull final List<String> expected) {
        List<String> presentColumns = Arrays.asList(cursor.getColumnNames());
        Collections.sort(presentColumns);
        // The expected list must already be sorted, since equals compares order: expected [a, b]
        // matches columns (b, a) but [b, a] never does.
        return expected.equals(presentColumns);
    }
}
