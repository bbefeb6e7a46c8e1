/*
 * Robolectric tests of filling, validating, submitting and deleting trip forms, driven through the
 * TripForms helpers. A stub server process is started before each test and destroyed after it; one
 * test restarts it on changed data. newSet signs in as the skipper, opens Fishing sets and adds a
 * new set form. Tests type into or choose in fields found by title, then read the stored JSON
 * through TripForms.stored or singleton. They check validation messages, the form status across
 * submit, cancel and resubmit, backups, sync requests, table sub-form rows, deletion, position
 * fixes, number bounds and a regex.
 */
package com.lanleria.trawler.measurements;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import android.location.Location;

import com.lanleria.core.AppConfigProvider;
import com.lanleria.core.events.LocationEvent;
import com.lanleria.core.helpers.ServiceHelper;
import com.lanleria.trawler.R;
import com.lanleria.trawler.TestSupport;
import com.lanleria.trawler.activities.MainActivity;
import com.lanleria.trawler.formlist.TripForms;
import com.lanleria.trawler.forms.FormStatus;
import com.lanleria.trawler.forms2.Helpers;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.accounts.Account;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

/** Filling, submitting and deleting a form, its table rows and its positions. */
@RunWith(RobolectricTestRunner.class)
public class FormFragmentTest {
    /**
     * One process per test, not per class, so aCheckListOfAnEmptySyncedListShowsNoItems can
     * replace it with one serving different data.
     */
    private Process server;

    @Before
    public void startServer() throws Exception {
        server = TestSupport.startServer();
    }

    @After
    public void stopServer() {
        server.destroy();
    }

    private static MainActivity newSet() throws Exception {
        MainActivity main = TripForms.openTrip("skipper@example.com", "skipper1");
        TripForms.tapRow(main, "Fishing sets");
        // The list's add button creates a new set form, and the 500 ms wait lets it show.
        TripForms.top(main).getView().findViewById(R.id.addFormBtn).performClick();
        TestSupport.idleFor(500);
        return main;
    }

    @Test
    public void newSetFormSavesEachChange() throws Exception {
        MainActivity main = newSet();
        TripForms.type(TripForms.field(main, "Depth"), "120");
        // Typing one field is enough to store the form. The set number and start date are already
        // there without being typed.
        JSONObject stored = TripForms.stored("11", "FishermanSet").get(0);
        assertEquals("120", stored.getString("depth"));
        assertEquals("1", stored.getString("set_number"));
        assertTrue(stored.has("start_date"));
    }

    @Test
    public void hailOutFieldsBuildAndSaveTheirChanges() throws Exception {
        MainActivity main = TripForms.openTrip("skipper@example.com", "skipper1");
        TripForms.tapRow(main, "Hail-out details");
        assertTrue(TripForms.texts(TripForms.top(main).getView()).containsAll(Arrays.asList("Hail-out", "Departure port",
                "Gear type", "Observer on board?", "Ice on board", "Weather", "Calm", "Crew", "Crew members", "Comments")));
        // Option 1 of the gear spinner is stored as an object with a mainId.
        TripForms.choose(TripForms.field(main, "Gear type"), 1);
        TripForms.field(main, "Observer on board?").performClick();
        TripForms.field(main, "Ice on board").performClick();
        // The Weather check list's child with id 0 is clicked. Its stored checkState becomes an
        // array holding that option's id.
        TripForms.field(main, "Weather").findViewById(0).performClick();
        TripForms.type(TripForms.field(main, "Comments"), "Fair");
        JSONObject stored = TripForms.singleton("11", "HailOutDetails");
        assertEquals(1601, stored.getJSONObject("gear_type").getInt("mainId"));
        assertTrue(stored.getJSONObject("observer_on_board").getBoolean("checkState"));
        assertTrue(stored.getBoolean("ice_on_board"));
        assertEquals(1701, stored.getJSONObject("weather").getJSONArray("checkState").getInt(0));
        assertEquals("Fair", stored.getString("comments"));
    }

    @Test
    public void aCheckListOfAnEmptySyncedListShowsNoItems() throws Exception {
        // The running server is stopped first. The stub data is copied to a temporary folder, so
        // the original files stay unchanged.
        server.destroy();
        Path data = Files.createTempDirectory("stub-data");
        for (File file : new File("stubs/server/data").listFiles()) Files.copy(file.toPath(), data.resolve(file.getName()));
        Path lists = data.resolve("lists.json");
        // The regex empties the options_weather_conditions array, and the server restarts with
        // -Dstub.data pointing at the copy.
        Files.writeString(lists, Files.readString(lists).replaceAll("\"options_weather_conditions\": \\[[^\\]]*\\]", "\"options_weather_conditions\": []"));
        server = TestSupport.startServer("-Dstub.data=" + data);

        MainActivity main = TripForms.openTrip("skipper@example.com", "skipper1");
        TripForms.tapRow(main, "Hail-out details");
        // With no options synced, the Weather field holds only its title text.
        assertEquals(Arrays.asList("Weather"), TripForms.texts(TripForms.field(main, "Weather")));
    }

