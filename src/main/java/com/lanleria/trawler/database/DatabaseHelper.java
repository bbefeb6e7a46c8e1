/*
 * Manages the app's SQLite database at schema version 2, which holds a users table and a vessels
 * table. On a fresh install it creates both tables. When upgrading from version 1, it copies users
 * out of tbl_users and renames tbl_vessels. Query methods open the writable database through the
 * inherited helper and return open cursors that the caller must close. Insert and update methods
 * return the new row id or a flag showing whether any row changed. The migration methods use the
 * database passed into onUpgrade rather than opening their own, because they run inside the
 * helper's upgrade.
 */
package com.lanleria.trawler.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "trawler_db";
    /**
     * Once this is higher than the version stored on the device, the next getWritableDatabase call
     * runs onUpgrade with the old and new numbers.
     */
    private static final int DATABASE_VERSION = 2;

    /**
     * Builds the same users schema as onCreate and then moves the version-1 rows into it. The
     * table must exist before migrateUsers inserts into it.
     */
    public void createUsersTable(SQLiteDatabase db){
        String users_table = "create table IF NOT EXISTS users("+
                "_id integer primary key autoincrement, "
                + "user_email text not null, "
                + "user_name text not null, "
                + "user_password text not null, "
                + "user_type_skipper integer not null, "
                + "user_type_observer integer not null, "
                + "user_type_dsm integer not null, "
                + "user_auth_token text not null);";
        db.execSQL(users_table);

        migrateUsers(db);
    }

    /**
     * Returns every row of the named table. The name goes straight into the SQL, so it must be a
     * real table name; SQLite throws if the table does not exist.
     */
    public Cursor queryTable(String table, SQLiteDatabase db){
        Cursor cursor = db.rawQuery("Select * from " + table, null);
        return cursor;
    }

    /**
     * The email is bound as a parameter. String.valueOf turns a null email into the text "null",
     * which is then matched like any other value.
     */
    public Cursor queryUserByEmail(String email){
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.rawQuery("Select * from users where user_email=?", new String[]{String.valueOf(email)});

        return cursor;
    }

    public Cursor findUserByEmail(String email){
        return queryUserByEmail(email);
    }

    /**
     * Expects tbl_users to exist with all seven user columns, since getColumnIndexOrThrow throws
     * if one is missing. Rows are copied one at a time into users, where they get fresh _id
     * values. tbl_users is dropped only after the cursor is closed.
     */
    public void migrateUsers(SQLiteDatabase db) throws SQLException {
        Cursor c = queryTable("tbl_users", db);
        // moveToFirst returns false on an empty table, so nothing is inserted, but the old table
        // is still dropped.
        if (c.moveToFirst()) {
            do{
                User userInstance = new User();

                // attach old users table rows to user instance for insertion
                userInstance.setEmail(c.getString(c.getColumnIndexOrThrow("user_email")));
                userInstance.setName(c.getString(c.getColumnIndexOrThrow("user_name")));
                userInstance.setPassword(c.getString(c.getColumnIndexOrThrow("user_password")));
                userInstance.setSkipper(c.getInt(c.getColumnIndexOrThrow("user_type_skipper")));
                userInstance.setObserver(c.getInt(c.getColumnIndexOrThrow("user_type_observer")));
                userInstance.setDsm(c.getInt(c.getColumnIndexOrThrow("user_type_dsm")));
                userInstance.setAuthToken(c.getString(c.getColumnIndexOrThrow("user_auth_token")));

                insertUser(userInstance,  db);
            }while(c.moveToNext());
        }

        if(!c.isClosed()){
            c.close();
        }

        // delete old table
        db.execSQL("DROP TABLE IF EXISTS tbl_users");
    }

    private void renameVesselsTable(SQLiteDatabase db){
        String alterStatement = "ALTER TABLE tbl_vessels RENAME TO vessels;";
        db.execSQL(alterStatement);
    }

    /**
     * The number is joined directly into the SQL, and the caller must close the returned cursor.
     */
    public Cursor queryVesselByVrn(int vrn){
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.rawQuery("Select * from vessels where vessel_vrn=" + vrn, null);

        return cursor;
    }

    public Cursor queryVessel(int vrn){
        return queryVesselByVrn(vrn);
    }

    /**
     * Uses the database it is given so that it can run during migration. Returns the new row id,
     * or -1 if the insert fails, for example when a not-null column receives a null value.
     */
    public long insertUser(User user, SQLiteDatabase db){
        ContentValues cv = new ContentValues();
        cv.put("user_email", user.getEmail());
        cv.put("user_name", user.getName());
        cv.put("user_password", user.getPassword());
        cv.put("user_type_skipper", user.getSkipper());
        cv.put("user_type_observer", user.getObserver());
        cv.put("user_type_dsm", user.getDsm());
        cv.put("user_auth_token", user.getAuthToken());

        return db.insert("users", null, cv);
    }

    public long insertVessel(Vessel vessel){
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("vessel_name", vessel.getName());
        cv.put("vessel_vrn", vessel.getVrn());

        return db.insert("vessels", null, cv);
    }

    /**
     * Package-private, so only classes in this package, such as DbAdapter, can construct it.
     */
    DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String users_table = "create table IF NOT EXISTS users("+
                "_id integer primary key autoincrement, "
                + "user_email text not null, "
                + "user_name text not null, "
                + "user_password text not null, "
                + "user_type_skipper integer not null, "
                + "user_type_observer integer not null, "
                + "user_type_dsm integer not null, "
                + "user_auth_token text not null);";
        db.execSQL(users_table);

        String vessels_table = "create table IF NOT EXISTS vessels(" +
                "_id integer primary key autoincrement, "
                + "vessel_name text not null, "
                + "vessel_vrn integer not null);";
        db.execSQL(vessels_table);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Version 1 kept users in tbl_users and vessels in tbl_vessels. Any other old version
        // reruns onCreate, whose IF NOT EXISTS clauses leave existing tables and rows untouched.
        if (oldVersion == 1) {
            createUsersTable(db);
            renameVesselsTable(db);
        } else {
            onCreate(db);
        }
    }

    /**
     * Sets the token on every users row whose email matches. Returns true when at least one row
     * changed, so an unknown email gives false.
     */
    public boolean updateAuthToken(String updatedToken, String userEmail){

        SQLiteDatabase db = getWritableDatabase();

        ContentValues cv = new ContentValues();
        cv.put("user_auth_token", updatedToken);

        return db.update("users", cv, "user_email=?", new String[]{String.valueOf(userEmail)}) > 0;
    }

    public boolean updateUserToken(String updatedToken, String userEmail){
        return updateAuthToken(updatedToken, userEmail);
    }

}
