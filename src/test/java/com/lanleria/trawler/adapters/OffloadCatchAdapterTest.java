package com.lanleria.trawler.adapters;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.lanleria.trawler.R;
import com.lanleria.trawler.TestSupport;
import com.lanleria.trawler.activities.MainActivity;
import com.lanleria.trawler.dsm.DsmSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static com.lanleria.trawler.dsm.DsmSession.pick;
import static com.lanleria.trawler.dsm.DsmSession.text;
import static com.lanleria.trawler.dsm.DsmSession.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** The rules under the offload catch rows and the offal tote: units, the weight limit, the offal percentages. */
@RunWith(RobolectricTestRunner.class)
public class OffloadCatchAdapterTest {
    private DsmSession session;

    @Before
    public void setUp() throws Exception {
        session = new DsmSession();
    }

    @After
    public void tearDown() {
        session.close();
    }

    /** 200 kg of Lingcod, Dressed, Frozen (factor 1.5) is 300 kg round, shown as 661 lbs; a pasted 12345678.5 is refused. */
    @Test
    public void kilogramsAreSavedAsTheUnitAndAnOverSevenDigitWeightGetsItsMessage() throws Exception {
        MainActivity main = session.openOffloadRecord();
        // The unit is read from the saved form right after the button press, so the choice must be
        // written at once and not only when the form closes.
        main.findViewById(R.id.kgsRationButton).performClick();
        TestSupport.idleFor(100);
        assertEquals(1, session.form.loadJson().getInt("u_of_m"));

        session.openCatch();
        View row = session.catchRow("Lingcod (467)", "Harbour Seafoods", 1, 2, 2);
        type(row.findViewById(R.id.species_product_weight_edittext), "200");
        // 200 kg of product times the factor 1.5 gives 300 kg round, and 300 × 2.20462 ≈ 661.4
        // lbs, shown as 661.
        assertEquals("661", text(row, R.id.species_round_weight_edittext));

        EditText weight = row.findViewById(R.id.species_product_weight_edittext);
        // setText between gaining and losing focus puts the whole value in one change, as a paste
        // would, rather than key by key as type does.
        weight.requestFocus();
        // 12345678.5 has eight digits before the point, so it is above the 9,999,999 limit.
        weight.setText("12345678.5");
        weight.clearFocus();
        // String.valueOf turns a missing error into "null", so no message fails as a mismatch
        // rather than with a NullPointerException.
        assertEquals("Must be less than 9,999,999", String.valueOf(weight.getError()));
    }

    /** Offal percentages that add up to 60 keep the offal screen open with its message, and add no catch row. */
    @Test
    public void offalToteNeedsPercentagesOfOneHundred() throws Exception {
        MainActivity main = session.openOffloadRecord();
        session.openCatch();
        shadowOf(main).clickMenuItem(R.id.action_add_offal_button);
        TestSupport.idleFor(200);
        RecyclerView tote = main.findViewById(R.id.species_recycler_view);
        // Position 0 of the tote list is the header with the category, state and form spinners and
        // the tote weight; position 1 is the first species row.
        View header = tote.findViewHolderForAdapterPosition(0).itemView;
        pick(header.findViewById(R.id.categorySpinner), 2);
        pick(header.findViewById(R.id.stateSpinner), 1);
        pick(header.findViewById(R.id.formSpinner), 1);
        type(header.findViewById(R.id.toteWeightEditText), "400");
        View species = tote.findViewHolderForAdapterPosition(1).itemView;
        type(species.findViewById(R.id.speciesAutoComplete), "Pacific Cod (222)");
        // With one species at 60, the percentages add up to 60 and not 100.
        type(species.findViewById(R.id.percentEditText), "60");

        // Back brings up an alert dialog; the test answers it with the neutral button and then
        // expects the percentage message.
        main.onBackPressed();
        TestSupport.idleFor(100);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        TestSupport.idleFor(100);

        assertEquals("Total percent must be 100", ShadowToast.getTextOfLatestToast());
        assertNotNull(main.findViewById(R.id.species_recycler_view));
        // Passes when the form has no "catch" key or an empty one; has is checked first, so
        // getJSONArray is never called on a missing key.
        assertFalse(session.form.loadJson().has("catch") && session.form.loadJson().getJSONArray("catch").length() > 0);
    }
}
