/*
 * Parses the synced species conversion factors, but only for users whose type is DSM; for any
 * other user the factors list stays empty. TrawlerActivity.currentUser must be set before parsing,
 * because its user type is read on every parse.
 */
package com.lanleria.trawler.data;

import com.lanleria.trawler.activities.TrawlerActivity;
import com.lanleria.trawler.authentication.UserInfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.lanleria.trawler.sync.JsonSyncTask;

public class SpeciesConversionSync extends JsonSyncTask {

    public ArrayList<ConversionFactor> factors;

    public SpeciesConversionSync() {
        this.fileName = "speciesConversionFactorsMetaData.json";
        this.jsonKey = "species_conversion_factors";
    }


    @Override
    protected void parseJson(JSONObject json) throws JSONException {
        factors = new ArrayList<>();
        JSONArray factorsJson = null;
        // A missing key is tolerated here and only fails below for a DSM user.
        if (json.has("species_conversion_factors")) {
            factorsJson = json.getJSONArray("species_conversion_factors");
        }
        // The user type is compared, ignoring case, with the toString of the DSM constant.
        if(TrawlerActivity.currentUser.getUserType().equalsIgnoreCase(UserInfo.UserType.DSM.toString())) {
            if (factorsJson == null) {
                // A DSM payload without the factor list fails the parse with an empty message.
                throw new JSONException("");
            }
            try {

                // A malformed factor ends the loop but keeps the factors parsed before it, because
                // the exception is caught here instead of being passed on.
                for (int j = 0; j < factorsJson.length(); j++) {
                    JSONObject factorJson = factorsJson.getJSONObject(j);
                    ConversionFactor factor = new ConversionFactor(factorJson);
                    factors.add(factor);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }


    public static class ConversionFactor {
        public int id;
        public int speciesId;
        public int vesselId;
        public int catchStateId;
        public int catchFormId;
        public String conversionFactor;


        /**
         * id and conversion_factor are required; species and vessel ids default to -1 when absent,
         * catch state and catch form ids to 0.
         */
        public ConversionFactor(JSONObject j) throws JSONException {
            id = j.getInt("id");
            speciesId = j.optInt("species_id", -1);
            vesselId = j.optInt("vessel_id", -1);
            catchStateId = j.optInt("catch_state_id");
            catchFormId = j.optInt("catch_form_id");
            conversionFactor = j.getString("conversion_factor");
        }
    }
}
