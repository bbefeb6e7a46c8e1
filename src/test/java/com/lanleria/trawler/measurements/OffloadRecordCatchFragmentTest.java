package com.lanleria.trawler.measurements;

import android.view.View;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import com.lanleria.trawler.R;
import com.lanleria.trawler.TestSupport;
import com.lanleria.trawler.activities.MainActivity;
import com.lanleria.trawler.dsm.DsmSession;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.lanleria.trawler.dsm.DsmSession.pick;
import static com.lanleria.trawler.dsm.DsmSession.text;
import static com.lanleria.trawler.dsm.DsmSession.type;
import static org.junit.Assert.assertEquals;

/** Jobs 35 and 37: the offload record's catch rows and the offal tote, from the dsm user's form. */
@RunWith(RobolectricTestRunner.class)
public class OffloadRecordCatchFragmentTest {
    private DsmSession session;

    @Before
    public void setUp() throws Exception {
        session = new DsmSession();
    }

    @After
    public void tearDown() {
        session.close();
    }

    /** Lingcod (102), Harbour Seafoods (502), Landed (601), Dressed (702), Frozen (802): the stand-in's factor is 1.5. */
    @Test
    public void catchRowGetsItsFactorAndRoundWeightAndIsSaved() throws Exception {
        MainActivity main = session.openOffloadRecord();
        session.openCatch();
        View row = session.catchRow("Lingcod", "Harbour Seafoods", 1, 2, 2);
        type(row.findViewById(R.id.species_product_weight_edittext), "200");
        type(row.findViewById(R.id.species_pieces_edittext), "12");

        assertEquals("1.5", text(row, R.id.species_conversion_edittext));
        assertEquals("300", text(row, R.id.species_round_weight_edittext));   // 200 x 1.5

        main.onBackPressed();
        TestSupport.idleFor(200);
        JSONObject saved = session.form.loadJson();
        assertEquals(0, saved.getInt("u_of_m"));
        JSONObject entry = saved.getJSONArray("catch").getJSONObject(0);
        assertEquals(102, entry.getJSONObject("species").getInt("mainId"));
        assertEquals(502, entry.getJSONObject("buyer_processor").getInt("mainId"));
        assertEquals(601, entry.getJSONObject("category").getInt("mainId"));
        assertEquals(702, entry.getJSONObject("state").getInt("mainId"));
        assertEquals(802, entry.getJSONObject("form").getInt("mainId"));
        assertEquals(200.0, entry.getDouble("weight"), 0);
        assertEquals(1.5, entry.getDouble("conversion_factor"), 0);
        assertEquals(300, entry.getInt("round_weight"));
        assertEquals(12, entry.getInt("pieces"));
        assertEquals("300", text(main.getWindow().getDecorView(), R.id.catch_summary_total_weight_textview));
    }
}