    @Test
    public void completeFormIsSubmittedAndCanBeCancelled() throws Exception {
        MainActivity main = newSet();
        // The end (18:00) is set before the start (19:00) on the same day, so Submit fails
        // validation.
        TripForms.pickDate(TripForms.field(main, "Set start"), 2026, 11, 10, 19, 0);
        TripForms.pickDate(TripForms.field(main, "Set end"), 2026, 11, 10, 18, 0);
        TripForms.choose(TripForms.field(main, "Fishing area"), 1, 1);
        TripForms.button(main, "Submit").performClick();
        TestSupport.idleFor(500);
        TextView header = TripForms.top(main).getView().findViewById(R.id.custom_validation_header_text_view);
        assertEquals(View.VISIBLE, header.getVisibility());
        assertEquals("The end date/time must be after the start date/time.", header.getText().toString());
        // A failed Submit leaves form_status empty.
        assertEquals("", TripForms.stored("11", "FishermanSet").get(0).optString("form_status"));

        // Moving the end to 23:00 puts it after the 19:00 start, so Submit succeeds.
        TripForms.pickDate(TripForms.field(main, "Set end"), 2026, 11, 10, 23, 0);
        TripForms.button(main, "Submit").performClick();
        TestSupport.idleFor(500);

        JSONObject stored = TripForms.stored("11", "FishermanSet").get(0);
        assertEquals("Pending", stored.getString("form_status"));
        assertEquals("1", stored.getString("vessel_id"));
        // A successful submit writes exactly one backup under the user's trip and form folder, and
        // the backup holds the corrected end time.
        File[] backups = new File(TripForms.storage, "Trawler/11/backups/700101/FishermanSet").listFiles();
        assertEquals(1, backups.length);
        assertEquals("23:00", new JSONObject(new String(Files.readAllBytes(backups[0].toPath()))).getString("end_time"));
        Account account = new Account("skipper@example.com", "com.lanleria.trawler");
        // The submit also requests a sync for the skipper's account on the provider authority.
        assertTrue(ShadowContentResolver.getStatus(account, "com.lanleria.trawler.provider").syncRequests > 0);

        // The submitted form's button now reads "Submitted". Tapping it and confirming sets the
        // status back to empty.
        TripForms.button(main, "Submitted").performClick();
        TripForms.confirm();
        assertEquals("", TripForms.stored("11", "FishermanSet").get(0).getString("form_status"));

        // Uploaded (the sync adapter marks it submitted): the definition lets it be edited again.
        String uuid = TripForms.stored("11", "FishermanSet").get(0).getString("uuid");
        Helpers.getFormStatusPreferences(main).edit().putInt(uuid, FormStatus.SUBMITTED.value).commit();
        // The form is left and reopened, so its screen reads the SUBMITTED status just written.
        main.onBackPressed();
        TestSupport.idleFor(300);
        TripForms.tapRow(main, "Set 1");
        TripForms.button(main, "Resubmit").performClick();
        TripForms.confirm();
        assertEquals("", TripForms.stored("11", "FishermanSet").get(0).getString("form_status"));
        // Only looked up, not clicked: after the resubmit is confirmed, a "Submit" button is found
        // again.
        TripForms.button(main, "Submit");
    }

    @Test
    public void storedFormIsDeletedFromItsMenu() throws Exception {
        MainActivity main = newSet();
        main.onBackPressed();
        TestSupport.idleFor(300);
        TripForms.tapRow(main, "Set 1");
        // The delete menu item asks for confirmation. Afterwards no set form is stored and the
        // form list is back on top.
        shadowOf(main).clickMenuItem(R.id.action_delete_current_form);
        TripForms.confirm();
        assertEquals(0, TripForms.stored("11", "FishermanSet").size());
        assertTrue(TripForms.top(main) instanceof com.lanleria.trawler.formlist.FormListFragment);
    }

    private static String text(MainActivity main, String title) {
        return ((EditText) TripForms.field(main, title).findViewById(R.id.editText)).getText().toString();
    }

