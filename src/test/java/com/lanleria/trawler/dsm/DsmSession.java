package com.lanleria.trawler.dsm;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanleria.trawler.R;
import com.lanleria.trawler.TestSupport;
import com.lanleria.trawler.activities.MainActivity;
import com.lanleria.trawler.forms2.FormDataFile;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The dsm user's way to the offload record form: a stored online login at the server stand-in, the main
 * screen's sync, then a tap on the hail-in in the trip list and on its "Offload record" form type.
 */
public final class DsmSession {
    public static final String HAIL_IN = "700102";
    public final Process server;
    public MainActivity main;
    public FormDataFile form;

    public DsmSession() throws Exception {
        server = TestSupport.startServer();
    }

    /** Signs in, syncs and opens the hail-in's offload record form; returns the main screen. */
    public MainActivity openOffloadRecord() throws Exception {
        TestSupport.useStorage();
        TestSupport.storeLogin(RuntimeEnvironment.getApplication(), "dsm@example.com", "monitor1");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.idleFor(3000);
        ListView trips = main.findViewById(R.id.listView);
        for (int i = 0; i < trips.getChildCount(); i++) {
            if (text(trips.getChildAt(i), R.id.hailNumber).equals("Hail In #" + HAIL_IN)) trips.performItemClick(trips.getChildAt(i), i, i);
        }
        TestSupport.idleFor(200);
        ListView formTypes = main.findViewById(R.id.listView);
        formTypes.performItemClick(formTypes.getChildAt(1), 1, 1);
        TestSupport.idleFor(200);
        form = main.getCurrentForm();
        return main;
    }

    /** The catch screen from the form's catch button. */
    public void openCatch() throws Exception {
        main.findViewById(R.id.catch_edit_button).performClick();
        TestSupport.idleFor(200);
    }

    public void close() {
        server.destroy();
    }

    /** Types into a field key by key and leaves it, as a user moving on to the next field. */
    public static void type(View field, String text) throws Exception {
        field.requestFocus();
        ((TextView) field).setText("");
        for (char key : text.toCharArray()) ((TextView) field).append(String.valueOf(key));
        field.clearFocus();
        TestSupport.idleFor(100);
    }

    /** Touches a spinner and picks the entry at position. */
    public static void pick(Spinner spinner, int position) throws Exception {
        long now = SystemClock.uptimeMillis();
        spinner.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        spinner.setSelection(position);
        TestSupport.idleFor(100);
    }

    /** The first catch row of the catch screen, filled with species, buyer/processor and the spinners' positions. */
    public View catchRow(String species, String buyer, int category, int state, int form) throws Exception {
        View row = ((RecyclerView) main.findViewById(R.id.my_recycler_view)).getChildAt(0);
        type(row.findViewById(R.id.species_name_autocompletetextview), species);
        type(row.findViewById(R.id.buyer_processor_name_autocompletetextview), buyer);
        pick((Spinner) row.findViewById(R.id.category_spinner), category);
        pick((Spinner) row.findViewById(R.id.state_spinner), state);
        pick((Spinner) row.findViewById(R.id.form_spinner), form);
        return row;
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
