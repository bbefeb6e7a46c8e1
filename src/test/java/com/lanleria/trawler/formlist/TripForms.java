package com.lanleria.trawler.formlist;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lanleria.trawler.R;
import com.lanleria.trawler.TestSupport;
import com.lanleria.trawler.activities.MainActivity;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** What a user does to reach a trip's forms (login stored, sync from the stand-in, tap the trip) and reads on them. */
public final class TripForms {
    public static File storage;
    public static String trip;

    private TripForms() {
    }

    /** Starts the app as a stored login of the stand-in, lets the sync land on the trip list and taps the first trip. */
    public static MainActivity openTrip(String email, String password) throws Exception {
        return openTrip(email, password, "700101");
    }

    public static MainActivity openTrip(String email, String password, String hailNumber) throws Exception {
        trip = hailNumber;
        storage = TestSupport.useStorage();
        Context context = RuntimeEnvironment.getApplication();
        TestSupport.storeLogin(context, email, password);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.idleFor(3000);
        tapRow(main, hailNumber);
        return main;
    }

    public static Fragment top(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Taps the row of the shown list whose texts contain the given text. */
    public static void tapRow(MainActivity main, String text) throws Exception {
        ListView list = top(main).getView().findViewById(R.id.listView);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 10000);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (String.join("\n", texts(list.getChildAt(i))).contains(text)) {
                list.performItemClick(list.getChildAt(i), list.getFirstVisiblePosition() + i, 0);
                TestSupport.idleFor(300);
                return;
            }
        }
        throw new AssertionError("no row " + text + " in " + texts(list));
    }

    /** Every text shown under the view, in order. */
    public static List<String> texts(View view) {
        List<String> result = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) return result;
        if (view instanceof TextView) result.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) result.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return result;
    }

    /** The view of the form field whose title is the given text. */
    public static View field(MainActivity main, String title) {
        ViewGroup container = top(main).getView().findViewById(R.id.container);
        for (int i = 0; i < container.getChildCount(); i++) {
            TextView titleView = container.getChildAt(i).findViewById(R.id.title);
            if (titleView != null && titleView.getText().toString().equals(title)) return container.getChildAt(i);
        }
        throw new AssertionError("no field " + title);
    }

    /** Types into a text box and presses the keyboard's Done. */
    public static void type(View field, String text) throws Exception {
        android.widget.EditText box = field.findViewById(R.id.editText);
        box.setText(text);
        box.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        TestSupport.idleFor(100);
    }

    /** Opens the date box's picker, sets the date and time and presses Ok. */
    public static void pickDate(View field, int year, int month, int day, int hour, int minute) throws Exception {
        field.findViewById(R.id.editText).performClick();
        android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        ((android.widget.DatePicker) dialog.findViewById(R.id.datePicker)).updateDate(year, month, day);
        android.widget.TimePicker time = dialog.findViewById(R.id.timePicker);
        time.setHour(hour);
        time.setMinute(minute);
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idleFor(300);
    }

    /** Picks the drop-down's entries at the positions (the second one in its sub-list's spinner). */
    public static void choose(View field, int... positions) throws Exception {
        int[] spinners = {R.id.spinner, R.id.spinner2};
        for (int i = 0; i < positions.length; i++) {
            ((android.widget.Spinner) field.findViewById(spinners[i])).setSelection(positions[i]);
            field.measure(0, 0);
            field.layout(0, 0, 1080, field.getMeasuredHeight());
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        }
    }

    /** Presses the positive button of the dialog shown last. */
    public static void confirm() throws Exception {
        TestSupport.idleFor(100);
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idleFor(300);
    }

    /** The form screen's button with the given text. */
    public static android.widget.Button button(MainActivity main, String text) {
        ViewGroup container = top(main).getView().findViewById(R.id.container);
        for (int i = container.getChildCount() - 1; i >= 0; i--) {
            View child = container.getChildAt(i);
            if (child instanceof android.widget.Button && ((android.widget.Button) child).getText().toString().equals(text)) {
                return (android.widget.Button) child;
            }
        }
        throw new AssertionError("no button " + text + " in " + texts(container));
    }

    /** The stored JSON files of one form type of the trip. */
    public static List<JSONObject> stored(String userId, String formId) throws Exception {
        List<JSONObject> result = new ArrayList<>();
        File[] files = new File(storage, "Trawler/" + userId + "/formdata/" + trip + "/" + formId).listFiles();
        if (files == null) return result;
        for (File file : files) {
            if (file.getName().contains(".")) continue;
            String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            result.add(text.isEmpty() ? new JSONObject() : new JSONObject(text));
        }
        return result;
    }

    /** The stored JSON of a singleton form of the trip. */
    public static JSONObject singleton(String userId, String formId) throws Exception {
        File file = new File(storage, "Trawler/" + userId + "/formdata/" + trip + "/" + formId + ".json");
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        return text.isEmpty() ? new JSONObject() : new JSONObject(text);
    }
}
