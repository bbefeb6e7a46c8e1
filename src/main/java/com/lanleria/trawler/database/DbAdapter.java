/*
 * Wraps a DatabaseHelper for callers outside the database package, which cannot use its
 * package-private constructor. open must run before the stored database handle is set, and close
 * shuts the helper's connection.
 */
package com.lanleria.trawler.database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

public class DbAdapter {
    private DatabaseHelper dbHelper;
    private SQLiteDatabase database;
    private final Context context;


    public DbAdapter(Context context){
        this.context = context;
        dbHelper = new DatabaseHelper(context);
    }

    public void close() {
        dbHelper.close();
    }

    public DatabaseHelper getDbHelper() {
        return dbHelper;
    }

    public DbAdapter open() throws SQLException {
        database = dbHelper.getWritableDatabase();
        return this;
    }
}
