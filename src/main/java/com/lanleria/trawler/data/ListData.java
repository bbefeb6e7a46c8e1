/*
 * Parses the synced "lists" object into named lists of ListEntry, or into plain counts when a
 * list's value is an integer, and keeps the raw JSON so a list's original text can be returned.
 * Each parseJson call clears both maps first, so lookups reflect only the latest payload.
 * getSortedList rearranges one stored list so entries matching the given keys come first, then a
 * "-----" separator, then the rest by name. ListEntry parses one item and recurses through
 * parseList for nested sub_list arrays.
 */
package com.lanleria.trawler.data;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.lanleria.trawler.sync.JsonSyncTask;

public class ListData extends JsonSyncTask {

    /**
     * Kept so getListJson can return a list's original JSON text; null until the first parse.
     */
    private JSONObject rawLists;

    /**
     * Array values go to listsByName and integer values to countsByName; a value of any other type
     * is ignored by parseJson.
     */
    private HashMap<String, ArrayList<ListEntry>> listsByName = new HashMap<>();
    private HashMap<String, Integer> countsByName = new HashMap<>();


    public ListData() {
        this.fileName = "listMetaData.json";
        this.jsonKey = "lists";
    }


    /**
     * Shared by parseJson and ListEntry for sub_list; an entry missing id or name aborts the whole
     * list with JSONException.
     */
    private static ArrayList<ListEntry> parseList(JSONArray jsonEntries) throws JSONException {
        ArrayList<ListEntry> entries = new ArrayList<>();
        for (int i=0; i<jsonEntries.length(); i++) {
            JSONObject jsonEntry = jsonEntries.getJSONObject(i);
            ListEntry entry = new ListEntry(jsonEntry);
            entries.add(entry);
        }
        return entries;
    }


    @Override
    protected void parseJson(JSONObject jsonObject) throws JSONException {
        listsByName.clear();
        countsByName.clear();

        JSONObject lists = (JSONObject)jsonObject.getJSONObject("lists");
        this.rawLists = lists;

        for(Iterator iterator = lists.keys(); iterator.hasNext();) {
            String listName = (String)iterator.next();
            Log.i("ListData", listName);
            if(lists.get(listName) instanceof JSONArray) {
                JSONArray jsonEntries = lists.getJSONArray(listName);
                ArrayList<ListEntry> entries = parseList(jsonEntries);

                listsByName.put(listName, entries);
            }
            else if(lists.get(listName) instanceof Integer) {
                int count = lists.getInt(listName);
                countsByName.put(listName, count);
            }
        }
    }


    /**
     * Returns the stored list itself, or null for an unknown name or a name whose value was a
     * count.
     */
    public ArrayList<ListEntry> getList(String listName) {
        return listsByName.get(listName);
    }


