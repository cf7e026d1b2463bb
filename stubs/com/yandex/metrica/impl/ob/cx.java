/** Stand-in for the Yandex Metrica SDK's cursor helper: a(Cursor) closes a cursor, if any. */
package com.yandex.metrica.impl.ob;

import android.database.Cursor;

public final class cx {

    private cx() {
    }

    public static void a(Cursor cursor) {
        if (cursor == null) {
            return;
        }
        try {
            cursor.close();
        } catch (Throwable ignored) {
            // Errors while closing are ignored.
        }
    }
}
