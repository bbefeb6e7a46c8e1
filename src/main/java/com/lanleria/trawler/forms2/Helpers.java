/*
 * Static helpers for the form screens: a network check, string and date validation, JSON
 * conversion, typed SharedPreferences access, Android version shims, and lookups by id, name, key,
 * uuid or code in named lists served by TrawlerServer's vesselSync. startFormFragment and
 * showTopLevelPrompt pack form data into Bundle arguments for a FormFragment and hand it to
 * MainActivity. State is shared through static fields here and on TrawlerActivity (fieldValues,
 * towOverlapChecks, fieldIds, currentUser). setCallback must run before countCatchWeight for the
 * total to reach a ProgressRecord.
 */
package com.lanleria.trawler.forms2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.lanleria.core.App;
import com.lanleria.trawler.R;
import com.lanleria.trawler.TrawlerServer;
import com.lanleria.trawler.activities.MainActivity;
import com.lanleria.trawler.activities.TrawlerActivity;
import com.lanleria.trawler.authentication.UserInfo;
import com.lanleria.trawler.data.FormDefinitionSync;
import com.lanleria.trawler.data.ListData;
import com.lanleria.trawler.dialogs.NoNetworkDialogFragment;
import com.lanleria.trawler.forms.FormFileStore;
import com.lanleria.trawler.forms.FormInstance;
import com.lanleria.trawler.forms.FormInstanceDatabase;
import com.lanleria.trawler.measurements.FormFragment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Helpers {

    public static String lastTag;
    /**
     * Replaced by every isValidDate or isValidDateStrict call, so it holds the parser for the last
     * pattern checked.
     */
    public static SimpleDateFormat dateParser;
    /**
     * Set through setCallback; countCatchWeight passes its total here when it is not null.
     */
    public static ProgressRecord callback;

    /**
     * A network counts as connected only if the active one has a Wi-Fi, cellular or Ethernet
     * transport. Any exception returns false with no dialog; otherwise the dialog appears only
     * when disconnected and showDialog is set, and activity must then be an AppCompatActivity for
     * the cast to succeed.
     */
    public static boolean isNetworkAvailable(Activity activity, boolean showDialog) {
        boolean connected = false;
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            Network activeNetwork = connectivityManager.getActiveNetwork();
            if (activeNetwork != null) {
                NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
                if (networkCapabilities != null) {
                    connected = networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        if (!connected && showDialog) {
            NoNetworkDialogFragment dialog = new NoNetworkDialogFragment();
            AppCompatActivity c = (AppCompatActivity) activity;
            dialog.show(c.getSupportFragmentManager(), "NoNetworkDialogFragment");
        }
        return connected;
    }

    public static boolean isNumeric(final String str) {
        // Optional minus, digits, then an optional dot followed by at least one digit: "-3.5"
        // passes, while ".5", "3." and "+3" fail.
        return str.matches("-?\\d+(\\.\\d+)?");
    }

    public static boolean isValidDate(String inDate, String format) {

        if (inDate == null) {
            return false;
        }

        // Non-lenient parsing rejects out-of-range fields such as a 13th month instead of rolling
        // them over, though DateFormat.parse still accepts trailing text after a valid prefix.
        dateParser = new SimpleDateFormat(format);
        dateParser.setLenient(false);

        try {
            dateParser.parse(inDate);
        } catch (ParseException pe) {
            return false;
        }
        return true;
    }

    /**
     * An empty array gives an empty list; any element that is not an object throws JSONException.
     */
    public static ArrayList<JSONObject> toJsonObjectList(JSONArray jsonArray) throws JSONException {
        ArrayList<JSONObject> result = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); ++i) {
            result.add(jsonArray.getJSONObject(i));
        }
        return result;
    }

    public static ArrayList<String> toStringList(JSONArray jsonArray) throws JSONException {
        ArrayList<String> result = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); ++i) {
            result.add(jsonArray.getString(i));
        }
        return result;
    }

    public static JSONObject asJsonObject(Object o) {
        // Returns null for null and for any other type, so callers get no exception from a wrong
        // type.
        if (o != null && o instanceof JSONObject) {
            return (JSONObject) o;
        }
        return null;
    }

    /**
     * Strings come back unchanged, other objects through toString, and null as an empty string.
     */
    public static String asString(Object o) {
        if (o != null && o instanceof String) {
            return (String) o;
        } else {
            if (o != null) {
                return o.toString();
            }
        }
        return "";
    }

    /**
     * Builds a FormFragment for a stored form file and passes its inputs as Bundle arguments. It
     * then records the selected form and, for new forms, fills TrawlerActivity.fieldValues before
     * showing the fragment.
     */
    public static void startFormFragment(final FormDataFile f, String formTitle, String formNumber, boolean showFormNumberField, String parentTripId, FormDefinitionSync.FormDefinition formDef, boolean isFormDownloaded, boolean isFormOffline, final MainActivity mainActivity, boolean isNew, String formId, FormInstanceDatabase instanceDatabase) {
        // The same FormDataFile backs both the Bundle JSON and this store, and the pair goes to
        // showFormFragment together.
        final FormFileStore storage = new FormFileStore(f, mainActivity);
        final Fragment formFragment;
        // Without a database the fragment uses its no-argument constructor.
        if (instanceDatabase != null)
            formFragment = new FormFragment(instanceDatabase);
        else
            formFragment = new FormFragment();
        Bundle args = new Bundle();
        args.putString(FormFragment.fileKey, FormStorage.formToJson(mainActivity.getUserId2(), f));
        args.putString(FormFragment.jsonKey, formDef.getFields().toString());
        args.putBoolean(FormFragment.newKey, isNew);
        args.putString("formNumber", formNumber);
        args.putBoolean("shouldShowFormNumber", showFormNumberField);
        args.putString("tripId", parentTripId);
        args.putString("formId", formId);
        // Only one title key is set: an empty formTitle falls back to the definition's title under
        // "formTitle", otherwise the instance title goes under "formInstanceTitle".
        if (formTitle.isEmpty()) {
            args.putString("formTitle", formDef.title);
        } else {
            args.putString("formInstanceTitle", formTitle);
        }
        args.putBoolean("isSingleton", formDef.singleton);
        args.putBoolean("isSubmittableSingleton", formDef.submittableSingleton);
        args.putBoolean("isFormDownloaded", isFormDownloaded);
        args.putBoolean("isFormOffline", isFormOffline);
        args.putBoolean("isEditable", formDef.editableAfterSubmission);

        // The validation key is left out when the definition has none.
        if (formDef.getValidation() != null)
            args.putString("startEndDateTimeValidation", formDef.getValidation().toString());

        formFragment.setArguments(args);

        // The selected form's uuid is persisted before the fragment is shown.
        Helpers.saveToSharedPreferences(mainActivity, "pref_selectedForm", "key_selectedFormId", f.getUuid());
        if (isNew) {
            // When a new form is created, record its details.
            TrawlerActivity.fieldValues.put("uuid", f.getUuid());
            // Trip and vessel ids are attached only for offline forms or submittable singletons,
            // with vessel_id read from userSync for the given trip.
            if (isFormOffline || formDef.submittableSingleton) {
                TrawlerActivity.fieldValues.put("top_level_id", parentTripId);
                TrawlerActivity.fieldValues.put("vessel_id", TrawlerServer.getInstance().userSync.getTripField(parentTripId, "vessel_id"));
            }

            // Stores isFormOffline for every new form, whatever its kind.
            TrawlerActivity.fieldValues.put("ad_hoc_hail", isFormOffline);
        }
        mainActivity.showFormFragment(formFragment, storage);
    }

    public static void showTopLevelPrompt(final MainActivity mainActivity, boolean editMode) {

        UserInfo userInfo = mainActivity.getUserInfo();

        // Skipper gets the skipper prompt, ASO the ASO prompt and any other type the DSM prompt;
        // the second assignment overrides the first only for Skipper.
        int resId = userInfo.getUserTypeAsEnum() == UserInfo.UserType.ASO ? R.raw.toplevelprompt_aso : R.raw.toplevelprompt_dsm;
        resId = userInfo.getUserTypeAsEnum() == UserInfo.UserType.Skipper ? R.raw.toplevelprompt_skipper : resId;

        InputStream inputStream = mainActivity.getResources().openRawResource(resId);
        JSONArray fields = null;
        String formTitle = null;
        boolean isTopLevelPrompt = false;

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        int i;
        try {
            // Copies the raw resource into memory byte by byte; an IOException stops the copy and
            // keeps what was read so far.
            i = inputStream.read();
            while (i != -1) {
                byteArrayOutputStream.write(i);
                i = inputStream.read();
            }
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            // Decoded with the platform default charset.
            String jsonText = byteArrayOutputStream.toString();

            JSONObject json = new JSONObject(jsonText);
            fields = json.getJSONArray("fields");
            isTopLevelPrompt = json.getBoolean("isTopLevelPrompt");
            formTitle = json.getString("formTitle");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Fragment fragment = new FormFragment();
        Bundle args = new Bundle();
        // Top-level prompts always open as new singletons with form number and trip id "0" and no
        // downloaded form.
        args.putString(FormFragment.jsonKey, fields.toString());
        args.putBoolean(FormFragment.newKey, true);
        args.putString("formNumber", "0");
        args.putString("tripId", "0");
        args.putString("formTitle", formTitle);
        args.putBoolean("isTopLevelPrompt", isTopLevelPrompt);
        args.putBoolean("isEditMode", editMode);
        args.putBoolean("isSingleton", true);
        args.putBoolean("isFormDownloaded", false);
        fragment.setArguments(args);
        mainActivity.showFragment(fragment);
    }

    public static void displayEntries(String delimitter, String trip_end_time, TextView nameTextView, TextView countTextView) {
        // Looks up the entry keyed by delimitter followed by trip_end_time, and does nothing when
        // it is absent or empty, leaving both views unchanged.
        if (TrawlerActivity.towOverlapChecks.containsKey(delimitter + trip_end_time) && TrawlerActivity.towOverlapChecks.get(delimitter + trip_end_time).getEntries().size() > 0) {
            Set<Map.Entry<String, String>> entries = TrawlerActivity.towOverlapChecks.get(delimitter + trip_end_time).getEntries().entrySet();
            Iterator<Map.Entry<String, String>> iterator = entries.iterator();
            StringBuilder names = new StringBuilder();
            StringBuilder counts = new StringBuilder();

            // Names and counts are appended in the same iteration, so line n of each view belongs
            // to the same entry.
            while (iterator.hasNext()) {
                Map.Entry<String, String> pair = iterator.next();
                names.append(pair.getKey());
                names.append("\n");
                counts.append(pair.getValue());
                counts.append("\n");
            }

            // Drops the trailing newline, so entries A=2 and B=5 give the views the lines A, B and
            // 2, 5 with no blank last line.
            names.replace(names.lastIndexOf("\n"), names.lastIndexOf("\n") + 1, "");
            counts.replace(counts.lastIndexOf("\n"), counts.lastIndexOf("\n") + 1, "");

            nameTextView.setText(names);
            countTextView.setText(counts);

        }
    }

    /**
     * Missing keys return the defaults "", 0, 0f or false, so an absent key cannot be told from a
     * stored default; any other expected type logs and returns null. A key stored under a
     * different type makes SharedPreferences throw ClassCastException.
     */
    public static Object
    readFromSharedPreferences(Activity activity, String preferencesName, String key, Class typeOfObjectExpected) {

        SharedPreferences sharedPreferences = activity.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);

        if (typeOfObjectExpected == String.class) {
            return sharedPreferences.getString(key, "");
        } else if (typeOfObjectExpected == Integer.class) {
            return sharedPreferences.getInt(key, 0);
        } else if (typeOfObjectExpected == Float.class) {
            return sharedPreferences.getFloat(key, 0f);
        } else if (typeOfObjectExpected == Boolean.class) {
            return sharedPreferences.getBoolean(key, false);
        } else {
            Log.e("Helpers", "readFromSharedPreferences failed!");
            Log.e("Helpers", "Unrecognized type for typeOfObjectExpected, please update this method's implementation to support the type if possible.");
            return null;
        }
    }

    public static <T> T readParcelableCompat(Parcel parcel, Class<T> cls) {
        // Android 13 and later use the typed overload; older versions read with the class loader
        // alone.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            ? parcel.readParcelable(cls.getClassLoader(), cls)
            : parcel.readParcelable(cls.getClassLoader());
    }

    /**
     * Writes synchronously with commit and returns true whether or not commit succeeded; null or
     * an unsupported type such as Long writes nothing and returns false.
     */
    public static boolean
    saveToSharedPreferences(Activity activity, String preferencesName, String key, Object objectToSave) {

        SharedPreferences sharedPreferences = activity.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        if (objectToSave instanceof String) {
            editor.putString(key, (String) objectToSave);
        } else if (objectToSave instanceof Integer) {
            editor.putInt(key, (int) objectToSave);
        } else if (objectToSave instanceof Float) {
            editor.putFloat(key, (float) objectToSave);
        } else if (objectToSave instanceof Boolean) {
            editor.putBoolean(key, (Boolean) objectToSave);
        } else {
            Log.e("Helpers", "saveToSharedPreferences failed!");
            Log.e("Helpers", "Unrecognized type for objectToSave, please update this method's implementation to support the type if possible.");
            return false;
        }
        editor.commit();
        return true;
    }

    public static void setCallback(ProgressRecord callback) {
        Helpers.callback = callback;
    }

    public static void showKeyboard(View v) {
        // A null view is ignored; the input method service comes from the application context.
        if (v != null) {
            InputMethodManager imm = (InputMethodManager) App.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Uses a lenient parser in the default locale and returns null when the text cannot be parsed.
     */
    public static Date parseDate(String dateString, String dateFormat) {

        SimpleDateFormat dateFormatObject = new SimpleDateFormat(dateFormat);

        Date parsedDate = null;

        try {
            parsedDate = dateFormatObject.parse(dateString);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return parsedDate;
    }

    public static void addAuthHeader(com.loopj.android.http.AsyncHttpClient result, String token) {
        // A token abc yields the header value Token token="abc".
        result.addHeader("Authorization", String.format("Token token=\"%s\"", token));
    }

    public static void scanMediaFile(Context context, FormDataFile dataFile) {
        // Cause the file to be picked up by the media scanner.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, dataFile.getUri()));
        }
    }

    public static int countCatchWeight(MainActivity mainActivity, FormInstanceDatabase formInstanceDatabase) {
        int countCatchWeight = 0;
        // Stays -1 unless the user is ASO; for ASO it becomes the id of one fixed uuid in the
        // observer utilization list, or -1 if that list lacks it.
        int speciesCatchTypeIdObserver = -1;
        if (mainActivity.getUserInfo().getUserTypeAsEnum() == UserInfo.UserType.ASO) {
            speciesCatchTypeIdObserver = Helpers.findIdByUuid("a11fc33f-ed78-4f3b-bf20-2f2342e3a5a2", "options_observer_set_species_catch_utilization_types");
        }
        // A JSONException inside one instance skips the rest of that instance's catches, but the
        // loop goes on with the next instance.
        for (int curFormInstance = 0; curFormInstance < formInstanceDatabase.getCount(); curFormInstance++) {
            try {
                FormInstance curForm = formInstanceDatabase.getFormInstance(curFormInstance);
                if (curForm != null) {

                    JSONObject currentFormJson = curForm.getFile().getJson();

                    if (currentFormJson != null && currentFormJson.has("catch") && currentFormJson.getJSONArray("catch").length() > 0) {
                        JSONArray tempCatches = currentFormJson.getJSONArray("catch");

                        for (int i = 0; i < tempCatches.length(); i++) {
                            JSONObject temp = tempCatches.getJSONObject(i);
                            // Skippers sum retained_weight; optInt gives 0 when the value cannot
                            // be read as a number and drops fractions, so 10 and 5.7 add up to 15.
                            if (mainActivity.getUserInfo().getUserTypeAsEnum() == UserInfo.UserType.Skipper) {
                                if (temp != null && temp.has("retained_weight")) {
                                    countCatchWeight += temp.optInt("retained_weight");
                                }
                            } else if (mainActivity.getUserInfo().getUserTypeAsEnum() == UserInfo.UserType.ASO) {
                                // For ASO, catch_utilization_type holds a JSON string that is
                                // parsed into an object, and weight counts only when its mainId
                                // equals the observer id. Other user types add nothing.
                                if (temp.has("catch_utilization_type")) {
                                    JSONObject utilizationType = new JSONObject(temp.getString("catch_utilization_type"));
                                    if (utilizationType.has("mainId") && speciesCatchTypeIdObserver == utilizationType.getInt("mainId"))
                                        countCatchWeight += temp.optInt("weight");
                                }
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The total is pushed to the registered callback as well as returned.
        if (Helpers.getCallback() != null) {
            Helpers.getCallback().setCount(countCatchWeight);
        }
        return countCatchWeight;
    }

    public static SharedPreferences getFormStatusPreferences(Context context) {
        return context.getSharedPreferences("form_status", Context.MODE_PRIVATE);
    }

    /**
     * Every list lookup below goes through this call, so each reads the current list from
     * vesselSync.
     */
    public static ArrayList<ListData.ListEntry> getFormItems(String listName) {
        return TrawlerServer.getInstance().vesselSync.getList(listName);
    }

    public static int findIdByName(String name, String listName) {
        // The first match wins, and -1 means not found, as in the other find methods.
        for (ListData.ListEntry entry : Helpers.getFormItems(listName)) {
            if (Objects.equals(entry.name, name)) return entry.id;
        }
        return -1;
    }

    public static int findIdByTrimmedName(String name, ArrayList<ListData.ListEntry> listEntries) {
        if (listEntries == null) return -1;
        for (ListData.ListEntry entry : listEntries) {
            // Both sides are trimmed, so " Cod " matches "Cod"; a null list gives -1.
            if (entry.name.trim().equals(name.trim())) return entry.id;
        }
        return -1;
    }

    public static int findIdByKey(String key, String listName) {
        for (ListData.ListEntry entry : Helpers.getFormItems(listName)) {
            if (Objects.equals(entry.key, key)) return entry.id;
        }
        return -1;
    }

    public static String findNameById(int id, ArrayList<ListData.ListEntry> listEntries) {
        // Takes the list itself rather than a list name, and returns null on a miss or a null
        // list.
        if (listEntries == null) return null;
        for (ListData.ListEntry entry : listEntries) {
            if (entry.id == id) return entry.name;
        }
        return null;
    }

    public static int findIdByUuid(String uuid, String listName) {
        ArrayList<ListData.ListEntry> entries = Helpers.getFormItems(listName);
        // A null list gives -1.
        if (entries == null) return -1;
        for (ListData.ListEntry entry : entries) {
            if (entry.uuid.equals(uuid)) return entry.id;
        }
        return -1;
    }

    public static ArrayList<Integer> getFilteredIds(String listName) {
        ArrayList<Integer> filterResult = new ArrayList<>();
        // Returns, in list order, the ids of entries whose uuid is one of the fixed uuids below,
        // leaving out all others.
        for (ListData.ListEntry entry : Helpers.getFormItems(listName)) {
            // Currently hardcoded.
            if (entry.uuid.equals("5211a2c8-01de-4900-bac8-8c517164c14e") ||
                    entry.uuid.equals("f90350f3-a0a8-4c13-b117-9c5bc2d090c3") ||
                    entry.uuid.equals("2433c082-9891-4eb2-8523-68e09c878470") ||
                    entry.uuid.equals("f8d848a8-c09b-452e-82c7-14db1299012e") ||
                    entry.uuid.equals("f2e981cc-ae4e-451b-8d92-6dde6c51c1fc") ||
                    entry.uuid.equals("d11a7ce8-3ed8-490f-b7bd-ed0a26d47736") ||
                    entry.uuid.equals("c0cf93ec-193d-46ed-96b4-8d662fc069a8") ||
                    entry.uuid.equals("c2937d10-c818-4554-92fa-4b15c6af8634") ||
                    entry.uuid.equals("31b55624-786f-461a-ba93-3434fe46a07a") ||
                    entry.uuid.equals("92d644de-f909-4b2b-85d0-033bdd05e879") ||
                    entry.uuid.equals("5f630a5c-6402-4f35-9de4-a161d5678990") ||
                    entry.uuid.equals("f296f8e5-2b70-428e-abb4-aa0bd71731ce") ||
                    entry.uuid.equals("c123bde8-4915-4c42-bba4-797cb9b179c5") ||
                    entry.uuid.equals("19ad4c2d-fcbf-402f-90a4-6de9fedca39a")) {
                filterResult.add(entry.id);
            }
        }
        return filterResult;
    }

    /**
     * Returns null on a miss, whereas getTitleById does the same lookup and returns "".
     */
    public static String getNameById(int id, String listName) {
        for (ListData.ListEntry entry : Helpers.getFormItems(listName)) {
            if (entry.id == id) return entry.name;
        }
        return null;
    }

    public static ArrayList<String> getStoredUserSpecies(Context context) {
        ArrayList<String> species = new ArrayList<>();
        SharedPreferences userSpeciesPref = context.getSharedPreferences("pref_stored_user_species", Context.MODE_PRIVATE);
        // Reads the string set stored under the current user's id, and a missing set gives an
        // empty list. Copying into a new list keeps callers from changing the set
        // SharedPreferences returned, and the order follows the set's iteration.
        Set<String> userSpeciesSet = userSpeciesPref.getStringSet(TrawlerActivity.currentUser.getUserId(), null);
        if (userSpeciesSet != null) {
            species.addAll(userSpeciesSet);
        }
        return species;
    }

    /**
     * Android 13 and later check the type; older versions cast unchecked, so a wrong type only
     * fails with ClassCastException where the caller uses the result.
     */
    public static <T extends Serializable> T getSerializableCompat(Bundle bundle, String key, Class<T> cls) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? bundle.getSerializable(key, cls)
                : (T) bundle.getSerializable(key);
    }

    /**
     * Same version split as getSerializableCompat, applied to Intent extras.
     */
    public static <T extends Serializable> T getSerializableExtraCompat(Intent intent, String key, Class<T> cls) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? intent.getSerializableExtra(key, cls)
                : (T) intent.getSerializableExtra(key);
    }

    /**
     * Returns the entry's code field, or "" when no id matches.
     */
    public static String getDescriptionById(int id, String listName) {
        for (ListData.ListEntry entry : Helpers.getFormItems(listName)) {
            if (entry.id == id)
                return entry.code;
        }
        return "";
    }

    /**
     * Matches on code, the field getDescriptionById returns, and gives -1 when none matches.
     */
    public static int findIdByDescription(String description, String listName) {
        for (ListData.ListEntry entry : Helpers.getFormItems(listName)) {
            if (entry.code.equals(description)) return entry.id;
        }
        return -1;
    }

    public static String getTitleById(int id, String listName) {
        for (ListData.ListEntry entry : Helpers.getFormItems(listName)) {
            if (entry.id == id)
                return entry.name;
        }
        return "";
    }

    public static ProgressRecord getCallback() {
        return callback;
    }

    public static String getUuidById(int id, String listName) {
        for (ListData.ListEntry entry : Helpers.getFormItems(listName)) {
            if (entry.id == id)
                return entry.uuid;
        }
        return "";
    }

    /**
     * Logs, shows a long toast, then returns MainActivity to its home state.
     */
    public static void showInvalidFormError(Exception e, MainActivity mainActivity) {
        e.printStackTrace();
        Toast.makeText(mainActivity, "Sorry, this form is invalid", Toast.LENGTH_LONG).show();
        mainActivity.resetToHome();
    }

    public static void showSaveError(Activity activity) {
        Log.e("Helpers", "Save disk error");
        Toast.makeText(activity, R.string.save_error_message, Toast.LENGTH_LONG).show();
    }

    /**
     * Hides using the view's window token, then clears focus from the view.
     */
    public static void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        view.clearFocus();
    }

    public static boolean hasZeroValue() {
        boolean hasZeroValue = false;
        // Reference comparison against the boxed zero.
        Integer zero = 0;
        Iterator it = TrawlerActivity.fieldIds.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry) it.next();
            if (pair.getValue() == zero)
                hasZeroValue = true;
        }
        return hasZeroValue;
    }

    /**
     * Same steps as isValidDate, including replacing the shared dateParser.
     */
    public static boolean isValidDateStrict(String inDate, String format) {

        if (inDate == null) {
            return false;
        }

        dateParser = new SimpleDateFormat(format);
        dateParser.setLenient(false);

        try {
            dateParser.parse(inDate);
        } catch (ParseException pe) {
            return false;
        }
        return true;
    }

    public static boolean containsId(int id, String listName) {
        // Objects.equals boxes both ints, so this is a plain id comparison that returns true on
        // the first match.
        for (ListData.ListEntry entry : Helpers.getFormItems(listName)) {
            if (Objects.equals(entry.id, id)) return true;
        }
        return false;
    }
}
