/*
 * Tests FactorCalculator.lookupFactor against two conversion factors placed on the TrawlerServer
 * singleton's species sync. Both are for species 7, state 2 and form 3: one has no vessel and is
 * 1.6, the other belongs to vessel 40 and is 1.75.
 */
package com.lanleria.trawler.forms2;

import static org.junit.Assert.assertEquals;

import com.lanleria.trawler.TrawlerServer;
import com.lanleria.trawler.data.ListData;
import com.lanleria.trawler.data.SpeciesConversionSync;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class FactorCalculatorTest {

    /**
     * Species list passed to lookupFactor; only id 7 is in it.
     */
    private ArrayList<ListData.ListEntry> species = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        species.add(new ListData.ListEntry(new JSONObject("{\"id\":7,\"name\":\"Sablefish\"}")));
        SpeciesConversionSync sync = new SpeciesConversionSync();
        sync.factors = new ArrayList<>();
        sync.factors.add(new SpeciesConversionSync.ConversionFactor(new JSONObject(
                "{\"id\":1,\"conversion_factor\":\"1.6\",\"species_id\":7,\"catch_state_id\":2,\"catch_form_id\":3}")));
        sync.factors.add(new SpeciesConversionSync.ConversionFactor(new JSONObject(
                "{\"id\":2,\"conversion_factor\":\"1.75\",\"species_id\":7,\"vessel_id\":40,\"catch_state_id\":2,\"catch_form_id\":3}")));
        // lookupFactor reads the factors from the singleton, so they must be installed there
        // rather than passed in.
        TrawlerServer.getInstance().speciesSync = sync;
    }

    @Test
    public void aVesselsOwnFactorWinsOverTheGeneralOne() {
        // Vessel 40 has its own factor, 1.75; vessel 41 has none, so the general 1.6 applies.
        assertEquals(1.75, FactorCalculator.lookupFactor(species, 7, 2, 3, 40), 0.0);
        assertEquals(1.6, FactorCalculator.lookupFactor(species, 7, 2, 3, 41), 0.0);
    }

    @Test
    public void noFactorWithoutAMatchingStateFormOrListedSpecies() {
        // State 5 has no factor at all, and species 8 is missing from both the species list and
        // the factors; each lookup returns 0.0 rather than throwing.
        assertEquals(0.0, FactorCalculator.lookupFactor(species, 7, 5, 3, 40), 0.0);
        assertEquals(0.0, FactorCalculator.lookupFactor(species, 8, 2, 3, 40), 0.0);
    }
}
