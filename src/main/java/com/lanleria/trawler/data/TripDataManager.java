package com.lanleria.trawler.data;

import android.app.Activity;

import com.lanleria.trawler.TrawlerServer;
import com.lanleria.trawler.authentication.UserInfo;
import com.lanleria.trawler.forms.FormFileStore;
import com.lanleria.trawler.forms2.FormDataFile;
import com.lanleria.trawler.forms2.FormStorage;
import com.lanleria.trawler.forms2.Helpers;
import com.lanleria.trawler.sync.JsonSyncTask;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data manager that handles the per-user trip data synchronised file.
 * Contains the information on all trips.
 */

public class TripDataManager extends JsonSyncTask {

    /**
     * Fields listed here are read with getBoolean and returned as "true" or "false"; every other
     * field is read with getString.
     */
    private static final String[] booleanFields = { "mandate_ssr_catch", "vessel_em_rtv"};

    private HashMap<Integer, JSONObject> tripsById;
    private HashMap<Integer, JSONObject> newTripsById;
    private FormStorage tripStorage;

    /**
     * Keys skipped when copying a trip's fields onto each of its hail records, so a hail never
     * holds the nested hail lists.
     */
    private static final List<String> hailFields = Arrays.asList(
            "hail_out",
            "hail_ins"
    );

    private String userId;

    public TripDataManager() {
        super();
        // The same key that parseJson reads the trip array from.
        jsonKey = "trips";
    }

    // Update the map of trip objects's json by ID
    // Iterate a JSONArray and update the Map with the new items

    private void mergeStoredTrips() {
        // Adds offline trips whose top_level_id is not already in tripsById. On a duplicate id the
        // server trip wins. Entries without an integer top_level_id are skipped. Needs both maps
        // built by parseJson.
        JSONArray fileTrips = tripStorage.getOfflineTrips();

        for (int i = 0; i < fileTrips.length(); i++) {
            try {
                int id = ((JSONObject) fileTrips.get(i)).getInt("top_level_id");
                if (containsTrip(id)) {
                    continue;
                } else {
                    newTripsById.put(id, (JSONObject) fileTrips.get(i));
                }
            } catch (JSONException ignored) {}
        }
        if (!newTripsById.isEmpty()) {
            tripsById.putAll(newTripsById);
        }
    }

    private void storeHail(JSONObject rawTrip, JSONObject hail) throws JSONException {
        // Save the trip data from the JSON into application storage
        int tripId = hail.getInt("hail_number");
        // Trip-level values overwrite any hail value with the same key. A hail without an integer
        // hail_number throws and aborts parseJson.
        for (Iterator<String> it = rawTrip.keys(); it.hasNext(); ) {
            String key = it.next();
            if (hailFields.contains(key)) continue;
            hail.put(key, rawTrip.get(key));
        }
        // Keyed by hail_number, so a later hail with the same number replaces an earlier one.
        tripsById.put(tripId, hail);
        persistTrip(tripId);
    }

    private void persistTrip(int tripId) throws NullPointerException {
        // Initialize files and folders for a trip with the given ID
        tripStorage.createFormFolder(tripId);
    }

    /**
     * A missing trip, a missing field or any text other than "true" (any case) reads as false.
     */
    private boolean readBoolean(String tripId, String fieldName) {
        // Safely read a boolean value without throwing anything
        String value = getTripField(tripId, fieldName);
        if (value == null) return false;
        return Boolean.parseBoolean(value);
    }

