package com.lanleria.trawler.forms2;

import com.lanleria.trawler.TrawlerServer;
import com.lanleria.trawler.data.ListData;
import com.lanleria.trawler.data.SpeciesConversionSync;

import java.util.ArrayList;

/**
 * Looks up the species conversion factor (round weight per unit of the landed state and form) in
 * the factors downloaded by SpeciesConversionSync.
 */
public class FactorCalculator {

    /**
     * A factor must match species, catch state and catch form. One for this vessel wins over the
     * general one (vessel id -1). Returns 0 when the species is not in speciesList or no factor
     * matches.
     */
    public static double lookupFactor(ArrayList<ListData.ListEntry> speciesList, int speciesId, int stateId, int formId, int vesselId) {
        if (Helpers.findNameById(speciesId, speciesList) == null) {
            return 0;
        }
        SpeciesConversionSync conversionSync = TrawlerServer.getInstance().speciesSync;
        if (conversionSync == null || conversionSync.factors == null) {
            return 0;
        }
        double factor = 0;
        for (SpeciesConversionSync.ConversionFactor conversionFactor : conversionSync.factors) {
            if (conversionFactor.speciesId != speciesId || conversionFactor.catchStateId != stateId || conversionFactor.catchFormId != formId) {
                continue;
            }
            if (conversionFactor.vesselId == vesselId) {
                return Double.parseDouble(conversionFactor.conversionFactor);
            }
            if (conversionFactor.vesselId == -1) {
                factor = Double.parseDouble(conversionFactor.conversionFactor);
            }
        }
        return factor;
    }
}
