/*
 * Builds two tables in an in-memory SQLite database before each test, hands DbSchemaCheck a name
 * and an ordered map of table names to expected columns, and asserts what its a method returns for
 * that database. Each check call builds a fresh DbSchemaCheck.
 */
package com.yandex.metrica.impl.ob;

import android.database.sqlite.SQLiteDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.LinkedHashMap;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The schema check of Metrica's database. */
@RunWith(RobolectricTestRunner.class)
public class DbSchemaCheckTest {
    /**
     * JUnit makes a new instance for each test method, so each test gets its own empty database,
     * filled by setUp and closed by tearDown.
     */
    private final SQLiteDatabase db = SQLiteDatabase.create(null);

    @Before
    public void setUp() {
        db.execSQL("CREATE TABLE events (id INTEGER, name TEXT, time INTEGER)");
        db.execSQL("CREATE TABLE sessions (id INTEGER, start INTEGER)");
    }

    @After
    public void tearDown() {
        db.close();
    }

    @Test
    public void acceptsTablesWithExactlyTheListedColumns() {
        assertTrue(check("events", "id,name,time", "sessions", "id,start"));
    }

    @Test
    public void rejectsAMissingColumnAnExtraColumnOrAMissingTable() {
        // the faulty table comes first, so the valid one after it must not undo the verdict
        assertFalse(check("events", "id,name,time,value", "sessions", "id,start"));
        assertFalse(check("events", "id,name", "sessions", "id,start"));
        assertFalse(check("events", "id,name,time", "users", "id"));
    }

    /**
     * The arguments alternate between a table name and its comma-separated columns, so
     * ("sessions", "id,start") maps sessions to [id, start]. An odd count throws
     * ArrayIndexOutOfBoundsException on the last name.
     */
    private boolean check(String... tablesAndColumns) {
        // LinkedHashMap keeps the argument order, which the first assertion of the rejecting test
        // relies on.
        LinkedHashMap<String, java.util.List<String>> tables = new LinkedHashMap<>();
        for (int i = 0; i < tablesAndColumns.length; i += 2) {
            tables.put(tablesAndColumns[i], Arrays.asList(tablesAndColumns[i + 1].split(",")));
        }
        return new DbSchemaCheck("metrica", tables).a(db);
    }
}
