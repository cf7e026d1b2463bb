/** Stand-in for the Yandex Metrica SDK's database check, implemented by the app's DbSchemaCheck. */
package com.yandex.metrica.impl.ob;

import android.database.sqlite.SQLiteDatabase;

public interface lk {
    boolean a(SQLiteDatabase database);
}
