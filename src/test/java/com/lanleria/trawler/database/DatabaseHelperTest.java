package com.lanleria.trawler.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs DatabaseHelper against the Robolectric application context. It stores a user and a vessel
 * and finds them by email and VRN. It also checks that opening a version 1 "trawler_db" file moves
 * its rows into the current tables. Each test makes its own helper, and every lookup returns a
 * Cursor whose moveToFirst tells whether a row matched.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void aStoredUserIsFoundByEmail() {
        DatabaseHelper helper = new DatabaseHelper(context);
        // insertUser takes the database to write into as a second argument. The 1 in the third
        // flag position is read back from user_type_dsm below.
        helper.insertUser(new User("dsm@fleet.example", "Dana", "pw", 0, 0, 1, "tok"), helper.getWritableDatabase());

        Cursor c = helper.queryUserByEmail("dsm@fleet.example");
        assertTrue(c.moveToFirst());
        assertEquals("Dana", c.getString(c.getColumnIndexOrThrow("user_name")));
        assertEquals(1, c.getInt(c.getColumnIndexOrThrow("user_type_dsm")));
        // An email that was never stored gives a cursor with no rows, not null.
        assertFalse(helper.queryUserByEmail("other@fleet.example").moveToFirst());
    }

    @Test
    public void aStoredVesselIsFoundByVrn() {
        DatabaseHelper helper = new DatabaseHelper(context);
        helper.insertVessel(new Vessel("Northern Star", 31245));

        Cursor c = helper.queryVesselByVrn(31245);
        assertTrue(c.moveToFirst());
        assertEquals("Northern Star", c.getString(c.getColumnIndexOrThrow("vessel_name")));
        // VRN 1 was never inserted, so its cursor is empty.
        assertFalse(helper.queryVesselByVrn(1).moveToFirst());
    }

    @Test
    public void upgradeFromVersion1MovesUsersAndVesselsToTheNewTables() {
        // The old file is built by hand at getDatabasePath("trawler_db") before any helper opens
        // it, so the helper below finds a version 1 database there.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("trawler_db"), null);
        old.execSQL("create table tbl_users(_id integer primary key autoincrement, user_email text, user_name text,"
                + " user_password text, user_type_skipper integer, user_type_observer integer, user_type_dsm integer,"
                + " user_auth_token text)");
        old.execSQL("insert into tbl_users(user_email, user_name, user_password, user_type_skipper, user_type_observer,"
                + " user_type_dsm, user_auth_token) values ('skipper@fleet.example', 'Sam', 'pw', 1, 0, 0, 'tok')");
        old.execSQL("create table tbl_vessels(_id integer primary key autoincrement, vessel_name text not null,"
                + " vessel_vrn integer not null)");
        old.execSQL("insert into tbl_vessels(vessel_name, vessel_vrn) values ('Sea Lark', 20001)");
        // setVersion writes SQLite's user_version. SQLiteOpenHelper compares it with its own
        // version and runs its upgrade when the stored one is lower.
        old.setVersion(1);
        // Closing the handle lets the helper open the file afresh and run its upgrade.
        old.close();

        DatabaseHelper helper = new DatabaseHelper(context);
        // The first query opens the database through the helper, so the upgrade has already run
        // when the row is read.
        Cursor user = helper.queryUserByEmail("skipper@fleet.example");
        assertTrue(user.moveToFirst());
        assertEquals("tok", user.getString(user.getColumnIndexOrThrow("user_auth_token")));
        assertTrue(helper.queryVesselByVrn(20001).moveToFirst());
        // No table named tbl_users is left in sqlite_master, so the user found above lives in a
        // table of a different name.
        assertFalse(helper.getReadableDatabase().rawQuery(
                "select name from sqlite_master where name='tbl_users'", null).moveToFirst());
    }
}
