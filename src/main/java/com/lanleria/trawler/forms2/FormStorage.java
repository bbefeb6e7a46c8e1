/*
 * Stores form data, trip caches and backups as documents under a user-chosen storage tree,
 * building a fixed folder hierarchy on demand. Paths are resolved top-down: the tree from
 * preferences, an app folder, a folder per user ID, then formdata/{trip}/{formType}/{file}, with
 * backups and trip caches beside formdata in the user folder. Most folder lookups find or create
 * each level, so a missing tree URI makes every path method return null, and a null user ID does
 * the same for the user-folder paths. Forms are handled as FormDataFile objects. toJson turns one
 * into a small JSON locator and fromJson resolves it back. migrateExistingForms copies forms from
 * an older layout into the current one once per user.
 */
package com.lanleria.trawler.forms2;

import android.net.Uri;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;

import com.lanleria.core.App;
import com.lanleria.core.preferences.AppPreferences;
import com.lanleria.trawler.data.FormDefinitionSync;
import com.lanleria.trawler.tow.docfile.DocFileHelper;
import com.lanleria.trawler.tow.docfile.DocumentEntry;
import com.lanleria.trawler.model.Trip;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * High-level form storage on top of the document file utilities
 */
public class FormStorage {
    /**
     * Tag for the Android log calls made during migration.
     */
    static String logTag = "FormDataStorage";
    /**
     * Names the per-user folder under the app folder; when null, userRootFolder and the paths
     * built from it return null.
     */
    String userId;

    /** Create Manager for user
     * @param user_id
     */
    public FormStorage(String user_id) {
        userId = user_id;
    }

    // Private Folder Utilities
    private DocumentFile userRootFolder() {
        if (userId == null) {
            return null;
        }
        return userFolder(userId);
    }

    /**
     * Find user Folder container for all their own data
     * @param uid: user ID string
     * @return DocumentFile Object for the folder ({Root}/{AppName}/{username})
     */
    private static DocumentFile userFolder(String uid) {
        // Chain of tree root, then app folder, then a child directory named by the user ID; a
        // missing root short-circuits to null.
        DocumentFile parent = appRootFolder();
        if( parent == null) {
            return null;
        }
        return DocFileHelper.findOrCreateDir(parent, uid);
    }