    /**
     * Logs the stack trace and returns null when the name is absent or its value is not an array.
     */
    public String getListJson(String listName) {
        try {
            return rawLists.getJSONArray(listName).toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Works in place: it sorts the caller's keys list and reorders the stored list, which getList
     * then returns in the new order. Keys need at least 10 characters; for a key "0123456789Cod",
     * the text from index 10 ("Cod") is matched against entry names and the 11-character prefix
     * "0123456789C" orders the matched entries.
     */
    public ArrayList<ListEntry> getSortedList(String listName, List<String> keys) {
        ArrayList<ListEntry> src = listsByName.get(listName);
        ArrayList<ListEntry> sorted = new ArrayList<>();

            // Keys longer than 11 characters compare by their first 11 characters only; if either
            // is 11 or shorter the full strings compare.
            Collections.sort(keys, new Comparator<String>() {

                public int compare(String lhs, String rhs) {
                    if (lhs.length() > 11 && rhs.length() > 11) {
                            String lhsCut = lhs.substring(0, 11);
                            String rhsCut = rhs.substring(0, 11);
                            return lhsCut.compareTo(rhsCut);
                    } else {
                        return lhs.compareTo(rhs);
                    }
                }
            });

            // entries matching a key move to the top list, the separator entry is dropped
            for (Iterator<ListEntry> srcIt = src.iterator(); srcIt.hasNext();) {
                ListEntry se = srcIt.next();
                // Dropping any earlier "-----" entry keeps the separator from appearing twice when
                // the method runs again on the same stored list.
                if (se.name.equals("-----")) {
                    srcIt.remove();
                    continue;
                }
                for (String key : keys) {
                    // Matching is by substring, and the break stops an entry being added once per
                    // matching key.
                    if (se.name.contains(key.substring(10))) {
                        srcIt.remove();
                        sorted.add(se);
                        break;
                    }
                }
            }

            // An entry's sort key is the 11-character prefix of the last key in the sorted keys
            // list whose suffix its name contains; after the reverse below, the top group runs
            // from the highest prefix to the lowest.
            Collections.sort(sorted, new Comparator<ListEntry>() {

                public int compare(ListEntry lhs, ListEntry rhs) {
                    String lhsKey = "";
                    String rhsKey = "";
                    for (String key : keys) {
                        if(key.length() > 10) {
                            if(lhs.name.contains(key.substring(10))) {
                                lhsKey = key.substring(0,11);
                            }
                        }
                    }

                    for (String key : keys) {
                        if(key.length() > 10) {
                            if(rhs.name.contains(key.substring(10))) {
                                rhsKey = key.substring(0,11);
                            }
                        }
                    }
                    return lhsKey.compareTo(rhsKey);
                }
            });

            Collections.reverse(sorted);
            // Built with the name constructor, so the separator has id -2.
            ListEntry entry = new ListEntry("-----");
            sorted.add(entry);

        // String.compareTo is case-sensitive, so names starting in uppercase come before lowercase
        // ones.
        Collections.sort(src, new Comparator<ListEntry>() {

            public int compare(ListEntry lhs, ListEntry rhs) {
                return lhs.name.compareTo(rhs.name);
            }

        });

        // Final order is matched entries, then the separator, then the rest; the separator is
        // added even when no entry matched.
        src.addAll(0, sorted);

        return src;
    }


    public static class ListEntry {

        public String key;
        public String name;
        public String code = "";
        public int id;
        public int vesselId;
        public boolean invertebrate = false;

        public int count;

        public ArrayList<ListEntry> subItems;

        public String uuid = "";
        public String averagePieceWeight;

        public int primaryUnitType;

        /**
         * Only id and name are required; the other keys keep their defaults when absent.
         */
        public ListEntry(JSONObject jsonEntry) throws JSONException {

            id = jsonEntry.getInt("id");

            vesselId = jsonEntry.optInt("vessel_id");

            name = jsonEntry.getString("name");

            if(jsonEntry.has("uuid")) {
                uuid = jsonEntry.getString("uuid");
            }

            if(jsonEntry.has("code")) {
                code = jsonEntry.getString("code");
            }

            if(jsonEntry.has("key")) {
                key = jsonEntry.getString("key");
            }

            if(jsonEntry.has("average_piece_weight")) {
                // A JSON null, whose text is "null", becomes "0", so averagePieceWeight stays null
                // only when the key is missing.
                if(jsonEntry.get("average_piece_weight") == null || jsonEntry.get("average_piece_weight").toString().equals("null")) {
                    averagePieceWeight = "0";
                } else {
                    averagePieceWeight = jsonEntry.getString("average_piece_weight");
                }
            }

            if(jsonEntry.has("primary_unit_of_measure_type")) {
                // A null unit type leaves primaryUnitType at 0.
                if(jsonEntry.get("primary_unit_of_measure_type") != null && !jsonEntry.get("primary_unit_of_measure_type").toString().equals("null")) {
                    primaryUnitType = jsonEntry.getInt("primary_unit_of_measure_type");
                }
            }

            if(jsonEntry.has("invertebrate")) {
                invertebrate = jsonEntry.getBoolean("invertebrate");
            }

            JSONArray jsonSubList = jsonEntry.optJSONArray("sub_list");

            if(jsonSubList != null)                 {
                subItems = ListData.parseList(jsonSubList);
            }
        }

        public ListEntry(int id) {
            this.id = id;
        }


        /**
         * Used for the "-----" separator in getSortedList; its id is fixed at -2.
         */
        public ListEntry(String name) {
            this.name = name;
            id = -2;
        }


        /**
         * The vessel's registration number goes into count, so toString shows e.g. "Aurora (512)"
         * for vessel "Aurora" with number 512.
         */
        public ListEntry(VesselDataManager.Vessel vessel) {
            this.id = vessel.vesselId;
            this.name = vessel.vesselName;
            this.count = vessel.registrationNumber;
        }


        /**
         * Equality depends only on id, so entries with different names but the same id are equal.
         */
        @Override
        public boolean equals(Object obj) {
            return obj instanceof ListEntry && this.id == ((ListEntry)obj).id;
        }


        /**
         * A count of 0 hides the suffix; name "Cod" with count 3 gives "Cod (3)".
         */
        @Override
        public String toString() {
            if (count != 0)
                return name + " (" + count + ")";
            else
                return name;
        }
    }
}
