/*
 * Backs a dropdown or autocomplete form field in one of two modes fixed by the constructor: plain
 * strings from the field's "items" array, or coded list entries fetched by "itemsKey" from the
 * server's sync data. In code mode the selection is held as ListEntry objects and saved as a JSON
 * object with mainId and, when the list has sub items, subId. In text mode it is held and saved as
 * the string itself. Choosing a main entry through setAdapterPosition refills the sub adapter from
 * that entry's sub items. Entries restored by loadJson carry only an id, so display and validation
 * swap in the adapter's matching entry first.
 */
package com.lanleria.trawler.preferences.fields.parent;

import android.app.Activity;
import android.content.Context;
import android.widget.ArrayAdapter;

import com.lanleria.trawler.TrawlerServer;
import com.lanleria.trawler.activities.TrawlerActivity;
import com.lanleria.trawler.adapters.DropdownAdapter;
import com.lanleria.trawler.adapters.ItemAdapter;
import com.lanleria.trawler.data.ListData;
import com.lanleria.trawler.forms2.Helpers;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ArrayFieldBase extends FormFieldBase {
    /**
     * Keys of the JSON object that toJson writes and loadJson reads in code mode.
     */
    public static final String MAIN_ID = "mainId";
    public static final String SUB_ID = "subId";
    private static final String TAG = "ArrayFieldBase";
    protected ArrayAdapter mainAdapter;
    protected ArrayAdapter subAdapter;
    protected String subListTitle;
    protected boolean hasSubItems;
    /**
     * True when entries come from itemsKey and are stored by id, false when they are plain strings
     * from items; set once and chooses the branch in every read and write below.
     */
    private final boolean useCodes;
    /**
     * Selected main entry. After loadJson it holds only an id until loadFullItem replaces it with
     * the adapter's stored entry.
     */
    private ListData.ListEntry currentItem;
    private ListData.ListEntry currentSubItem;
    private String text;
    /**
     * Placeholder kept at index 0 of the main adapter: a ListEntry in code mode, a String in text
     * mode. subPlaceholder heads the sub list while the main selection is at index 0.
     */
    private Object placeholder;
    private Object subPlaceholder;

    public ArrayFieldBase(final Context context, final JSONObject prefJson, int layoutId) throws JSONException {
        super(context, prefJson);
       // A present "items" array takes precedence over itemsKey; with neither key, getString
       // throws JSONException.
       if (prefJson.has("items")) {
            useCodes = false;
            ArrayList<String> items = Helpers.toStringList(prefJson.getJSONArray("items"));
            mainAdapter = new DropdownAdapter<String>(getContext(), layoutId, items);
       } else {
            useCodes = true;
            String key = prefJson.getString("itemsKey");
            // Lookup order: the vessel sync list, filtered by trip when itemFilter is set, then
            // the location sync vessel items if the first lookup gave null.
            ArrayList<ListData.ListEntry> items = TrawlerServer.getInstance().vesselSync.getList(key);
           if (prefJson.has("itemFilter") && items != null) {
               items = getFilteredListItems(prefJson, items);
           }
           if (items == null) {
                items = TrawlerServer.getInstance().locationSync.getVesselItems(key);
            }
            if (items == null) {
                throw new JSONException("attempted to use a list that's not in listData");
            }
           // Only the AutoCompleteField class gets an ItemAdapter; every other class gets a
           // DropdownAdapter.
           if (prefJson.has("class") && prefJson.getString("class").equals("AutoCompleteField")) {
               mainAdapter = new ItemAdapter(getContext(), layoutId, items);
           } else {
               mainAdapter = new DropdownAdapter<ListData.ListEntry>(getContext(), layoutId, items);
           }
            int listSize = items.size();
            // An empty list leaves hasSubItems false and subAdapter null.
            if (listSize <= 0) {
                return;
            }

            // the first entry may be a placeholder without sub items, so check the second one too
            ListData.ListEntry detectSubItems = items.get(0);

            if (listSize >= 2 && detectSubItems.subItems == null) {
                detectSubItems = items.get(1);
            }

            // Sub-item support is decided from this one entry; the sub adapter starts empty and
            // loadSubAdapter fills it.
            if (detectSubItems.subItems != null) {
                hasSubItems = true;
                subAdapter = new ArrayAdapter<ListData.ListEntry>(getContext(), layoutId);
                subListTitle = prefJson.optString("sublistTitle");
            }
        }
    }



    /**
     * Inserts a placeholder at index 0 unless it is already there. For the sub adapter, a main
     * selection at index 0 shows subPlaceholder; any other main position shows the main
     * placeholder.
     */
    private void addPlaceholder(ArrayAdapter adapter) {
        if (adapter == mainAdapter) {
            if (this.placeholder != null) {
                if (adapter.getPosition(this.placeholder) != 0) {
                    adapter.insert(this.placeholder, 0);
                }
            }
        }
        else {
            if (getAdapterPosition() == 0) {
                if (this.subPlaceholder != null) {
                    if (adapter.getPosition(this.subPlaceholder) != 0) {
                        adapter.insert(this.subPlaceholder, 0);
                    }
                }
            }
            else {
                if (adapter.getPosition(this.placeholder) != 0) {
                    adapter.insert(this.placeholder, 0);
                }
            }
        }
    }

    /**
     * An entry counts as chosen when it is non-null and its id is not -2.
     */
    private boolean itemIsValid(ListData.ListEntry listEntry) {
        if (listEntry == null) return false;
        if (listEntry.id == -2) return false;
        return true;
    }

    /**
     * Finds the item's index with getPosition, which compares using equals, and returns the
     * adapter's stored entry at that index, so an entry built from an id alone can be replaced by
     * the full one. Returns null when no match is found.
     */
    private ListData.ListEntry loadFullItem(ListData.ListEntry item, ArrayAdapter adapter) {
        int adapterIndex = adapter.getPosition(item);
        int adapterSize  = adapter.getCount();
        int index;

        if ((adapterIndex >= 0) && (adapterIndex < adapterSize)) {
            index = adapterIndex;
            return (ListData.ListEntry) adapter.getItem(index);
        }
        else {
            return null;
        }
    }

    /**
     * Rebuilds the sub list for currentItem. It clears the sub selection and rows, resolves an
     * id-only currentItem, then adds the placeholder followed by that entry's sub items. If
     * currentItem is null or not found in the main adapter, the sub list stays empty and
     * currentItem ends up null.
     */
    private void loadSubAdapter() {
        currentSubItem = null;
        subAdapter.clear();
        if (currentItem == null) return;

        if (currentItem.name == null) {
            currentItem = loadFullItem(currentItem, mainAdapter);
            if (currentItem == null) return;
        }

        if (currentItem.subItems != null) {
            addPlaceholder(subAdapter);
            subAdapter.addAll(currentItem.subItems);
        }
        else {
            addPlaceholder(subAdapter);
        }
    }

    /**
     * In code mode an id-only selection is resolved first so that toString sees the full entry.
     * Returns null when nothing is selected or the id is not in the list.
     */
    public String displayString() {
        if (useCodes) {
            if (currentItem == null) return null;
            if (currentItem.name == null) {
                currentItem = loadFullItem(currentItem, mainAdapter);
                if (currentItem == null) return null;
            }
            return currentItem.toString();
        }
        else {
            return text;
        }
    }

    /**
     * Returns -1 from getPosition when the selection is null or not in the adapter.
     */
    public int getAdapterPosition() {
        if (useCodes) return mainAdapter.getPosition(currentItem);
        else return mainAdapter.getPosition(text);
    }

    /**
     * Keeps only entries whose vesselId equals the trip field named by itemFilter, read for the
     * trip id stored in shared preferences; for example, a field value of "12" keeps entries with
     * vesselId 12. The context must be an Activity.
     */
    protected ArrayList<ListData.ListEntry> getFilteredListItems(JSONObject prefJson, ArrayList<ListData.ListEntry> items) throws JSONException {
        String key = prefJson.getString("itemFilter");
        ArrayList<ListData.ListEntry> filteredItems = new ArrayList<>();
        String topLevelTripId = (String) Helpers.readFromSharedPreferences((Activity) getContext(), "pref_selectedTopLevelRecord", "key_selectedTripId", String.class);
        String filterValue = TrawlerServer.getInstance().userSync.getTripField(topLevelTripId, key);
        for (ListData.ListEntry item : items) {
            if (item.vesselId == Integer.parseInt(filterValue)) {
                filteredItems.add(item);
            }
        }
        return filteredItems;
    }

    public int getSubAdapterPosition() {
        return subAdapter.getPosition(currentSubItem);
    }

    /**
     * In code mode this builds id-only entries from mainId and subId. A missing mainId leaves
     * currentItem null. A missing subId after a valid mainId leaves the sub list loaded with no
     * sub selection. loadSubAdapter must run before currentSubItem is set because it clears
     * currentSubItem.
     */
    @Override
    public void loadJson(Object jsonObj) {
        if (useCodes) {
            JSONObject json = Helpers.asJsonObject(jsonObj);
            currentItem = null;
            if (json == null) return;

            try {
                int itemId = json.getInt(MAIN_ID);
                currentItem = new ListData.ListEntry(itemId);
                if (hasSubItems) {
                    loadSubAdapter();
                    int subItemId = json.getInt(SUB_ID);
                    currentSubItem = new ListData.ListEntry(subItemId);
                }
            }
            catch (JSONException e) {
                // json invalid or doesn't have the field we are looking for
            }
        }
        else {
            text = Helpers.asString(jsonObj);
        }
    }

    /**
     * An out-of-range pos clears the selection. The field is marked in TrawlerActivity.fieldIds,
     * and the value is saved unless pos is 0, the index where the placeholder is inserted.
     */
    public void setAdapterPosition(int pos) {
        Object item = null;
        int adapterSize = mainAdapter.getCount();
        if ((pos >= 0) && (pos < adapterSize)) item = mainAdapter.getItem(pos);

        if (useCodes) {
            currentItem = (ListData.ListEntry) item;
            if (hasSubItems) loadSubAdapter();
        }
        else {
            text = (String) item;
        }

        TrawlerActivity.fieldIds.put(getKey(), 1);
        if (pos != 0) saveState(true);
    }

    /**
     * Same selection logic as setAdapterPosition, but it saves through saveState(). That path
     * applies the loading-form rules, also saves at pos 0 and leaves fieldIds alone.
     */
    public void setAdapterPositionAutoComplete(int pos) {
        Object item = null;
        int adapterSize = mainAdapter.getCount();
        if ((pos >= 0) && (pos < adapterSize)) item = mainAdapter.getItem(pos);

        if (useCodes) {
            currentItem = (ListData.ListEntry) item;
            if (hasSubItems) loadSubAdapter();
        }
        else {
            text = (String) item;
        }

        saveState();
    }

    /**
     * Builds the placeholder in the type the main adapter holds and inserts it at index 0. A title
     * of "Vessel" gives the sub placeholder "Select Vessel first".
     */
    public void setPlaceholder(String placeholder, String title) {
        if (useCodes) {
            this.placeholder = new ListData.ListEntry(placeholder);
        }
        else {
            this.placeholder = placeholder;
        }

        this.subPlaceholder = new ListData.ListEntry("Select " + title + " first");
        addPlaceholder(mainAdapter);
    }

    /**
     * An out-of-range pos clears the sub selection; the save runs in either case.
     */
    public void setSubAdapterPosition(int pos) {
        ListData.ListEntry item = null;
        int adapterSize = subAdapter.getCount();

        if ((pos >= 0) && (pos < adapterSize)) {
            item = (ListData.ListEntry) subAdapter.getItem(pos);
        }
        currentSubItem = item;
        saveState(true);
    }

    /**
     * Works like displayString, resolving an id-only sub entry against the sub adapter.
     */
    public String subDisplayString() {
        if (currentSubItem == null) return null;
        if (currentSubItem.name == null) {
            currentSubItem = loadFullItem(currentSubItem, subAdapter);
            if (currentSubItem == null) return null;
        }
        return currentSubItem.toString();
    }

    /**
     * Code mode writes ids only, for example {"mainId":5,"subId":7}. JSONObject.put with a null
     * value removes the key, so an entry with id -2 leaves its key out, just as no selection does.
     */
    @Override
    public Object toJson() {
        if (useCodes) {
            JSONObject json = new JSONObject();
            try {
                if (currentItem != null) {
                    if (currentItem.id == -2) {
                        json.put(MAIN_ID, null);
                    } else {
                        json.put(MAIN_ID, currentItem.id);
                    }
                }
                    if (currentSubItem != null) {
                        if (currentSubItem.id == -2) {
                            json.put(SUB_ID, null);
                        } else {
                            json.put(SUB_ID, currentSubItem.id);
                        }
                    }
                }
            catch (JSONException e) {
                e.printStackTrace();
            }
            return json;
        }
        else {
            return text;
        }
    }

    /**
     * A required code field needs a valid main item. With sub items, a chosen sub item is resolved
     * and checked. With none chosen, looking up null finds no entry, so the field fails. A
     * required text field fails when text is null or equals the placeholder.
     */
    @Override
    public boolean validateFormField() {
        if (isRequired) {
            if (useCodes) {
                if (!itemIsValid(currentItem)) return false;
                if (hasSubItems) {
                    if (currentSubItem != null) {
                        if (currentSubItem.name == null) {
                            currentSubItem = loadFullItem(currentSubItem, subAdapter);
                        }
                        return itemIsValid(currentSubItem);
                    }
                }
                if (hasSubItems) {
                    if (currentSubItem == null) {
                        currentSubItem = loadFullItem(currentSubItem, subAdapter);
                        return itemIsValid(currentSubItem);
                    }
                }
            }
            else {
                if (text == null) return false;
                // With no placeholder set, any non-null text passes, including an empty string.
                if (placeholder == null) return true;
                return !text.equals(placeholder);
            }
        }
        return true;
    }
}