    /**
     * Read text from a DocumentFile as a String
     * @return the text, or an empty string on error
     */
    public static String readText(DocumentFile doc) {
        // Starts empty so a read IOException yields "" instead of propagating; readJson and
        // getOfflineTrips treat "" as no content.
        String text = "";
        try {
            text = FormFileUtils.readStringFromUri(doc);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return text;
    }

    public static JSONObject readJson(FormDocument doc) {
        String jsonText = "";
        JSONObject object = null;
        try {
            jsonText = readText(doc.getDocument());
            // Empty text becomes an empty object, and malformed JSON also falls back to an empty
            // object in the catch, so callers get a usable object in both cases.
            if( jsonText.isEmpty() ) {
                object = new JSONObject("{}");
            } else {
                object = new JSONObject(jsonText);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            object = new JSONObject();
        }
        return object;
    }

    public static Object readObject(DocumentFile doc) {
        // Any read or class-resolution failure returns null, which loadTrips turns into an empty
        // map.
        Object object = null;
        try {
            object = FormFileUtils.readObjectFromUri(doc);
        } catch ( FileNotFoundException e ) {
            object = null;
            e.printStackTrace();
        } catch (IOException e) {
            object = null;
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            object = null;
            e.printStackTrace();
        }
        return object;
    }

    private void writeFormText(DocumentFile parent, String filename, String text) throws IOException {
        // The document for filename is obtained through findOrCreateFolder under parent and its
        // content replaced with text; an IOException reaches the caller, which in the migration
        // ends the run before the flag is written.
        DocumentFile folder = DocFileHelper.findOrCreateFolder(parent, filename);
        FormFileUtils.writeStringToUri(folder, text);
        return;
    }

    public static void createTextFile(DocumentFile docFile, String text) throws IOException {
        // Used by saveFormJson; it writes through writeLineToUri, while writeTextFile below uses
        // writeStringToUri.
        FormFileUtils.writeLineToUri(docFile, text);
    }

    public static void writeTextFile(DocumentFile docFile, String text) throws IOException {
        FormFileUtils.writeStringToUri(docFile, text);
    }

    public static void writeObject(DocumentFile docFile, Object object) {
        // Serialization failures are printed and swallowed, so saveTrips and writeFormDatabase
        // can't tell whether the write succeeded.
        try {
            FormFileUtils.writeObjectToUri(docFile, object);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }
    //* Export as JSON payload
    public static String formToJson(String userid, FormDataFile form) {
        // A throwaway instance is built so the locator carries the given user ID.
        FormStorage fs = new FormStorage(userid);
        return fs.toJson(form);
    }

    public static boolean fileExists(DocumentFile docFile) {
        return docFile.exists();
    }

    // Find an existing form file without creating it
    private DocumentFile findFormFile(String tripId, String formType, String filename) {
        // Returns null when no child named filename exists, though tripFolder still creates the
        // trip and form-type folders above it.
        DocumentFile folder = tripFolder(tripId, formType);
        DocumentFile form = DocFileHelper.findChildDir(folder, filename);
        return form;
    }

    //* Return the root folder to back up Trawler files to
    private DocumentFile backupFolder() {
        return backupFolderFor(userId);
    }

    private static DocumentFile backupFolderFor(String uid) {
        DocumentFile userRoot = userFolder(uid);
        if( userRoot == null) {
            return null;
        }
        // Backups live in {user folder}/backups; saveFormFile adds trip and form-type levels below
        // it.
        return DocFileHelper.findOrCreateDir(userRoot, "backups");
    }

    private DocumentFile formDataFolder() {
        DocumentFile userRoot = userRootFolder();
        if( userRoot == null ) {
            return null;
        }
        // Root of the current layout, {user folder}/formdata; null when the user folder can't be
        // resolved.
        return DocFileHelper.findOrCreateDir(userRoot, "formdata");
    }



    private static DocumentFile appRootFolder() {
        DocumentFile root = rootFolder();
        if (root == null) {
            return null;
        }
        // Comparing names keeps a tree that already points at the app folder from getting a
        // second, nested app folder inside it.
        if (Objects.equals(root.getName(), App.getAppName())) {
            // We are looking in the right folder so just return it
            return root;
        }

        // Find or create the app's folder below the root
        return DocFileHelper.findOrCreateDir(root, App.getAppName());
    }

    /**
     * Convert a JSON payload into a FormDataFile object
     * @return the form, or null if the payload can't be parsed
     */
    public static FormDataFile fromJson(String jsonStr) {
        JSONObject json = null;
        try {
            json = new JSONObject(jsonStr);
            // Each of the four keys written by toJson is required; a missing key throws
            // JSONException, caught below, and the result is null.
            String userId = json.getString("user_id");
            String tripId = json.getString("trip_id");
            String formType = json.getString("form_type");
            String filename = json.getString("filename");
            FormStorage fs = new FormStorage(userId);
            // getFormFile creates the file when it is missing, so resolving a locator for a form
            // that was never saved creates a new file.
            FormDataFile form = fs.getFormFile(tripId, formType, filename);
            return form;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    private DocumentFile findOrCreateFormFile(String tripId, String formType, String filename) {
        DocumentFile form = findFormFile(tripId, formType, filename);
        if( form != null ) {
            return form;
        }
        DocumentFile folder = tripFolder(tripId, formType);
        // Reached only when findFormFile found nothing; the file named filename is created in the
        // form-type folder with an empty MIME type.
        form = folder.createFile("", filename);
        return form;
    }

    /**
     * Form folders are formdata/{tripId}/{formType}; userFormFolder receives the trip ID here, so
     * its first level is keyed by trip.
     */
    private DocumentFile tripFolder(String tripId, String formType) {
        DocumentFile userFolder = userFormFolder(tripId);
        DocumentFile tripFolder = DocFileHelper.findOrCreateDir(userFolder, formType);

        return tripFolder;
    }

    private static DocumentFile rootFolder() {
        // The tree URI comes from preferences; without one nothing below can be resolved.
        Uri treeUri = AppPreferences.getTreeUri();
        if (treeUri == null) {
            return null;
        }
        DocumentFile root = DocumentFile.fromTreeUri(App.getContext(), treeUri);
        if (root == null) {
            return null;
        }
        return root;
    }

    /**
     * The argument becomes the first folder name under formdata: tripFolder passes a trip ID,
     * while listFormsForUser, resolveFormFile, renameUserFormFolder and deleteUserFolder pass a
     * uid.
     */
    private DocumentFile userFormFolder( String uid ) {
        DocumentFile formDataFolder = formDataFolder();
        if( formDataFolder == null ) {
            return null;
        }
        DocumentFile tripFolder = DocFileHelper.findOrCreateDir(formDataFolder, uid);
        return tripFolder;
    }

    public DocumentFile tripsFile() {
        DocumentFile userRoot = userRootFolder();
        if( userRoot == null ) {
            return null;
        }
        // Serialized trips map for this user, read by loadTrips and written by saveTrips.
        return DocFileHelper.findOrCreateFolder(userRoot,"trips.ser");
    }

    public JSONArray getOfflineTrips() {
        String jsonText;
        JSONArray trips;

        try {
            DocumentFile file = offlineTripsFile();
            jsonText = readText(file);
            // An empty file or a failed read gives an empty array, and malformed JSON is caught
            // and also gives an empty array.
            if( jsonText.isEmpty() ) {
                trips = new JSONArray();
            } else {
                trips = new JSONArray(jsonText);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            trips = new JSONArray();
        }
        return trips;
    }

    public void migrateExistingForms() {
        DocumentFile rootFolder = rootFolder();
        if( rootFolder == null ) {
            return;
        }
        Log.i(logTag,"migrateExistingForms: " + rootFolder.getUri());
        // The flag document sits at the tree root, outside the app and user folders, and holds one
        // key per migrated user ID in a single JSON object.
        DocumentFile flagDocument = DocFileHelper.findOrCreateFolder(rootFolder, "migration");
        FormDocument migration = new FormDocument( flagDocument );

        try {
            JSONObject flagJson = readJson(migration);
            if( flagJson.has(userId) ) {
                // We have already performed the migration for this user
                return;
            }
            // See if old formdata exists
            DocumentFile formData = DocFileHelper.findChildDir(rootFolder, "formdata");
            // Each early return below skips writing the flag, so the search is repeated on later
            // calls.
            if( formData == null ) {
                return;
            }
            // Old layout is {tree root}/formdata/{userId}/{tripId}/{formType}/{file}; forms are
            // copied to {tripId}/{formType}/{file} under the user's own formdata folder.
            DocumentFile userFolder = DocFileHelper.findChildDir(formData, userId);
            if (userFolder == null) {
                return;
            }
            // How many trips do we have?
            DocumentEntry[] tripEntries = DocFileHelper.listEntries( userFolder );
            if( tripEntries.length == 0 ) {
                return;
            }

            // Create the path for forms
            DocumentFile formsFolder = formDataFolder();
            Log.d(logTag,"migrateUsersExistingForms: formDataFolderUri" + formsFolder.getUri());

            // Copy the old forms to the new location
            for (DocumentEntry tripEntry : tripEntries) {
                String tripId = tripEntry.getName();
                // Only trip folders whose names start with this fixed prefix are copied; all
                // others are logged and skipped.
                if (!(tripId.startsWith("4481"))) {
                    Log.i(logTag, "migrateUsersExistingForms: Skipping: " + tripId );
                    continue;
                }
                Log.i(logTag, "migrateUsersExistingForms trip: " + tripId);
                DocumentEntry[] formTypeEntries = DocFileHelper.listEntries(tripEntry.getDocument());
                if (formTypeEntries.length == 0) {
                    continue;
                }
                // The destination trip folder is created only for trips with at least one
                // form-type entry; the form-type folder below follows the same rule.
                DocumentFile tripFormsFolder = DocFileHelper.findOrCreateDir(formsFolder, tripId);

                for (DocumentEntry formTypeEntry : formTypeEntries) {
                    String formType = formTypeEntry.getName();
                    Log.i(logTag, "migrateUsersExistingForms formType: " + formType);
                    DocumentEntry[] formEntries = DocFileHelper.listEntries(formTypeEntry.getDocument());
                    if (formEntries.length == 0) {
                        continue;
                    }
                    DocumentFile formTypeFolder = DocFileHelper.findOrCreateDir(tripFormsFolder, formType);
                    for (DocumentEntry entry : formEntries) {
                        String fileName = entry.getName();
                        Log.i(logTag, "migrateUsersExistingForms form: " + fileName );
                        // The serialized form database file is not copied.
                        if( fileName.equals("form_database.trawler")) {
                            Log.d(logTag, "migrateUsersExistingForms: skipping " + fileName );
                            continue;
                        }
                        // isNew is false because the file already exists in the old layout.
                        FormDocument formFile = new FormDataFile(entry.getDocument(), tripId, formType, fileName, false);
                        JSONObject formJson = formFile.getJson();
                        Calendar cuttOffDate = Calendar.getInstance();
                        // The cutoff takes year, month and day from this call but keeps the
                        // current time of day from getInstance; Calendar months count from zero.
                        cuttOffDate.set(2024,1,21);
                        long millis = formFile.getDocument().lastModified();
                        Calendar modDate = Calendar.getInstance();
                        modDate.setTimeInMillis(millis);
                        Log.d(logTag, "migrateUsersExistingForms: formFile modified date: " + modDate);
                        // Forms without a start_date are judged by the file's last-modified time:
                        // earlier than the cutoff is skipped, otherwise the JSON is copied.
                        if( !formJson.has("start_date")) {
                            if( (modDate.compareTo(cuttOffDate)) < 0 ) {
                                // Skip processing this file
                                continue;
                            }
                            writeFormText(formTypeFolder, fileName, formJson.toString());
                        } else {
                            // A JSONException here ends the whole migration without setting the
                            // flag.
                            String startDate = formJson.getString("start_date");
                            if (startDate.isEmpty()) {
                                continue;
                            }
                            // Dates are parsed as month/day/four-digit year. A form dated on the
                            // cutoff day parses to midnight, which is earlier than the cutoff's
                            // carried-over time of day, so it is skipped too.
                            SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy");
                            Calendar formDate = Calendar.getInstance();
                            try {
                                formDate.setTime(format.parse(startDate));
                            } catch (ParseException e) {
                                // A start date that can't be read is skipped like an empty one.
                                continue;
                            }
                            if ((formDate.compareTo(cuttOffDate)) < 0) {
                                continue;
                            }
                            writeFormText(formTypeFolder, fileName, formJson.toString());
                        }
                        Log.i(logTag, "migrateUsersExistingForms: copied " + fileName);
                    }
                }
            }
            // Only the presence of the user's key is checked at the start; the stored value isn't
            // read back here.
            flagJson.put(userId,14);
            writeTextFile(flagDocument, flagJson.toString());
        } catch (IOException | JSONException e) {
            Log.w(logTag, "migrateUsersExistingForms: old form migration failed " + userId );
            return;
        }
    }

    public void renameUserFormFolder(String oldUid, String newUid) {
        DocumentFile userFolder = userFormFolder(oldUid);
        // Renames the first-level folder under formdata named oldUid; everything inside keeps its
        // path below it.
        userFolder.renameTo(newUid);
    }

    //* Create the old database file.
    public void writeFormDatabase( String tripId, String formType, Object obj ) {
        // Where do we write
        DocumentFile folder = tripFolder(tripId, formType);
        // Delete the old
        String fileName = "form_database.trawler";
        // An existing database file is deleted and a fresh one created, so the serialized object
        // replaces the old content instead of being written over it.
        DocumentFile file = DocFileHelper.findChildDir(folder, fileName);
        if( file != null && file.exists()) {
            file.delete();
        }
        // Now add the new
        file = DocFileHelper.createDir(folder, fileName);
        writeObject(file, obj);
    }

    //* Write a JSON Object to a file indexed EXACTLY like the form is.
    public boolean saveFormJson(String tripId, String formType, String filename, JSONObject formData) {
        boolean rtn = true;
        // Where do we write this
        FormDataFile newOne = getFormFile(tripId, formType, filename);

        try {
            FormDocument form = newOne;
            DocumentFile docFile = form.getDocument();
            createTextFile(docFile, formData.toString());
        } catch (IOException e) {
            e.printStackTrace();
            rtn = false;
        }

        return rtn;
    }

    public boolean saveOfflineTrips(JSONArray trips) {
        try {
            // The whole array replaces the file's content; an IOException returns false.
            writeTextFile(offlineTripsFile(), trips.toString());
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public void saveTrips(HashMap<String, Trip> trips1) {
        try {
            // Where should we write this
            writeObject(tripsFile(), trips1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Return JSON representing this form
     */
    public String toJson(FormDataFile form) {
        JSONObject jsonPayload = new JSONObject();
        try {
            // The payload is a locator, not form content: title goes under trip_id, path under
            // form_type and form ID under filename, the keys fromJson reads.
            jsonPayload.put("user_id", userId);
            jsonPayload.put("trip_id", form.getTitle());
            jsonPayload.put("form_type", form.getPath());
            jsonPayload.put("filename", form.getFormId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonPayload.toString();
    }

    /**
     * Save the form file to the backup location
     */
    public void saveFormFile(FormDataFile form) {
        if( form == null ) {
            return;
        }
        //we need a random name so that we don't duplicate forms
        String uuid = UUID.randomUUID().toString();
        String tripId = form.getTitle();
        String formType = form.getPath();
        DocumentFile backupRoot = backupFolder();

        // Backup path is backups/{tripId}/{formType}/{formId}_{uuid}, e.g. form ID "f1" gives
        // "f1_" followed by a random UUID, so every call adds a new copy.
        DocumentFile parent = DocFileHelper.findOrCreateDir(backupRoot, tripId);
        parent = DocFileHelper.findOrCreateDir(parent, formType);
        DocumentFile file = DocFileHelper.findOrCreateFolder(parent, form.getFormId() + "_" + uuid );

        try {
            // If reading the form fails, readText returns "" and an empty backup is written; write
            // failures are only printed.
            writeTextFile(file, readText(form.getDocument()));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public DocumentFile getOrCreateFile(String tripId, String formType, String child) {
        DocumentFile folder = tripFolder(tripId, formType);
        DocumentFile file = DocFileHelper.findChildDir(folder, child);
        if (file != null) {
            return file; // It's there, just return it
        }
        // A newly created file is written with an empty string right away; an IOException is
        // rethrown unchecked, so callers need not declare it.
        file = DocFileHelper.createDir(folder, child);
        try {
            writeTextFile(file, "");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return file;
    }

    public void createFormFolder(int wssmId) {
        // The int ID becomes the folder name, e.g. 57 gives formdata/57.
        DocFileHelper.findOrCreateDir(formDataFolder(), Integer.toString(wssmId));
    }

    public void deleteUserFolder(String uid) {
        try {
            // Removes the first-level folder named uid under formdata; any exception is printed
            // and ignored.
            DocumentFile folder = userFormFolder(uid);
            if (folder != null) {
                folder.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean hasFormFile(String tripId, String formType,String fileName) {
        // Only existence is reported, but the trip and form-type folders are still created along
        // the way.
        return findFormFile(tripId,formType,fileName)!=null;
    }

    // * @return Index or -1 if not found
    public int indexOfTrip(JSONArray cached, String tripTopId) {
        // Loop through the list of trips looking for this one.
        for (int i = 0; i < cached.length(); i++) {
            try {
                // The int top_level_id is turned into a string before comparing, so an entry with
                // 42 matches "42" but not "042"; entries that aren't objects or lack the key throw
                // and are skipped by the empty catch.
                if( tripTopId.equals(Integer.toString(cached.getJSONObject(i).getInt("top_level_id")))) {
                    return i;
                }
            } catch(JSONException e) {

            }
        }
        return -1;
    }

    public ArrayList<FormDataFile> listAllForms() {
        ArrayList<FormDataFile> rtn = new ArrayList();
        DocumentFile root = formDataFolder();
        if (root == null) {
            return rtn;
        }
        // Each folder name under formdata is treated as a user ID and passed to listFormsForUser,
        // so the result joins the forms of every first-level folder.
        ArrayList<String> userIds = DocFileHelper.listDirectoryNames(root);
        for (String userId : userIds) {
            ArrayList<FormDataFile> userForms = listFormsForUser(userId);
            rtn.addAll(userForms);
        }
        return rtn;
    }

    public ArrayList<FormDataFile> listFormsForUser(String userId) {
        ArrayList<FormDataFile> rtn = new ArrayList<>();
        DocumentFile baseFolder = userFormFolder(userId);
        // Each subfolder is taken as a form type; files ending in .trawler, such as the form
        // database, are left out.
        DocumentEntry[] paths = DocFileHelper.listDirectories( baseFolder );
        for( DocumentEntry path : paths) {
            String type = path.getName();
            DocumentEntry[] files = DocFileHelper.listEntries(path.getDocument());
            List<DocumentEntry> filtered = new ArrayList<>();
            for (DocumentEntry file : files) {
                String filename = file.getName();
                if (!filename.endsWith(".trawler")) {
                    filtered.add(file);
                }
            }
            if( filtered.size() == 0) {
                continue;
            }
            for (DocumentEntry item : filtered) {
                String filename = item.getName();
                // The first-level folder name fills the trip-ID slot of FormDataFile.
                FormDataFile form = new FormDataFile(item.getDocument(),userId, type, filename, false);
                rtn.add(form);
            }
        }
        return rtn;
    }

    public FormDataFile resolveFormFile(String uid, FormDefinitionSync.FormDefinition fr) {
        String formId = fr.formId;
        DocumentFile folder = userFormFolder(uid);

        boolean isNew = false;
        DocumentFile file;
        String filename;
        // Singleton forms keep one file inside a directory named by the form ID: the first entry
        // is reused, or a UUID-named file is created and marked new.
        if( fr.submittableSingleton ) {
            // The file is a directory containing the file
            DocumentFile dir = DocFileHelper.findOrCreateDir( folder, formId);
            // Get the first (only) child
            DocumentEntry[] files = DocFileHelper.listEntries(dir);
            if( files.length > 0 ) {
                file = files[0].getDocument();
                filename = files[0].getName();
            } else {
                // Create the form
                filename = UUID.randomUUID().toString();
                file = DocFileHelper.createDir(dir, filename);
                isNew = true;
            }
        } else {
            // Other forms use one file named after the form ID, e.g. "catch" gives "catch.json";
            // isNew is true only when it had to be created.
            filename = String.format("%s.json",formId);
            file = DocFileHelper.findChildDir(folder,filename);
            if( file == null ) {
                // Isn't there already
                isNew = true;
                file = DocFileHelper.createDir(folder,filename);
            }
        }
        // uid fills the trip-ID slot and the form ID the form-type slot of FormDataFile.
        return new FormDataFile(file, uid, formId, filename, isNew);
    }

    public FormDataFile prepareFormFile(String tripId, String formType, String filename) {
        DocumentFile original = findFormFile(tripId, formType, filename);
        // Doesn't create!
        boolean isNew = (original == null);
        if( original == null ) {
            original = findOrCreateFormFile( tripId, formType, filename);
        }
        return new FormDataFile(original, tripId, formType, filename, isNew);
    }

    //* @return A FormFile object, creating the file if it doesn't exist
    public FormDataFile getFormFile(String tripId, String formType, String filename) {
        DocumentFile original = findOrCreateFormFile( tripId, formType, filename);
        return new FormDataFile(original, tripId, formType, filename, false);
    }

    /**
     * Loop through and find all the forms for that trip and form type
     *
     * @param tripId
     * @return empty list or list of forms
     */
    public ArrayList<FormDataFile> listForms(String tripId, String formType) {
        ArrayList<FormDataFile> rtn = new ArrayList<>();
        DocumentFile tripFolder = tripFolder(tripId, formType);
        // Uses the same .trawler filter as listFormsForUser, so the database written by
        // writeFormDatabase is never returned as a form.
        DocumentEntry[] files = DocFileHelper.listEntries(tripFolder);
        ArrayList<DocumentEntry> filtered = new ArrayList<>();
        for (DocumentEntry file : files) {
            String filename = file.getName();
            if (!filename.endsWith(".trawler")) {
                filtered.add(file);
            }
        }

        if( filtered.size() == 0) {
            return rtn;
        }
        for (DocumentEntry item : filtered) {
            String filename = item.getName();
            FormDataFile form = new FormDataFile(item.getDocument(), tripId, formType, filename, false);
            rtn.add(form);
        }
        return rtn;
    }

    //* Return the json of offline trips
    public DocumentFile offlineTripsFile() {
        DocumentFile userRoot = userRootFolder();
        if( userRoot == null  ){
            return null;
        }
        // JSON array text file in the user folder, read by getOfflineTrips and replaced by
        // saveOfflineTrips.
        return DocFileHelper.findOrCreateFolder(userRoot, "trips_offline.json");
    }

    /**
     * Return a list of the users with saved forms
     */
    public ArrayList<String> listUserIds() {
         return DocFileHelper.listDirectoryNames(formDataFolder());
    }

    /**
     * @return A hashmap of trips
     */
    public HashMap<String,Trip> loadTrips() {
        DocumentFile tripsFile = tripsFile();
        if( tripsFile == null) {
            return new HashMap<>();
        }
        try {
            // The cast checks only the HashMap type at runtime; an object of another class throws
            // ClassCastException, which the catch turns into an empty map, as is a null from a
            // failed read.
            HashMap<String,Trip> savedTrips = (HashMap<String, Trip>) readObject(tripsFile);
            if( savedTrips == null) {
                savedTrips = new HashMap<String,Trip>();
            }
            return savedTrips;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new HashMap<String,Trip>();
    }
}
