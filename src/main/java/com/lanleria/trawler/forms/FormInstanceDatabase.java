/*
 * Builds and sorts the display list of saved instances for one form definition. refresh runs a
 * fixed pipeline. It lists the form's files from FormStorage, then reads each file's JSON into a
 * FormInstance plus a row map holding title, description, number, status, tow times and sort
 * values. It then writes a fileName-to-number-and-status map back through FormStorage, sorts the
 * rows by the definition's sortBy keys and puts unsubmitted rows ahead of submitted ones. reload,
 * updateInstance, deleteFormInstance, deleteAllFormInstances and openForm call refresh and then
 * build a new FormsListAdapter over the sorted rows. openForm also picks the next form number from
 * the highest existing one and can write field defaults into a new file before refreshing.
 */
package com.lanleria.trawler.forms;

import android.content.SharedPreferences;
import android.util.Log;

import com.lanleria.trawler.TrawlerServer;
import com.lanleria.trawler.activities.MainActivity;
import com.lanleria.trawler.adapters.FormsListAdapter;
import com.lanleria.trawler.data.FormDefinitionSync;
import com.lanleria.trawler.forms2.FormDataFile;
import com.lanleria.trawler.forms2.FormStorage;
import com.lanleria.trawler.forms2.Helpers;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormInstanceDatabase {

	private String formName;
	/**
	 * Rebuilt on every refresh with one map per file in listing order; sortedRows holds the same
	 * maps reordered.
	 */
	public List<Map<String, Object>> metadataRows;
	private HashMap<String,FormInstance> instancesByFile;
	private ArrayList<FormDataFile> formFiles;
	/**
	 * Maps fileName to a two-item list [formNumber, status], rebuilt from metadataRows before each
	 * save and sort.
	 */
	private HashMap<String, ArrayList<String>> numberStatusByFile;
	/**
	 * Entries of numberStatusByFile ordered by form number, largest first and empty numbers last;
	 * nextFormNumber reads the first.
	 */
	private SortedSet<Map.Entry> sortedEntries;
	private FormDefinitionSync.FormDefinition formDefinition;
	private FormsListAdapter sortedMetadata;
	private FormStorage repository;
	/**
	 * Set only by openForm. getFormNumber falls back to it for files with no number, and
	 * applyDefaults writes it into new files.
	 */
	private String defaultFormNumber;

	/**
	 * Key of the first field marked autoIncrement, or null when none is; while null, every form
	 * number is empty.
	 */
	private String autoIncrementKey;
	/**
	 * Overwritten by parseTaggedTemplate whenever the instance title template is parsed: true when
	 * that template has no %{...} tags.
	 */
	private boolean includeNumberInTitle;
	private MainActivity activity;
    private ArrayList<Map<String, Object>> sortedRows;
    private ArrayList<Map<String,Object>> unsubmittedRows;
    private ArrayList<Map<String,Object>> submittedRows;
	/**
	 * Count of keys parsed from sortBy; the comparator loops up to this count rather than
	 * sortKeys.size().
	 */
	private int numSortKeys=0;
	/**
	 * Cleared and refilled for each file in loadFormInstances, so it holds at most one copy of the
	 * keys parsed from sortBy.
	 */
	ArrayList<com.lanleria.trawler.forms.SortKey> sortKeys = new ArrayList<com.lanleria.trawler.forms.SortKey>();

	public FormInstanceDatabase(MainActivity activity, String formName, FormDefinitionSync.FormDefinition definition)
	{
		includeNumberInTitle = true;
		this.activity = activity;
		this.formName = formName;
		this.formDefinition = definition;
		// Must be set before refresh, because getFormNumber reads it while rows are built.
		this.autoIncrementKey = findAutoIncrementKey();

		refresh();

		// Created after refresh so that sortedRows already exists.
		sortedMetadata = new FormsListAdapter(activity, sortedRows);
	}

	private SortedSet<Map.Entry> sortByNumberDescending(HashMap<String, ArrayList<String>> map)
	{
		// Orders entries by the first list item (the form number) parsed as an int, largest first.
		// An empty number on either side places that entry later. Equal numbers return 1, so no
		// two entries compare as equal and the set keeps every file. Example: numbers 3, "", 7
		// come out as 7, 3, "".
		SortedSet<Map.Entry> sortedEntries = new TreeSet<Map.Entry>(new Comparator<Map.Entry>()
		{
            @Override 

			public int compare(Map.Entry e1, Map.Entry e2) {
				String sk1 = ((ArrayList<String>)e1.getValue()).get(0);
				if(sk1.isEmpty())
				{
					return 1;
				}
				String sk2 = ((ArrayList<String>) e2.getValue()).get(0);
				if(sk2.isEmpty())
				{
					return -1;
				}
					Integer id1 = Integer.parseInt(sk1);
					Integer id2 = Integer.parseInt(sk2);
					if (id2.equals(id1))
						return 1;
					else
						return id2.compareTo(id1);

			}

		});

		sortedEntries.addAll(map.entrySet());

		return sortedEntries;
	}
    private void sortRows() {

        // Built from the map persistMetadata just wrote, so refresh must run persistMetadata
        // before sortRows.
        this.sortedEntries = sortByNumberDescending(numberStatusByFile);

        this.sortedRows = new ArrayList<>();
        // Copies metadataRows so the loaded order stays unchanged while sortedRows is reordered.
        this.sortedRows.addAll(metadataRows);
        Collections.sort(sortedRows, new Comparator<Map<String, Object>>() {
            @Override
            public int compare(Map<String, Object> m1, Map<String, Object> m2) {
                // Sort keys are tried in order, and the first key whose values differ decides. The
                // kind of comparison (date, time, number, text) is chosen from val1, except that
                // numbers are compared as numbers only when val2 is empty or numeric too.
                for (int i = 0; i < numSortKeys; i++) {
                    String fieldVar = sortKeys.get(i).getKey().toString().trim();
                    String dir = sortKeys.get(i).getDirection().toString().trim();
                    String val1 = "";
                    String val2 = "";
                    if (m1.get(fieldVar) == null) {
                        val1 = "";
                    } else {
                        val1 = m1.get(fieldVar).toString();
                    }
                    if (m2.get(fieldVar) == null) {
                        val2 = "";
                    } else {
                        val2 = m2.get(fieldVar).toString();
                    }
                    boolean checkIsValidDate, checkIsValidTime, checkIsNumeric;
                    // The date and time checks look only at val1. val2 goes through the same
                    // parser and is treated as missing when parsing fails.
                    checkIsValidDate = Helpers.isValidDateStrict(val1, "MM/dd/yyyy");
                    if (checkIsValidDate) {
                        Date v1 = null, v2 = null;
                        Helpers.dateParser.setTimeZone(TimeZone.getDefault());
                        try {
                            v1 = Helpers.dateParser.parse(val1);

                        } catch (ParseException ex) {
                        }
                        try {
                            v2 = Helpers.dateParser.parse(val2);

                        } catch (ParseException ex) {

                        }
                        // When neither value parses, m1 goes after m2 and no later key is tried. A
                        // value that failed to parse goes last when ascending and first when
                        // descending. Equal dates fall through these branches to the next sort
                        // key.
                        if (v1 == null && v2 == null) {
                            return 1;
                        } else if (v1 == null && v2 != null) {
                            if (dir.equals("asc")) return 1;

                            else return -1;
                        } else if (v1 != null && v2 == null) {
                            if (dir.equals("asc")) return -1;

                            else return 1;
                        } else if ((v1.getTime() - v2.getTime()) > 0) {
                            if (dir.equals("asc")) return 1;
                            else return -1;
                        } else if ((v1.getTime() - v2.getTime()) < 0) {
                            if (dir.equals("asc")) return -1;
                            else return 1;
                        }
                    } else if (Helpers.isValidDate(val1, "HH:mm")) {
                        // Same handling as the date branch, for values that pass the HH:mm check;
                        // equal times also pass on to the next key.
                        Date v1 = null, v2 = null;
                        Helpers.dateParser.setTimeZone(TimeZone.getDefault());
                        try {
                            v1 = Helpers.dateParser.parse(val1);

                        } catch (ParseException ex) {

                        }
                        try {
                            v2 = Helpers.dateParser.parse(val2);

                        } catch (ParseException ex) {

                        }
                        if (v1 == null && v2 == null) {
                            return 1;
                        } else if (v1 == null && v2 != null) {
                            if (dir.equals("asc")) {
                                return 1;
                            } else {
                                return -1;
                            }
                        } else if (v1 != null && v2 == null) {
                            if (dir.equals("asc")) return -1;
                            else return 1;
                        } else if ((v1.getTime() - v2.getTime()) > 0) {
                            if (dir.equals("asc")) return 1;
                            else return -1;
                        } else if ((v1.getTime() - v2.getTime()) < 0) {
                            if (dir.equals("asc")) return -1;
                            else return 1;
                        }
                    } else if (Helpers.isNumeric(val1) && (val2.length() == 0 || Helpers.isNumeric(val2))) {
                        // An empty val2 counts as 0. Example: val1 "5" against an empty val2 gives
                        // 5 > 0 and returns 1 when ascending, so the row with no value comes
                        // first.
                        double valFin1 = 0, valFin2 = 0;
                        if (val1.length() > 0) valFin1 = Double.valueOf(val1);
                        if (val2.length() > 0) valFin2 = Double.valueOf(val2);
                        if (valFin1 > valFin2) {
                            if (dir.equals("asc")) return 1;
                            else return -1;
                        } else if (valFin1 < valFin2) {
                            if (dir.equals("asc")) return -1;
                            else return 1;
                        }
                    } else {
                        // Text comparison ignores case and curly braces, so "{Bay}" and "bay" tie
                        // and the next key decides.
                        String value1 = val1;
                        String value2 = val2;
                        value1 = value1.replace("{", "");
                        value1 = value1.replace("}", "");
                        value2 = value2.replace("{", "");
                        value2 = value2.replace("}", "");
                        if (value1.compareToIgnoreCase(value2) > 0) {
                            if (dir.equals("asc"))
                                return 1;
                            else
                                return -1;
                        } else if (value1.compareToIgnoreCase(value2) < 0) {
                            if (dir.equals("asc"))
                                return -1;
                            else
                                return 1;
                        }
                    }
                }
                // Reached when every key ties or sortBy gave no keys. Collections.sort is stable,
                // so such rows keep their loaded order.
                return 0;
            }
        });
        // Grouping by submission runs after sorting, so each group keeps the sorted order.
        reorderRows();
    }

	/**
	 * Returns "" for null JSON. When the matching template has no %{...} tags, a description falls
	 * back to the definition's description text, or "" when that is empty, and any other key falls
	 * back to instanceTitle. Otherwise the tagged fields and the literal text between tags go to
	 * FormSummarizer, which builds the text from json. A definition error is reported through
	 * Helpers and yields "".
	 */
	private String buildDisplayText(JSONObject json, String key)
	{
		if (json == null) {
			return "";
		}
		FormSummarizer formsummarry =null;
		try {
			JSONArray taggedFields = getTaggedFields(key);
			if (taggedFields.length() <= 0) {
				if (key.equalsIgnoreCase("description")) {
					if(formDefinition.description != null && !formDefinition.description.isEmpty())
					{
						if (formDefinition.description == null || formDefinition.description.isEmpty()) {
							return formDefinition.instanceTitle;
						} else {
							return formDefinition.description;
						}
					}
					else return "";
				} else {
					return formDefinition.instanceTitle;
				}
			}
            Map<String,ArrayList<String>> parsed = parseTaggedTemplate(key);
            // These are the literal pieces around the tags, e.g. ["Tow ", " at "] for "Tow
            // %{set_number} at %{start_date}".
            ArrayList<String> userDescriptions = parsed.get("userDescriptions");

            formsummarry = new FormSummarizer(taggedFields,userDescriptions,activity);

		} catch (JSONException ex) {
			Helpers.showInvalidFormError(ex, activity);
			return "";
		}
		return formsummarry.summarize(json);
	}

    /**
     * Looks up the definition field for each tag in the template, in tag order. Throws when there
     * is no definition, or when the number of matched fields differs from the number of tags, as
     * when a tag names no field or a key appears on two fields. A template without tags yields an
     * empty array.
     */
    private JSONArray getTaggedFields(String key) throws JSONException
	{
		if (formDefinition == null) {
			throw new JSONException("No form definition");
		}
        Map<String,ArrayList<String>> sampleMap = parseTaggedTemplate(key);
        ArrayList<String> taggedKeys=sampleMap.get("taggedKeys");
		JSONArray taggedFields = new JSONArray();
		if(taggedKeys!=null){
			for (String taggedKey : taggedKeys) {
				for (int k = 0; k < formDefinition.getFields().length(); k++) {
					JSONObject field = formDefinition.getFields().getJSONObject(k);
					if (field.has("key")) {
						String formFileckey = field.getString("key");
						if (taggedKey.equals(formFileckey)) {
							taggedFields.put(field);
						}
					}
				}
			}
			if (taggedFields.length() != taggedKeys.size()) {
				throw new JSONException("Provided description keys do not match available keys.");
			}
		}

		return taggedFields;
	}

	/**
	 * Runs on every refresh, so a new FormStorage for the current user id replaces the old one and
	 * formFiles is re-listed, picking up created and deleted files.
	 */
	private void loadRepository()
	{
		repository = new FormStorage(activity.getUserId2());
		formFiles = repository.listForms(formName, formDefinition.formId);
	}

	private HashMap<String, String> createFormNumberMap() {
		HashMap<String, String> formValues = new HashMap<>();
		formValues.put("formNumber", defaultFormNumber);
		return formValues;
	}

	/**
	 * Rebuilds numberStatusByFile, which sortRows also needs, and passes it to
	 * FormStorage.writeFormDatabase for this form.
	 */
	private void persistMetadata()
	{
		buildNumberStatusMap();

		repository.writeFormDatabase(formName, formDefinition.formId, numberStatusByFile);
	}

	/**
	 * Returns the key of the first field whose autoIncrement is true, "" if that field has no key,
	 * and null when no field qualifies. Each field is re-parsed from its text form.
	 */
	private String findAutoIncrementKey() {
		JSONArray definition = formDefinition.getFields();
		for (int k = 0; k < definition.length(); k++) {
			JSONObject field = null;
			try {
				field = new JSONObject(definition.get(k).toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (field.has("autoIncrement")) {
				if (field.optBoolean("autoIncrement")) {
					return field.optString("key");
				}
			}
		}
		return null;
	}

    /**
     * Keeps the rows of metadata that equal a row in submittedRows, in the order of metadata, so
     * the sorted order survives. Equality is Map.equals, which compares contents.
     */
    private ArrayList<Map<String, Object>> filterSubmittedRows(List<Map<String, Object>> metadata) {
        ArrayList<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> nextItem : metadata) {
            for (Map<String, Object> nextUnsubmitted : submittedRows) {
                if (nextItem.equals(nextUnsubmitted)) {
                    result.add(nextItem);
                }
            }
        }
        return result;
    }

    /**
     * Same selection as filterSubmittedRows, checked against unsubmittedRows.
     */
    private ArrayList<Map<String, Object>> filterUnsubmittedRows(List<Map<String, Object>> metadata) {
        ArrayList<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> nextItem : metadata) {
            for (Map<String, Object> nextUnsubmitted : unsubmittedRows) {
                if (nextItem.equals(nextUnsubmitted)) {
                    result.add(nextItem);
                }
            }
        }
        return result;
    }

	/**
	 * Requires a non-empty sortedEntries. The first entry has the highest number and empty numbers
	 * sort last, so an empty first value means no file has a number and numbering starts at 1.
	 * Example: numbers 2, 9, "" give "10".
	 */
	private String nextFormNumber()
	{
		Map.Entry<String, ArrayList<String>> highest = sortedEntries.first();
		String highestNumberValue = highest.getValue().get(0);
		if(highestNumberValue.isEmpty())
		{
			return "1";
		}
		Integer maxNumber = Integer.valueOf(highestNumberValue);
		Integer nextNumber = Integer.valueOf(maxNumber + 1);
		return nextNumber.toString();
	}

	/**
	 * Builds one FormInstance and one row per file. The title and description come from the
	 * templates. The status starts as form_status from the JSON and is replaced by "Submitted" or
	 * "Pending" when the status preference for the file name holds that value. Each row also gets
	 * the values of the sortBy keys.
	 */
	private void loadFormInstances()
	{
		instancesByFile = new HashMap<>();
		metadataRows = new ArrayList<Map<String,Object>>();
        unsubmittedRows = new ArrayList<Map<String,Object>>();
        submittedRows = new ArrayList<Map<String,Object>>();

		for (FormDataFile file : formFiles)
		{
            // sortKeys is rebuilt for each file from the same sortBy string, so it must be emptied
            // first or the keys would pile up.
            sortKeys.removeAll(sortKeys);
			Map<String, Object> extra = new HashMap<>();
            JSONObject json = file.getJson();
			String fileName = file.getName();
			String displayTitle;
			// With no title template the plain form title is used and parseTaggedTemplate is not
			// called, so includeNumberInTitle keeps its previous value.
			if (formDefinition.instanceTitle.isEmpty())
			{
                displayTitle = formDefinition.title;
			} else
			{
				displayTitle = buildDisplayText(json, "formInstanceTitle");
			}

			final String description = buildDisplayText(json, "description");
			String formNumber = getFormNumber(json);
            SharedPreferences pref = Helpers.getFormStatusPreferences(activity);
            String status = getFormStatus(json);
            // -1 means there is no preference store. With a store, a missing entry reads as
            // FormStatus.DEFAULT.
            int formStatusPref = -1;
            if (pref != null) {
                formStatusPref = pref.getInt(fileName, FormStatus.DEFAULT.value);
            }
            if ((formStatusPref != -1) && (formStatusPref == (FormStatus.SUBMITTED.value))) {
                status = "Submitted";
            } else {
                if ((formStatusPref != -1) && (formStatusPref == (FormStatus.PENDING.value))) {
                    status = "Pending";
                }
            }
            extra.put("fileName", fileName);
			// Example: title "Tow" with number "4" gives "Tow 4"; with no auto-increment field the
			// number is empty and the title ends in a space.
			if (includeNumberInTitle) {
				extra.put("title", String.format("%s %s", displayTitle,formNumber));
			} else{
				extra.put("title", String.format("%s", displayTitle));
			}
			extra.put("towStartDate",getJsonString(json,"start_date"));
			extra.put("towStartTime",getJsonString(json,"start_time"));
			extra.put("towEndDate",getJsonString(json,"end_date"));
			extra.put("towEndTime",getJsonString(json,"end_time"));
			extra.put("set_number",getJsonString(json,"set_number"));
			extra.put("extraInfo", description);
            extra.put("formNumber", formNumber);
            extra.put("formStatus", status);

            try {
                String keyExits = formDefinition.sortBy;
                if (!keyExits.equals("")) {
                    // sortBy holds comma-separated "key [direction]" items, and a missing
                    // direction means "asc". Example: "set_number desc, start_date" gives
                    // set_number descending, then start_date ascending.
                    String[] parts = formDefinition.sortBy.split(",");
                    numSortKeys = parts.length;
                    for (int i = 0; i < numSortKeys; i++) {
                        String[] parts1 = parts[i].toString().trim().split(" ");
                        String itemPostFix = parts1[0];
                        String itemPostFix1 = "asc";
                        if (parts1.length > 1) {
                            itemPostFix1 = parts1[1];
                        }
                        sortKeys.add(new com.lanleria.trawler.forms.SortKey(itemPostFix, itemPostFix1));
                    }
                }
                // Copy the value of each sort key into the row so the rows can be sorted by it
                for (int i = 0; i < sortKeys.size(); i++) {
                    if (json.has(sortKeys.get(i).getKey())) {
                        // A value that parses as a JSON object with mainId, for an
                        // AutoCompleteField or a DropDownField with itemsKey, is stored as the
                        // name Helpers.getNameById returns for that id. Any other value is stored
                        // as its text.
                        JSONObject rootObject = null;
                        try {
                            rootObject = new JSONObject(json.getString(sortKeys.get(i).getKey()));
                        } catch (JSONException ex) {
                        }
                        if (rootObject != null && rootObject.has("mainId")) {
                            for (int k = 0; k < formDefinition.getFields().length(); k++) {
                                JSONObject field = formDefinition.getFields().getJSONObject(k);
                                if (field.has("key")) {
                                    String formFileckey = field.getString("key");
                                    if (sortKeys.get(i).getKey().equals(formFileckey)) {
                                        if (field.getString("class").equals("AutoCompleteField")) {

                                            extra.put(sortKeys.get(i).getKey(), Helpers.getNameById(rootObject.getInt("mainId"), field.getString("itemsKey")));
                                            break;
                                        } else if (field.getString("class").equals("DropDownField")) {
                                            if (field.has("itemsKey")) {
                                                extra.put(sortKeys.get(i).getKey(), Helpers.getNameById(rootObject.getInt("mainId"), field.getString("itemsKey")));
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            extra.put(sortKeys.get(i).getKey().toString().trim(), json.getString(sortKeys.get(i).getKey().toString().trim()));
                        }
                    } else {
                        // A key missing from the JSON sorts as an empty value.
                        extra.put(sortKeys.get(i).getKey().toString().trim(), "");
                    }
                }

            } catch (Exception e) {
                // Sort values that cannot be read are left out of the row
            }

			// includeNumberInTitle is passed as the isNumberDefault argument.
			FormInstance instance = new FormInstance(file, json, displayTitle, formNumber, includeNumberInTitle, description, status);

			instancesByFile.put(fileName, instance);
            metadataRows.add(extra);

            // Grouping reads only form_status in the JSON; the preference override applied to
            // status above does not move a row between groups.
            boolean isSubmitted = isSubmitted(json);
            if (isSubmitted) {
                submittedRows.add(extra);
            } else {
                unsubmittedRows.add(extra);
            }
		}
	}

	private void buildNumberStatusMap()
	{
		// Rebuilt from scratch so deleted files drop out; a repeated fileName would keep only its
		// last row.
		numberStatusByFile = new HashMap<>();

		for (Map<String, Object> entry : metadataRows)
		{
			String fileName = (String) entry.get("fileName");
            String formNumber = (String) entry.get("formNumber");
            String statusString = (String) entry.get("formStatus");
            List<String> infoPairList = new ArrayList<String>(Arrays.asList(formNumber, statusString));
            
            ArrayList<String> infoPair = new ArrayList<String>(infoPairList);

			numberStatusByFile.put(fileName, infoPair);
		}
	}

	/**
	 * Returns "" for null JSON or when no field is auto-incremented. Otherwise it returns the
	 * stored number; when that is empty, it returns the defaultFormNumber set by openForm, or "1"
	 * before openForm has run.
	 */
	private String getFormNumber(JSONObject json)
	{
		if (json == null) {
			return "";
		}
		String jsonFormNumber;
		if (autoIncrementKey != null) {
			jsonFormNumber = json.optString(autoIncrementKey);
			if (jsonFormNumber.isEmpty()) {
				if (defaultFormNumber != null) {
					jsonFormNumber = defaultFormNumber;
				} else {
					jsonFormNumber = "1";
				}
			}
		} else {
			jsonFormNumber = "";
		}
		return jsonFormNumber;
	}

	// Expecting a JSON Object
	private String getFormStatus(JSONObject json) {
		// Capitalises the first letter and lowercases the rest, so "SUBMITTED" becomes
		// "Submitted"; null JSON or an empty form_status gives "Draft".
		String defaultFormStatus = "Draft";
		if (json != null) {
			String jsonFormStatus;
			jsonFormStatus= json.optString("form_status");
			if(!jsonFormStatus.isEmpty())
			{
				String firstCharUppercase=jsonFormStatus.substring(0,1).toUpperCase();
				String theRest=jsonFormStatus.substring(1);
				return firstCharUppercase+theRest.toLowerCase();
			}
		}
		return defaultFormStatus;
	}

	/**
	 * Order matters. Files are listed before they are read, metadataRows must exist before
	 * persistMetadata builds its map, and sortRows reads that map and the sort keys set while
	 * loading.
	 */
	private void refresh()
	{
		loadRepository();
		loadFormInstances();
		persistMetadata();
		sortRows();
		Log.d("FormInstanceDatabase","sortedFormMetadata = "+sortedEntries.toString());
	}

	/**
	 * Reads only the JSON field and ignores the status preference.
	 */
	private boolean isSubmitted(JSONObject json)
	{
		if (json == null) {
			return false;
		}
		String formStatus;
		formStatus= json.optString("form_status");
		return formStatus.equalsIgnoreCase("submitted");
	}

	/**
	 * Splits the instance title or description template around %{...} tags. Example: "Tow
	 * %{set_number} at %{start_date}" gives taggedKeys [set_number, start_date] and
	 * userDescriptions ["Tow ", " at "]. Either list is left out of the map when empty. The
	 * pattern is lazy, so a tag ends at the first closing brace.
	 */
	private Map<String,ArrayList<String>> parseTaggedTemplate(String key){
		String descriptionTemplate =null;
		boolean isInstanceTitle=false;
		if (key.equalsIgnoreCase("formInstanceTitle")) {
			descriptionTemplate=formDefinition.instanceTitle;
			isInstanceTitle=true;
		} else if (key.equalsIgnoreCase("description")) {
			descriptionTemplate=formDefinition.description;
		}
		String template=descriptionTemplate;
		String regex="%\\{(.*?)\\}";
		Pattern p = Pattern.compile(regex);
		Matcher m = p.matcher(template);
		List<String> values = new ArrayList<String>();
		while (m.find()){
			values.add(m.group());
		}
		String[] whitespaceArray = template.split(regex);
		ArrayList<String> userDescriptions= new ArrayList<String>();
		for(int i=0;i<whitespaceArray.length;i++){
			userDescriptions.add(whitespaceArray[i]);
		}
		ArrayList<String> taggedKeys = new ArrayList<String>();
		for(int i=0;i<values.size();i++){
			String taggedField=values.get(i);
			taggedField=taggedField.replace("%{","");
			taggedField=taggedField.replace("}","");
			taggedKeys.add(taggedField);
		}
		Map<String,ArrayList<String>> sampleMap = new HashMap<String,ArrayList<String>>();
		if(taggedKeys.size()>0)  sampleMap.put("taggedKeys",taggedKeys);
		if(userDescriptions.size()>0)  sampleMap.put("userDescriptions",userDescriptions);
		// Parsing the title template decides whether the form number is appended to row titles:
		// only when the title has no tags.
		if(isInstanceTitle){
			if(values.size()<=0) includeNumberInTitle=true;
			else includeNumberInTitle=false;
		}
		return sampleMap;
	}
	/**
	 * Skips fields with no key. A defaultKey copies that trip field from userSync, and an
	 * autoIncrement field gets formNumber from formValues. When both apply, the form number is
	 * saved last.
	 */
	private void applyDefaultValue(FormFileStore store, JSONObject field, HashMap<String, String> formValues) {
		String key = field.optString("key", null);
		if (key == null) {
			return;
		}
		String defaultValue;
		String defaultKey = field.optString("defaultKey", "");
		if (!defaultKey.isEmpty()) {
			defaultValue = TrawlerServer.getInstance().userSync.getTripField(formName,defaultKey);
			if (defaultValue != null) {
				store.save(key, defaultValue);
			}
		}
		boolean autoIncrement = field.optBoolean("autoIncrement");
		if (autoIncrement) {
			defaultValue = formValues.get("formNumber");
			if (defaultValue != null) {
				store.save(key, defaultValue);
			}
		}
	}
	/**
	 * createFormNumberMap reads defaultFormNumber, so openForm sets it before calling this.
	 * Entries that are not JSON objects are skipped.
	 */
	private void applyDefaults(FormDataFile file)
	{
		FormFileStore store = new FormFileStore(file, activity);
		HashMap<String, String> formValues = createFormNumberMap();
		JSONArray fields = formDefinition.getFields();
		int maxIterations = fields.length();
		for (int i = 0; i < maxIterations; i++) {
			JSONObject field;
			try {
				field = fields.getJSONObject(i);
			} catch (JSONException e) {
				continue;
			}
			applyDefaultValue(store, field, formValues);
		}
	}
    // Unsubmitted rows first, submitted rows after, each in sorted order
    private void reorderRows() {
        ArrayList<Map<String, Object>> sortedUnsubmitted = filterUnsubmittedRows(sortedRows);
        ArrayList<Map<String, Object>> sortedSubmitted = filterSubmittedRows(sortedRows);
        sortedRows = new ArrayList<>();
        sortedRows.addAll(sortedUnsubmitted);
        sortedRows.addAll(sortedSubmitted);
    }
    /**
     * Reloads the JSON of the files listed at the last refresh, then rebuilds. sortRows creates a
     * new list, so a new adapter is made; an adapter fetched earlier from getMetadata was given
     * the old list.
     */
    public void reload()
	{
		for (FormDataFile file : formFiles)
		{
			file.loadJson();
		}
		refresh();
		sortedMetadata = new FormsListAdapter(activity, sortedRows);
	}

    public void updateInstance(FormInstance instance)
	{
		// Only this instance's file is reloaded before the rebuild.
		instance.getFile().loadJson();
		refresh();
		sortedMetadata = new FormsListAdapter(activity, sortedRows);
	}

	public void deleteFormInstance(FormInstance instance)
	{
		// The file is removed before refresh, so the new listing no longer holds it.
		instance.getFile().delete();
		refresh();
		sortedMetadata = new FormsListAdapter(activity, sortedRows);
	}

	public void deleteAllFormInstances()
	{
		// Deletes the files listed at the last refresh; refresh then re-lists what remains.
		for (FormDataFile file : formFiles)
		{
			file.delete();
		}
		refresh();
		sortedMetadata = new FormsListAdapter(activity, sortedRows);
	}

	public FormsListAdapter getMetadata()
	{
		// Replaced after every change, so callers need to fetch it again.
		return sortedMetadata;
	}

	/**
	 * index counts rows in display order: unsubmitted rows first, then submitted rows, each group
	 * sorted.
	 */
	public FormInstance getFormInstance(int index)
	{
		Map<String,Object> metadata = sortedRows.get(index);

		String fileName = (String) metadata.get("fileName");

		return instancesByFile.get(fileName);
	}

	/**
	 * Matches on form number rather than title and returns null when none match. When several
	 * instances share the number, the one returned depends on HashMap iteration order.
	 */
	public FormInstance findInstanceByTitle(String input)
	{
		for (Map.Entry<String,FormInstance> entry : instancesByFile.entrySet())
		{
			FormInstance instance = entry.getValue();
			if(instance.getFormNumber().equals(input))
			{
				return instance;
			}
		}

		return null;
	}

	public int getCount()
	{
		return sortedRows.size();
	}

	/**
	 * Takes the next form number from the entries of the previous refresh, before this file is
	 * counted; existing numbers 1, 2, 5 give "6". After defaults and a refresh, it returns the
	 * instance whose number equals that value. If none has it, it returns the first row of the
	 * sorted list. The returned instance's file is flagged finished when the file was just
	 * created.
	 */
	public FormInstance openForm(String fileName, boolean setDefaultValues)
	{

		boolean isNew = !repository.hasFormFile(formName, formDefinition.formId, fileName);

		if (isNew)
		{
			repository.getOrCreateFile(formName, formDefinition.formId, fileName);
		}

		FormDataFile formDataFile = repository.prepareFormFile(formName, formDefinition.formId, fileName);

		// nextFormNumber needs at least one entry.
		if(sortedEntries.size() > 0)
			defaultFormNumber = nextFormNumber();
		else
			defaultFormNumber = "1";

		if (setDefaultValues)
			applyDefaults(formDataFile);
		refresh();

		// Looked up by number, not by fileName.
		FormInstance instance = findInstanceByTitle(defaultFormNumber);
		if (instance == null) {
			instance = getFormInstance(0);
		}

		instance.getFile().finished = isNew;

		sortedMetadata = new FormsListAdapter(activity, sortedRows);

		return instance;
	}

	/**
	 * Returns "" for null JSON or a missing key; a JSONException is logged and also gives "".
	 */
	public String getJsonString(JSONObject jsonObject1, String key) {
		String value = "";
		JSONObject jsonObject = jsonObject1;
		if (jsonObject != null) {
			try {
				if (jsonObject.has(key)) {
					value = jsonObject.getString(key);
				}
			} catch (JSONException e) {
				Log.e("FormInstanceDatabase", "optValueFromJsonObject: " + e.toString());
			}
		}
		return value;
	}
}
