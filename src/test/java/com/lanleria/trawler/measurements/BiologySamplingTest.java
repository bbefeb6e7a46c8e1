/*
 * Robolectric tests of the biology sample screens, driven the way a user would drive them. One
 * stub server process is shared by the whole class. openSampleScreen signs in as the observer,
 * builds MainActivity, opens the first trip and the named form type, starts a new form and taps a
 * field's button. That sets the main and storage fields the other helpers depend on, so each test
 * must call it first. The helpers then work the top fragment's RecyclerView rows: type, choose,
 * menu clicks and confirm. leave presses back, after which savedForm reads the form's JSON file
 * from the storage folder and fieldCount reads the field's sample count on the form.
 */
package com.lanleria.trawler.measurements;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.lanleria.trawler.R;
import com.lanleria.trawler.TestSupport;
import com.lanleria.trawler.activities.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 30-34: the biology sample screens, entered from their fields in a new form of the aso user's first trip. */
@RunWith(RobolectricTestRunner.class)
public class BiologySamplingTest {
    private static Process server;
    private final Context context = RuntimeEnvironment.getApplication();
    private MainActivity main;
    /**
     * Assigned by openSampleScreen. savedForm walks this folder, so it needs openSampleScreen to
     * have run.
     */
    private File storage;

    @BeforeClass
    public static void startServer() throws Exception {
        // Spinners tell their listener of a choice the way the framework does (after layout), not at once.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        // The spinner property is set first, so it is already in effect when any test builds a
        // spinner.
        server = TestSupport.startServer();
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    /** Signs in as the observer, opens the first trip, the form type titled formTitle and a new form of it, and taps the field's button. */
    private void openSampleScreen(String formTitle, int buttonId) throws Exception {
        // Each test gets fresh storage and its own MainActivity. The returned folder is kept for
        // savedForm.
        storage = TestSupport.useStorage();
        TestSupport.storeLogin(context, "aso@example.com", "observer1");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits 3000 ms of looper time for start-up work before the first list is tapped.
        TestSupport.idleFor(3000);
        // Position 0 of the first list is the trip that gets opened.
        tap(top().getView().findViewById(R.id.listView), 0);
        ListView types = top().getView().findViewById(R.id.listView);
        // Starts at 1, so row 0 of the form-type list is never matched. Every other row is a Map
        // whose "title" is compared with formTitle.
        for (int i = 1; i < types.getCount(); i++) {
            if (formTitle.equals(((Map<?, ?>) types.getItemAtPosition(i)).get("title"))) tap(types, i);
        }
        // Starts a new form of the opened type, then waits for it to show before the field's
        // button is tapped.
        shadowOf(main).clickMenuItem(R.id.action_new_form);
        TestSupport.idleFor(200);
        tapFieldButton(buttonId);
    }

    private void tapFieldButton(int buttonId) throws Exception {
        top().getView().findViewById(buttonId).performClick();
        TestSupport.idleFor(200);
    }

    private Fragment top() {
        List<Fragment> fragments = main.getSupportFragmentManager().getFragments();
        // The last fragment in the manager's list is treated as the screen on top. The list must
        // not be empty, or get(-1) throws.
        return fragments.get(fragments.size() - 1);
    }

    private void tap(ListView list, int position) throws Exception {
        // getChildAt takes a visible-child index. It matches the adapter position only while the
        // list is scrolled to the top.
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        TestSupport.idleFor(200);
    }

    private View row(int position) throws Exception {
        // Idles first, so a row just added from the menu is bound.
        // findViewHolderForAdapterPosition returns null for an unbound position, and reading
        // itemView then throws.
        TestSupport.idleFor(100);
        RecyclerView rows = top().getView().findViewById(R.id.my_recycler_view);
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }

    private int rowCount() {
        return ((RecyclerView) top().getView().findViewById(R.id.my_recycler_view)).getAdapter().getItemCount();
    }

    /** Taps the field and types the text key by key, as the keyboard does. */
    private static void type(View row, int id, String text) {
        EditText field = row.findViewById(id);
        // Focuses the field, then clears it and appends one character at a time. Each key passes
        // through the field's filters and watchers: "12345" ends as 1234 in
        // biologySampleInputIsLimitedAndBlankRowsAreDroppedOnLeaving.
        field.requestFocus();
        field.setText("");
        for (char key : text.toCharArray()) field.append(String.valueOf(key));
    }

    private static void choose(View row, int id, String name) throws Exception {
        Spinner spinner = row.findViewById(id);
        // Matches items by toString. There is no break, so the last match wins, and no match
        // leaves the selection unchanged. The idle lets the real-selection spinner tell its
        // listener after layout.
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).toString().equals(name)) spinner.setSelection(i);
        }
        TestSupport.idleFor(100);
    }

    private static void confirm() throws Exception {
        // Taps the positive button of the most recent AlertDialog, such as the remove
        // confirmation.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idleFor(100);
    }

    private void leave() throws Exception {
        // Backs out of the sample screen. The tests only read the saved file and the field count
        // after this.
        main.onBackPressed();
        TestSupport.idleFor(200);
    }

    /** The form file of the given form type, as read from the storage folder. */
    private JSONObject savedForm(String formType) throws Exception {
        // Walks the whole storage tree; try-with-resources closes the stream. It takes the first
        // file inside a folder named formType, skipping form_database.trawler, and get() throws if
        // there is none.
        try (Stream<Path> files = Files.walk(storage.toPath())) {
            Path file = files.filter(p -> p.getParent().getFileName().toString().equals(formType)
                    && !p.getFileName().toString().equals("form_database.trawler")).findFirst().get();
            return new JSONObject(new String(Files.readAllBytes(file)));
        }
    }

    private String fieldCount(int fieldButtonId) {
        View field = top().getView().findViewById(fieldButtonId);
        while (field.findViewById(R.id.totalSamplesCount) == null) field = (View) field.getParent();
        return ((TextView) field.findViewById(R.id.totalSamplesCount)).getText().toString();
    }

    @Test
    public void biologySampleMeasurementsAreAddedChangedAndDeleted() throws Exception {
        openSampleScreen("Biology samples", R.id.catch_edit_button);
        // The first fish's number, length, weight, maturity and sex are filled in below.
        View first = row(0);
        type(first, R.id.fishNumberEditText, "7");
        type(first, R.id.lengthEditText, "55");
        type(first, R.id.weightEditText, "2.5");
        type(first, R.id.maturityEditText, "3");
        choose(first, R.id.sexTypeSpinner, "Female");
        // Add puts a new row at position 0 with the next fish number, 7 + 1 = 8. The filled fish
        // moves to row 1.
        shadowOf(main).clickMenuItem(R.id.action_add_button);
        assertEquals("8", ((EditText) row(0).findViewById(R.id.fishNumberEditText)).getText().toString());
        // The filled fish now at row 1 has its length changed from 55 to 56.
        type(row(1), R.id.lengthEditText, "56");
        type(row(0), R.id.lengthEditText, "60");
        // The new row at 0 gets a length and is then removed after confirmation, leaving only fish
        // 7.
        row(0).findViewById(R.id.removeButton).performClick();
        confirm();
        leave();

        JSONArray measurements = savedForm("BiologySample").getJSONArray("measurements");
        assertEquals(1, measurements.length());
        JSONObject fish = measurements.getJSONObject(0);
        // The saved fish keeps its own values, including the second length of 56. Sex is saved as
        // an object carrying a mainId, not as the displayed name.
        assertEquals(7, fish.getInt("fish_number"));
        assertEquals(56, fish.getInt("length"));
        assertEquals(2.5, fish.getDouble("weight"), 0);
        assertEquals(3, fish.getInt("maturity_type"));
        assertEquals(1002, fish.getJSONObject("sex_type").getInt("mainId"));
        assertEquals("1", fieldCount(R.id.catch_edit_button));
    }

    /** Fills the add-series dialog the menu opens and taps its Add button; returns the dialog. */
    private AlertDialog addSeries(String sex, String min, String max) throws Exception {
        shadowOf(main).clickMenuItem(R.id.action_add_series_button);
        TestSupport.idleFor(100);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // getRootView of the spinner gives the dialog's whole content tree, so type and choose can
        // search it the same way they search a row.
        View form = dialog.findViewById(R.id.sexTypeSpinner).getRootView();
        choose(form, R.id.sexTypeSpinner, sex);
        type(form, R.id.minLengthEditText, min);
        type(form, R.id.maxLengthEditText, max);
        // The dialog closes only on valid input. On invalid input it stays open with field errors,
        // which the tests read through the returned dialog.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idleFor(100);
        return dialog;
    }

    private String rowText(int position, int id) throws Exception {
        View view = row(position).findViewById(id);
        // Spinners report their selected item's text, and other views report their TextView text.
        return view instanceof Spinner ? ((Spinner) view).getSelectedItem().toString() : ((TextView) view).getText().toString();
    }

    @Test
    public void lengthFrequencySeriesAreAddedCountedAndSavedInTheComparatorsOrder() throws Exception {
        openSampleScreen("Length frequency samples", R.id.catch_edit_button);
        // Female 40–42 is valid, so the dialog has closed.
        assertFalse(addSeries("Female", "40", "42").isShowing());
        addSeries("Male", "30", "31");
        // 6 rows: the screen's starting row, plus 3 for 40..42, plus 2 for 30..31.
        assertEquals(6, rowCount());
        // Row 0 holds Male 31, the first row in the screen's order.
        assertEquals("31", rowText(0, R.id.lengthEditText));
        // Frequencies go to Male 31, Male 30, Female 42 and Female 40. Row 3 (Female 41) and the
        // blank row are left empty.
        type(row(0), R.id.frequencyEditText, "4");
        type(row(1), R.id.frequencyEditText, "1");
        type(row(2), R.id.frequencyEditText, "2");
        type(row(4), R.id.frequencyEditText, "5");
        leave();

        // each series' rows keep their own sex, and the blank row is dropped
        JSONArray measurements = savedForm("LengthFrequencyBiologySample").getJSONArray("measurements");
        // The array text is the failure message, so a wrong count shows what was saved.
        assertEquals(measurements.toString(), 5, measurements.length());
        assertEquals("5", fieldCount(R.id.catch_edit_button));
        // The sample screen is reopened to see the rows in the order they come back from the saved
        // form.
        tapFieldButton(R.id.catch_edit_button);
        String[] shown = new String[5];
        for (int i = 0; i < 5; i++) {
            shown[i] = rowText(i, R.id.sexTypeSpinner) + " " + rowText(i, R.id.lengthEditText) + " " + rowText(i, R.id.frequencyEditText);
        }
        // The series row Female 41 is kept even without a frequency, because its sex and length
        // are set. Only the fully blank row was dropped.
        assertEquals("[Male 31 4, Male 30 1, Female 42 2, Female 41 , Female 40 5]", Arrays.toString(shown));
    }

    @Test
    public void salmonMeasurementsAreSavedPerFish() throws Exception {
        openSampleScreen("Salmon samples", R.id.catch_edit_button);
        // One fish row gets length, weight, tag, comments, sex and marking, and each is checked in
        // the saved measurement.
        View fish = row(0);
        type(fish, R.id.lengthEditText, "70");
        type(fish, R.id.weightEditText, "4.5");
        type(fish, R.id.tagReferenceEditText, "T-17");
        type(fish, R.id.commentsEditText, "net mark");
        choose(fish, R.id.sexTypeSpinner, "Male");
        choose(fish, R.id.markingsSpinner, "Adipose clipped");
        leave();

        JSONArray measurements = savedForm("SalmonBiologySample").getJSONArray("measurements");
        assertEquals(1, measurements.length());
        JSONObject salmon = measurements.getJSONObject(0);
        assertEquals(70, salmon.getInt("length"));
        assertEquals(4.5, salmon.getDouble("weight"), 0);
        assertEquals("T-17", salmon.getString("tag_reference_number"));
        assertEquals("net mark", salmon.getString("comments"));
        // Spinner choices are saved as objects with a mainId.
        assertEquals(1001, salmon.getJSONObject("sex_type").getInt("mainId"));
        assertEquals(1101, salmon.getJSONObject("marking_type").getInt("mainId"));
        assertEquals("1", fieldCount(R.id.catch_edit_button));
    }

    @Test
    public void sharkLengthsAreSavedPerRow() throws Exception {
        openSampleScreen("Shark samples", R.id.length_edit_button);
        // Row 0 is the first length; after Add the new row takes position 0 and the first moves to
        // row 1.
        choose(row(0), R.id.lengthTypeSpinner, "Total length");
        type(row(0), R.id.lengthEditText, "180");
        shadowOf(main).clickMenuItem(R.id.action_add_button);
        choose(row(0), R.id.lengthTypeSpinner, "Fork length");
        type(row(0), R.id.lengthEditText, "165");
        leave();

        JSONArray lengths = savedForm("SharkBiologySample").getJSONArray("length_measurements");
        assertEquals(2, lengths.length());
        // The two saved lengths are compared as an unordered set of "mainId:length" strings, so
        // their order in the array is not tested.
        Set<String> saved = new HashSet<>();
        for (int i = 0; i < 2; i++) {
            saved.add(lengths.getJSONObject(i).getJSONObject("length_type").getInt("mainId") + ":" + lengths.getJSONObject(i).getInt("length"));
        }
        assertEquals(new HashSet<>(Arrays.asList("1201:180", "1202:165")), saved);
        assertEquals("2", fieldCount(R.id.length_edit_button));
    }

    @Test
    public void sharkStomachContentsAreSavedPerRow() throws Exception {
        // This test enters through a different button of the same form type, the stomach content
        // list, and saves to a separate array.
        openSampleScreen("Shark samples", R.id.measurement_edit_button);
        View prey = row(0);
        choose(prey, R.id.preySpinner, "Squid");
        choose(prey, R.id.digestionRateSpinner, "Digested");
        type(prey, R.id.volumeEditText, "0.5");
        leave();

        JSONArray contents = savedForm("SharkBiologySample").getJSONArray("stomach_content_measurements");
        assertEquals(1, contents.length());
        JSONObject content = contents.getJSONObject(0);
        assertEquals(1302, content.getJSONObject("prey_type").getInt("mainId"));
        assertEquals(1402, content.getJSONObject("digestion_rate_type").getInt("mainId"));
        assertEquals(0.5, content.getDouble("volume"), 0);
        assertEquals("1", fieldCount(R.id.measurement_edit_button));
    }

    private static String error(AlertDialog dialog, int id) {
        CharSequence error = ((TextView) dialog.findViewById(id)).getError();
        // Null when the view has no error set.
        return error == null ? null : error.toString();
    }

    @Test
    public void theSeriesDialogShowsItsMessageForAMissingOrWrongBoundOrSexAndAddsNothing() throws Exception {
        openSampleScreen("Length frequency samples", R.id.catch_edit_button);

        // An empty min and a max of 0 each get their own message in the same attempt.
        AlertDialog dialog = addSeries("Male", "", "0");
        assertEquals("Min length must not be empty or 0", error(dialog, R.id.minLengthEditText));
        assertEquals("Max length must not be empty or 0", error(dialog, R.id.maxLengthEditText));
        // Leaving the placeholder "Select..." marks the spinner's selected view with an error, and
        // the dialog stays open.
        dialog = addSeries("Select...", "10", "20");
        assertEquals("Must select", ((TextView) ((Spinner) dialog.findViewById(R.id.sexTypeSpinner)).getSelectedView()).getError().toString());
        assertTrue(dialog.isShowing());
        // A max of 20 below a min of 30 is rejected on the max field.
        assertEquals("Max length must be more then min length", error(addSeries("Male", "30", "20"), R.id.maxLengthEditText));
        // Equal bounds, 20 and 20, are rejected on the min field.
        assertEquals("Min length and max length can't be same", error(addSeries("Male", "20", "20"), R.id.minLengthEditText));
        // A span of 600 - 1 = 599 is not below 500, so the max field is rejected.
        dialog = addSeries("Male", "1", "600");
        assertEquals("Max length and min length difference must be less then 500", error(dialog, R.id.maxLengthEditText));
        assertTrue(dialog.isShowing());

        // Still only the starting row: no rejected series added rows.
        assertEquals(1, rowCount());
        // The stored form still holds just its one starting measurement.
        assertEquals(1, savedForm("LengthFrequencyBiologySample").getJSONArray("measurements").length());
    }

    @Test
    public void biologySampleInputIsLimitedAndBlankRowsAreDroppedOnLeaving() throws Exception {
        openSampleScreen("Biology samples", R.id.catch_edit_button);
        // Typing key by key stops the fish number at four digits, and the weight at one decimal
        // place (1234.5).
        type(row(0), R.id.fishNumberEditText, "12345");
        type(row(0), R.id.weightEditText, "1234.56");
        // The second row added here stays blank.
        shadowOf(main).clickMenuItem(R.id.action_add_button);
        assertEquals(2, rowCount());
        leave();

        JSONArray measurements = savedForm("BiologySample").getJSONArray("measurements");
        // The blank row is dropped on leaving, so one measurement is saved.
        assertEquals(measurements.toString(), 1, measurements.length());
        assertEquals(1234, measurements.getJSONObject(0).getInt("fish_number"));
        assertEquals(1234.5, measurements.getJSONObject(0).getDouble("weight"), 0);
    }
}
