/*
 * Turns a form's field definitions and a submission's data into readable text. The constructor
 * builds one SummaryField per field definition, choosing a formatter from the definition's class;
 * header, sub-header, table and check-list fields get none and are left out. summarize joins the
 * formatted values with the given separators, while summarizeWithTitles writes one "Title: value"
 * line per field. Lookup fields read their list from TrawlerServer's vesselSync during
 * construction, so that list must be loaded before a summarizer is built.
 */
package com.lanleria.trawler.forms;

import android.content.Context;
import android.util.Log;

import com.lanleria.trawler.R;
import com.lanleria.trawler.TrawlerServer;
import com.lanleria.trawler.data.ListData;
import com.lanleria.trawler.forms2.Helpers;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormSummarizer {

    private ArrayList<SummaryField> fields = new ArrayList<>();
    /**
     * Separator strings in order; when null, values are concatenated with no separators.
     */
    private ArrayList<String> separators;
    private Context context;


    /**
     * A definition missing class, key or title throws JSONException and aborts construction.
     */
    public FormSummarizer(JSONArray fields, ArrayList<String> separators, Context context) throws JSONException {
        this.context = context;
        for (int i=0; i<fields.length(); i++) {
            SummaryField summaryField = createField(fields.getJSONObject(i));
            if (summaryField != null) {
                this.fields.add(summaryField);
            }
        }
        this.separators = separators;
    }


    private SummaryField createField(JSONObject definition) throws JSONException {
        String type = definition.getString("class");

        // These classes yield no SummaryField, so their values appear in neither summary.
        if (Arrays.asList("HeaderField", "SubHeaderField", "TableField", "CheckListField").contains(type)) {
            // skip
            return null;

        } else if (type.equals("RadioButtonField")) {
            return new SummaryField(definition, new RadioFormatter(definition));

        } else if (type.equals("DateField")) {
            // Date fields are parsed and reformatted as MM/dd/yyyy; time fields are returned as
            // given.
            return new SummaryField(definition, new DateFormatter(true));

        } else if (type.equals("TimeField")) {
            return new SummaryField(definition, new DateFormatter(false));

        } else if ((type.equals("AutoCompleteField") || type.equals("DropDownField")) && definition.has("itemsKey")) {
            return new SummaryField(definition, new LookupFormatter(definition));
            
        } else {
            return new SummaryField(definition, new PlainFormatter());
        }
    }


    public String summarize(JSONObject formData) {
        StringBuilder summary = new StringBuilder();
        String seperator = null;

        // the first separator is written as a prefix, the rest follow each non-empty value
        Iterator<String> sepIt = null;
        if (separators != null)
            sepIt = separators.iterator();
        // The first separator is always taken from the iterator here, whether or not it is
        // appended, so the loop starts from the second; an empty first one writes nothing.
        if (sepIt != null && sepIt.hasNext()) {
            String firstSep = separators.get(0);
            if (!firstSep.isEmpty()) {
                summary.append(separators.get(0));
                firstSep = sepIt.next();
            }
            else {
                seperator = sepIt.next();
            }
        }

        // Example: separators "(", ", ", ")" and two fields with values x and y give "(" then "x"
        // then ", " then "y" then ")", i.e. "(x, y)".
        for (int i=0; i<fields.size(); i++) {
            String value = fields.get(i).summarize(formData);

            String nextVal;
            // The next field's value is only checked for existence: a missing key gives null and
            // suppresses the separator, while the last field sees "" so a trailing separator is
            // still written.
            if (i <= fields.size()-2)
                nextVal = fields.get(i+1).summarize(formData);
            else
                nextVal = "";

            boolean hadVal = false;
            if (value != null && !value.isEmpty()) {
                summary.append(value);
                hadVal = true;
            }

            // A separator is taken only after a non-empty value, so a field with no value takes
            // none and the later separators pair with the following values instead.
            if (sepIt != null && hadVal) {
                if(sepIt.hasNext()) {
                    seperator = sepIt.next();
                    if (!seperator.isEmpty() && nextVal != null)
                        summary.append(seperator);
                }
            }
        }

        return summary.toString();
    }

    
    /**
     * Every field gets a line, empty ones included; a missing value leaves just the title, e.g.
     * "Depth: " followed by a newline.
     */
    public String summarizeWithTitles(JSONObject formData) {
        StringBuilder summary = new StringBuilder();

        for (SummaryField field : fields) {
            String value = field.summarize(formData);
            summary.append(field.title);
            if (value != null)
                summary.append(value);
            summary.append("\n");
        }

        return summary.toString();
    }


    private class SummaryField {
        private String key;
        public String title;
        private ValueFormatter formatter;


        public SummaryField(JSONObject definition, ValueFormatter formatter) throws JSONException {
            this.key = definition.getString("key");
            // The title is stored with its ": " suffix, e.g. "Depth" becomes "Depth: ".
            this.title = String.format("%s: ", definition.getString("title"));
            this.formatter = formatter;
        }


        /**
         * Returns null when the key is absent, which summarize uses to tell a missing value from
         * an empty string; a JSONException while reading is logged and also gives null.
         */
        public String summarize(JSONObject formData) {
            try {
                if (formData.has(key)) {
                    Object value = formData.get(key);
                    return formatter.format(value);
                }
            }
            catch (JSONException e) {
                e.printStackTrace();
            }

            return null;
        }
    }


    /**
     * Converts a raw form value to display text, returning null or empty when there is nothing to
     * show.
     */
    private interface ValueFormatter {
        String format(Object value);
    }


    private class PlainFormatter implements ValueFormatter {
        public String format(Object value) {
            return Helpers.asString(value);
        }
    }


    private class RadioFormatter implements ValueFormatter {
        private String yesTitle;
        private String noTitle;


        public RadioFormatter(JSONObject definition) {
            // titleYes and titleNo from the definition take precedence; the radio_true and
            // radio_false string resources are used only when those keys are absent.
            yesTitle = definition.optString("titleYes", FormSummarizer.this.context.getString(R.string.radio_true));
            noTitle = definition.optString("titleNo", FormSummarizer.this.context.getString(R.string.radio_false));
        }


        /**
         * Expects an object with a boolean checkState: true shows its non-empty text if present
         * and yesTitle otherwise, false shows noTitle, and a missing checkState gives null.
         */
        public String format(Object object) {
            JSONObject value = Helpers.asJsonObject(object);

            if (value == null)
                return null;

            try {
                if (value.getBoolean("checkState")) {
                    String text = value.optString("text");
                    if (text != null && !text.isEmpty())
                        return text;
                    return yesTitle;
                }
                else {
                    return noTitle;
                }
            } catch (JSONException e) {
            }

            return null;
        }
    }


    private class LookupFormatter implements ValueFormatter {
        private ArrayList<ListData.ListEntry> items;


        public LookupFormatter(JSONObject definition) throws JSONException {
            String listKey = definition.getString("itemsKey");
            // The list is fetched once here, so entries synced after construction are not seen by
            // this formatter.
            items = TrawlerServer.getInstance().vesselSync.getList(listKey);
        }


        /**
         * Linear search by id; returns null when no entry matches.
         */
        private ListData.ListEntry findItem(ArrayList<ListData.ListEntry> items, int id) {
            for (ListData.ListEntry item : items) {
                if (item.id == id)
                    return item;
            }
            return null;
        }


        /**
         * Expects an object with mainId and optionally subId; a missing or negative mainId, or one
         * not in the list, gives null. When found, the text is the main entry's toString, e.g.
         * "Cod (3)" for an entry with a count.
         */
        public String format(Object object) {
            JSONObject value = Helpers.asJsonObject(object);

            if (value == null)
                return null;

            int mainId = value.optInt("mainId", -1);
            if (mainId > -1) {
                ListData.ListEntry mainItem = findItem(items, mainId);
                if (mainItem != null) {
                    int subId = value.optInt("subId", -1);
                    if (subId > -1 && findItem(mainItem.subItems, subId) != null) {
                        return String.format("%s", mainItem.toString());
                    }
                    return mainItem.toString();
                }
            }

            return null;
        }
    }


    private class DateFormatter implements ValueFormatter {
        boolean useTodayFormat = false;


        public DateFormatter(boolean useTodayFormat) {
            this.useTodayFormat = useTodayFormat;
        }


        /**
         * Parses with MM/dd/yyyy in the US locale, and on failure the calendar keeps the current
         * time, so an unparsable value in a date field shows today's date while a time field
         * returns its input unchanged; null or empty input gives an empty string.
         */
        private String formatValue(Object stringObj) {
            Calendar date = Calendar.getInstance();
            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
            String s = Helpers.asString(stringObj);

            if (s != null && !s.isEmpty()) {
                try {
                    date.setTime(sdf.parse(s));
                } catch (ParseException e) {
                    Log.d("FormSummarizer", "invalid date, defaulting to today");
                }

                return useTodayFormat ? sdf.format(date.getTime()) : s;
            }
            else
                return "";
        }


        public String format(Object value) {
            return formatValue(value);
        }
    }

}