    /**
     * Looks only at trips added on this device, not the server ones. Returns null for a
     * non-numeric id or when none are pending.
     */
    private JSONObject getPendingTrip(String tripId) {
        if (newTripsById == null || newTripsById.isEmpty()) {
            return null;
        }
        try {
            int id = Integer.parseInt(tripId);
            return newTripsById.get(id);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Returns null for a non-numeric id, or when no trips have been parsed yet.
     */
    private JSONObject getTrip(String tripId) {
        if (tripsById == null || tripsById.isEmpty()) {
            return null;
        }
        try {
            int id = Integer.parseInt(tripId);
            return tripsById.get(id);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private boolean containsTrip(int num) {
        return tripsById.containsKey(num);
    }


    /**
     * Forms are looked up under the old id, so in replaceTripVessel this runs before the folder is
     * renamed.
     */
    private void saveTripForms(int hail_number, int vesselId, boolean mandateSsrCatch, boolean vesselEmRtv, String old_user_id, Activity activity) {
        // Write the trip fields into every form file of the trip
        List<FormDataFile> formFiles = tripStorage.listFormsForUser(old_user_id);

        for (FormDataFile f : formFiles) {
            FormFileStore form = new FormFileStore(f, activity);
    
            form.save("top_level_id", hail_number);
            form.save("vessel_id", vesselId);
            form.save("mandate_ssr_catch", mandateSsrCatch);
            form.save("vessel_em_rtv", vesselEmRtv);
    
        }
    }

    @Override
    protected void parseJson(JSONObject json) throws JSONException {
        JSONArray dataArray = json.getJSONArray("trips");
        // Both maps are rebuilt on every parse. Locally added trips come back only through
        // mergeStoredTrips at the end.
        tripsById = new HashMap<>();
        newTripsById = new HashMap<>();

        for (int i = 0; i < dataArray.length(); i++) {
            JSONObject item = dataArray.getJSONObject(i);
            // Store trips by id so they can be found in storage
            UserInfo userInfo = TrawlerServer.getInstance().getActivity().getUserInfo();
            UserInfo.UserType userType = userInfo.getUserTypeAsEnum();
            // DSM users get only hail-in records and Skipper users only hail-out records. Other
            // types get both.
            if(userType != UserInfo.UserType.DSM) {
                final JSONObject outValue = item.optJSONObject("hail_out");

                if (outValue != null) {
                    storeHail(item, outValue);
                }
            }

            if(userType != UserInfo.UserType.Skipper) {
                final JSONArray inValue = item.optJSONArray("hail_ins");

                if (inValue != null) {

                    for (int j = 0; j < inValue.length(); j++) {
                        final JSONObject val = inValue.getJSONObject(j);

                        storeHail(item, val);

                    }
                }
            }
        }

        // Runs last so server trips take precedence over stored offline trips with the same id.
        mergeStoredTrips();
    }

    public void addNewTrip(String hail_number, VesselDataManager.Vessel vessel, boolean mandateSsrCatch) {
        // hail_number must parse as an int. A NumberFormatException is not caught here. New trips
        // always get vessel_em_rtv true.
        JSONArray fileTrips = tripStorage.getOfflineTrips();
        JSONArray newTrips = new JSONArray();

        // The stored array is copied through its text. When nothing is stored, the saved list
        // holds only the new trip.
        if (fileTrips != null) {
            try {
                newTrips = new JSONArray(fileTrips.toString());
            } catch (JSONException ignored) {}
        }

        // Build the record of the new trip
        JSONObject newTrip = new JSONObject();

        try {
            newTrip.put("top_level_id", Integer.parseInt(hail_number));
            newTrip.put("vessel_id", vessel.vesselId);
            newTrip.put("vessel", vessel.vesselName);
            newTrip.put("mandate_ssr_catch", mandateSsrCatch);
            newTrip.put("vessel_em_rtv", true);

        } catch (JSONException ignored) {}

        newTrips.put(newTrip);

        // Update the map and save it back to the file
        for (int i = 0; i < newTrips.length(); i++) {
            try {
                newTripsById.put(Integer.parseInt(hail_number), (JSONObject) newTrips.get(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        tripsById.put(Integer.parseInt(hail_number), newTrip);

        // A failed save only shows an error. The in-memory maps already hold the trip.
        if (!tripStorage.saveOfflineTrips(newTrips)) {
            Helpers.showSaveError(TrawlerServer.getInstance().getActivity());
        }

        // Create form files
        persistTrip(Integer.parseInt(hail_number));
    }

    // Delete record of old trip ID and replace with record using new ID
    public void replaceTripVessel(String old_user_id, String hail_number, VesselDataManager.Vessel vessel, boolean mandateSsrCatch, Activity activity) {
        // The stored record at the old id keeps its other fields, with id, vessel and flags
        // overwritten. If the old id is not stored, the maps get an empty object under the new id.
        JSONArray fileTrips  = tripStorage.getOfflineTrips();
        int previousUserIndex = tripStorage.indexOfTrip(fileTrips, old_user_id);
        JSONObject newTrip = new JSONObject();

        // Store a copy of the pre-existing trip data at the defined location
        if (previousUserIndex != -1) {
            try {
                newTrip = new JSONObject(fileTrips.getJSONObject(previousUserIndex).toString());
            } catch (JSONException ignored) {}

            try {
                newTrip.put("top_level_id", Integer.parseInt(hail_number));
                newTrip.put("vessel_id", vessel.vesselId);
                newTrip.put("vessel", vessel.vesselName);
                newTrip.put("mandate_ssr_catch", mandateSsrCatch);
                newTrip.put("vessel_em_rtv", true);
                // The updated copy goes back at the same index, keeping the stored order.
                fileTrips.put(previousUserIndex, newTrip);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Update the map entries to use a new key
        newTripsById.remove(Integer.parseInt(old_user_id));
        // Removal comes before put, so when the old and new ids are equal the record is kept, not
        // dropped.
        newTripsById.put(Integer.parseInt(hail_number), newTrip);
        tripsById.remove(Integer.parseInt(old_user_id));
        tripsById.put(Integer.parseInt(hail_number), newTrip);

        if (!tripStorage.saveOfflineTrips(fileTrips)) {
            Helpers.showSaveError(TrawlerServer.getInstance().getActivity());
        }

        saveTripForms(Integer.parseInt(hail_number), vessel.vesselId, mandateSsrCatch, true, old_user_id, activity);

        // The folder is renamed only when the id actually changed.
        if (!old_user_id.equals(hail_number)) {
            tripStorage.renameUserFormFolder(old_user_id, hail_number);
        }
    }

    /**
     * Reads only trips added on this device, while getTripField reads all trips. A missing or
     * non-boolean flag gives null.
     */
    public String getTripValue(String tripId, String fieldId) {
        // Read the value of any field id, including those we add to the schema
        // Evaluate the matching data types and attempt to return a common string
        String value;
        try {
            JSONObject trip = getPendingTrip(tripId);
            if (trip == null) return null;

            if (Arrays.asList(booleanFields).contains(fieldId)) {
                value = Boolean.toString(trip.getBoolean(fieldId));
            } else {
                value = trip.getString(fieldId);
            }
        } catch (JSONException e) {
            return null;
        }
        return value;
    }

    /**
     * Returns null for an unknown trip or a missing field. getString turns numbers into text, so
     * vessel_id 12 gives "12".
     */
    public String getTripField(String tripId, String fieldId) {
        // Read the value of any field id, including those we add to the schema
        // Evaluate the matching data types and attempt to return a common string
        String value;
        JSONObject trip = getTrip(tripId);
        if (trip == null) return null;

        try {
            if (Arrays.asList(booleanFields).contains(fieldId)) {
                value = Boolean.toString(trip.getBoolean(fieldId));
            } else {
                value = trip.getString(fieldId);
            }
        } catch (JSONException e) {
            return null;
        }
        return value;
    }

    // Functions below are for querying the raw trip values

    public String getVesselId(String tripId) {
        return getTripField(tripId, "vessel_id");
    }

    public boolean isMandateSsrCatch(String tripId) {
        return readBoolean(tripId, "mandate_ssr_catch");
    }

    public boolean isVesselEmRtv(String tripId) {
        return readBoolean(tripId, "vessel_em_rtv");
    }

    public void initForUser(String userId) {
        // Initialize the trips for the user
        this.userId = userId;
        // Must be called before any trip operation, since tripStorage is null until then. For
        // example, user "42" uses "42_tripData.json".
        fileName = this.userId + "_tripData.json";
        tripStorage = new FormStorage(this.userId);

    }
}