    @Test
    public void tableRowsAreAddedChangedAndDeleted() throws Exception {
        MainActivity main = TripForms.openTrip("skipper@example.com", "skipper1");
        TripForms.tapRow(main, "Hail-out details");
        TripForms.type(TripForms.field(main, "Comments"), "Fair");
        // The port text is read before entering the sub-form, so it can be compared after coming
        // back.
        String port = text(main, "Departure port");
        // add_row opens a sub-form for a new crew row. Going back stores that row in the crew
        // array.
        TripForms.field(main, "Crew members").findViewById(R.id.add_row).performClick();
        TestSupport.idleFor(300);
        TripForms.type(TripForms.field(main, "Name"), "Ann");
        main.onBackPressed();
        TestSupport.idleFor(300);
        assertEquals("Ann", TripForms.singleton("11", "HailOutDetails").getJSONArray("crew").getJSONObject(0).getString("crew_name"));
        // Back from the sub-form, each field shows and keeps its own value.
        assertEquals(port, text(main, "Departure port"));
        assertEquals("Fair", TripForms.singleton("11", "HailOutDetails").getString("comments"));

        ((View) TripForms.field(main, "Crew members").findViewById(R.id.row_summary).getParent()).performClick();
        TestSupport.idleFor(300);
        assertEquals("Ann", text(main, "Name"));
        TripForms.type(TripForms.field(main, "Name"), "Bea");
        main.onBackPressed();
        TestSupport.idleFor(300);
        assertEquals("Bea", TripForms.singleton("11", "HailOutDetails").getJSONArray("crew").getJSONObject(0).getString("crew_name"));

        TripForms.field(main, "Crew members").findViewById(R.id.row_delete).performClick();
        // The delete confirmation message starts with the row's field values.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Name: Bea"));
        TripForms.confirm();
        assertEquals(0, TripForms.singleton("11", "HailOutDetails").getJSONArray("crew").length());
    }

    @Test
    public void positionFieldTakesTheOnBoardFix() throws Exception {
        MainActivity main = TripForms.openTrip("skipper@example.com", "skipper1");
        // The location API is turned on before the set form is opened.
        AppConfigProvider.getInstance().saveLocationApiEnabled(true);
        TripForms.tapRow(main, "Fishing sets");
        TripForms.top(main).getView().findViewById(R.id.addFormBtn).performClick();
        TestSupport.idleFor(500);
        View latitude = TripForms.field(main, "Start latitude");
        latitude.findViewById(R.id.getPositionButton).performClick();

        Location fix = new Location("fused");
        fix.setLatitude(49.2075);
        fix.setLongitude(-123.5);
        // The fix is posted as a LocationEvent through ServiceHelper. 49.2075° becomes 49 degrees
        // and 0.2075 × 60 = 12.45 minutes, shown as 12.450. For the longitude of -123.5, the
        // degrees field shows 123.
        ServiceHelper.getInstance().post(new LocationEvent(fix));
        TestSupport.idleFor(300);

        assertEquals("49", ((EditText) latitude.findViewById(R.id.degreesEditText)).getText().toString());
        assertEquals("12.450", ((EditText) latitude.findViewById(R.id.decimalMinutesEditText)).getText().toString());
        View longitude = TripForms.field(main, "Start longitude");
        assertEquals("123", ((EditText) longitude.findViewById(R.id.degreesEditText)).getText().toString());
        // start_latitude is stored as a JSON string of its degrees and decimal minutes.
        assertEquals("{\"start_latitude_degrees\":\"49\",\"start_latitude_dec_minutes\":\"12.450\"}",
                TripForms.stored("11", "FishermanSet").get(0).getString("start_latitude"));
    }

    @Test
    public void numberOutOfBoundsShowsTheFieldsMessage() throws Exception {
        MainActivity main = newSet();
        // 2500 is above the Depth bound, and 0 is not above the Set number bound. Each error is
        // set on the field's own edit text.
        TripForms.type(TripForms.field(main, "Depth"), "2500");
        assertEquals("Must be less than 2000", ((EditText) TripForms.field(main, "Depth").findViewById(R.id.editText)).getError().toString());
        TripForms.type(TripForms.field(main, "Set number"), "0");
        assertEquals("Must be greater than 0", ((EditText) TripForms.field(main, "Set number").findViewById(R.id.editText)).getError().toString());
    }

    @Test
    public void offloadRecordTakesItsDefaultAndChecksItsRegex() throws Exception {
        // This test signs in as a different user and opens trip 700102.
        MainActivity main = TripForms.openTrip("dsm@example.com", "monitor1", "700102");
        TripForms.tapRow(main, "Offload record");
        JSONObject stored = TripForms.stored("13", "DocksideOffloadRecord").get(0);
        // Opening the offload record stores it at once, with its default date already filled in.
        assertEquals("12/16/2026", stored.getString("offload_date"));

        View reference = TripForms.field(main, "Validation reference number");
        // "ab c" fails the field's regex because of the space, while "AB-12" passes and clears the
        // error.
        TripForms.type(reference, "ab c");
        assertEquals("Letters, digits and dashes only", ((EditText) reference.findViewById(R.id.editText)).getError().toString());
        TripForms.type(reference, "AB-12");
        assertEquals(null, ((EditText) reference.findViewById(R.id.editText)).getError());
    }
}
