/*
 * Holds the vessels from a per-user synced JSON file in a map keyed by vessel id. It serves them
 * as a name-sorted list or by single id lookup. initForUser picks the file name, and parseJson
 * rebuilds the map from the vessels array. getVessel returns null until a parse has filled the
 * map.
 */
package com.lanleria.trawler.data;

import com.lanleria.trawler.sync.JsonSyncTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data manager that handles the per-user vessel data synchronised file.
 * Contains the information on all vessels in use.
 */

public class VesselDataManager extends JsonSyncTask {
    private HashMap<Integer, Vessel> vesselsById;

    public VesselDataManager() {
        super();
        jsonKey = "vessels";
    }

    @Override
    protected void parseJson(JSONObject json) throws JSONException {
        // The array is read before the map is replaced. A missing vessels key therefore throws and
        // leaves the previous map in place.
        JSONArray dataArray = json.getJSONArray("vessels");
        vesselsById = new HashMap<>();

        for (int i = 0; i < dataArray.length(); i++) {
            JSONObject item = dataArray.getJSONObject(i);

            Vessel vessel = new Vessel(item);
            // If two entries share an id, the later one replaces the earlier.
            vesselsById.put(vessel.vesselId, vessel);
        }
    }

    public ArrayList<ListData.ListEntry> getVesselItems(String listId) {
        // Any list id other than "vessels", in any letter case, returns null.
        if (listId.equalsIgnoreCase("vessels")) {
            ArrayList<ListData.ListEntry> data = new ArrayList<>();

            for (Map.Entry<Integer, Vessel> setEntry : vesselsById.entrySet()) {
                Vessel vessel = setEntry.getValue();
                data.add(new ListData.ListEntry(vessel));
            }

            // Case-insensitive by name, so "alder" sorts before "Birch".
            Collections.sort(data, new Comparator<ListData.ListEntry>() {
                @Override
                public int compare(ListData.ListEntry e1, ListData.ListEntry e2) {
                    return String.CASE_INSENSITIVE_ORDER.compare(e1.name, e2.name);
                }
            });

            return data;
        }

        return null;
    }

    public Vessel getVessel(int vesselId) {
        if (vesselsById != null) {
            return vesselsById.get(vesselId);
        }
        return null;
    }

    public void initForUser(String userId) {
        // Set the user to the provided code so this can be fetched per-user
        fileName = userId + "_vesselData.json";
    }

    public class Vessel {
        public int vesselId;
        public String vesselName;
        public int registrationNumber;

        /**
         * Throws JSONException if id, name or vrn is missing or of the wrong type. Thrown inside
         * parseJson, this stops the parse with the map only partly filled.
         */
        public Vessel(JSONObject json) throws JSONException {
            vesselId = json.getInt("id");
            vesselName = json.getString("name");
            registrationNumber = json.getInt("vrn");
        }
    }
}
