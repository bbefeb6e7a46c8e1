/*
 * Shows a form row whose read-only text box opens a date picker, or a date-and-time picker when
 * the JSON gives a timeKey. The chosen value is kept as separate year, month, day, hour and minute
 * fields, where -1 means unset. The constructor reads layout options from the JSON and then
 * inflates and binds the row. loadJson(date, time) fills the fields from MM/dd/yyyy and HH:mm
 * strings, or from the clock when loadCurrentDateTime is set, and then rebinds so the values are
 * shown. The dialog's Ok button writes the picked values back, saves the date under an empty key
 * and the time under the time key, validates, and notifies static delegates that other classes
 * share.
 */
package com.lanleria.trawler.preferences.fields;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanleria.core.helpers.HtmlHelper;
import com.lanleria.core.helpers.ResourceHelper;
import com.lanleria.core.ui.fields.CustomTimePicker;
import com.lanleria.trawler.R;
import com.lanleria.trawler.activities.TrawlerActivity;
import com.lanleria.trawler.forms2.Helpers;
import com.lanleria.trawler.preferences.fields.parent.FormFieldBase;
import com.lanleria.trawler.preferences.fields.support.CustomEditText;
import com.lanleria.trawler.validation.DateTextValidator;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DateField extends FormFieldBase {
    private static String TAG = "DateField";

    /**
     * Callback held in BiologySampleMeasurementField.delegate; dateAsString invokes it on every
     * call, so formatting a date also refreshes that summary.
     */
    public interface UpdateBiologyField {
        void updateSummary();
    }

    /**
     * Receives the date and time picked in the dialog when the time key is start_time or end_time,
     * tagged start_date or end_date respectively.
     */
    public interface validateTows {
        void updateDateTime(String date, String time, String key);
    }

    /**
     * Static, so one listener is shared by every DateField instance; while it is null no tow
     * update is sent.
     */
    public static validateTows validateTowsDelegate;

    /**
     * Shared formatters for the stored strings: MM/dd/yyyy (e.g. 03/07/2024) and 24-hour HH:mm
     * (e.g. 14:05), fixed to Locale.US so the output does not follow the device locale.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
    private static SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.US);

    /**
     * Background captured in bindView so that enableField can put it back after disableField has
     * cleared it.
     */
    private Drawable editTextBg;
    private CustomEditText editText;
    private LinearLayout hintRowLinearLayout;
    private TextView hintTextView;
    private TextView requiredFieldTextView;
    private TextView unitOfMeasureTextView;
    private TextView titleTextView;

    /**
     * Calendar parts of the current value; month is zero-based as in Calendar, and -1 in any part
     * makes the matching formatter return an empty string.
     */
    private int year = -1, month = -1, day = -1, hour = -1, minute = -1;

    private String dialogTitle = "";
    private String unitOfMeasure = "";
    private String fieldSize = "";
    String fieldHint = "";
    /**
     * Boxed and left null when the JSON omits the key; every check treats null as false.
     */
    private Boolean required;
    private Boolean addBlankFollowingLine;
    private String dateStringFromJSON;
    private String timeStringFromJSON;
    /**
     * Key that the time part is saved under; a non-null value switches the field into
     * date-and-time mode.
     */
    private String timesKey;


    public DateField(final Context context, final JSONObject json) throws JSONException {
        super(context, json);

        if (json.has("required")) {
            this.required = json.getBoolean("required");
        }
        if (json.has("eolText")) {
            this.unitOfMeasure = json.getString("eolText");
        }
        if (json.has("fieldSize")) {
            this.fieldSize = json.getString("fieldSize");
        }
        if (json.has("fieldHint")) {
            this.fieldHint = json.getString("fieldHint");
        }
        if (json.has("addBlankFollowingLine")) {
            this.addBlankFollowingLine = json.getBoolean("addBlankFollowingLine");
        }

        if (json.has("timeKey")) {
            this.timesKey = json.getString("timeKey");
            // Adds the time key to the activity-wide field name list only once, even when several
            // fields carry the same key.
            if (!TrawlerActivity.fieldNames.contains(this.timesKey))
                TrawlerActivity.fieldNames.add(this.timesKey);
        }

        // groupTitle takes precedence over title; the result is used both as the row title and as
        // the dialog title.
        if (json.has("groupTitle")) {
            this.dialogTitle = json.getString("groupTitle");
        } else if (json.has("title")) {
            this.dialogTitle = json.getString("title");
        }

        setLayoutResource(R.layout.pref_text);

        // inflate and bind it
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated without a parent and bound at once, so that loadJson can later rebind the same
        // view.
        this.view = inflater.inflate(getLayoutResource(), null);
        bindView(this.view);
    }

    private String dateAsString() {
        // The calendar is filled before the unset check but is only formatted when all three parts
        // are set; e.g. 2024, 2, 7 gives 03/07/2024, because month 2 is March.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, this.year);
        calendar.set(Calendar.MONTH, this.month);
        calendar.set(Calendar.DAY_OF_MONTH, this.day);

        // Fires on every call, including calls from validation, binding and toJson, and even when
        // the date is unset.
        UpdateBiologyField delegate = BiologySampleMeasurementField.delegate;
        if (delegate != null) {
            delegate.updateSummary();
        }

        if (this.year == -1 || this.month == -1 || this.day == -1)
            return "";

        return dateFormat.format(calendar.getTime());
    }

    private void setDateFromString(final String dateStr) {
        Calendar calendar = Calendar.getInstance();

        if (dateStr != null && !dateStr.isEmpty()) {
            try {
                // DateFormat.parse stops at the end of the pattern and ignores trailing text, so a
                // combined "03/07/2024 14:05" still yields the date; null, empty or unparsable
                // input leaves today's date.
                calendar.setTime(dateFormat.parse(dateStr));
            } catch (final ParseException e) {
                Log.d(TAG, "Invalid date, defaulting to today");
            }
        }

        this.year = calendar.get(Calendar.YEAR);
        this.month = calendar.get(Calendar.MONTH);
        this.day = calendar.get(Calendar.DAY_OF_MONTH);
    }

    private void setTimeFromString(final String timeStr) {
        Calendar calendar = Calendar.getInstance();

        if (timeStr != null && !timeStr.isEmpty()) {
            try {
                // Parsing puts the calendar on the epoch date at that time, but only hour and
                // minute are read; bad or empty input leaves the current time.
                calendar.setTime(timeFormat.parse(timeStr));
            } catch (final ParseException e) {
                Log.d(TAG, "Invalid time, defaulting to now");
            }
        }

        this.hour = calendar.get(Calendar.HOUR_OF_DAY);
        this.minute = calendar.get(Calendar.MINUTE);
    }

    private String timeAsString() {
        final Calendar calendar = Calendar.getInstance();
        // e.g. hour 9 and minute 5 format to 09:05; either part at -1 gives an empty string.
        calendar.set(Calendar.HOUR_OF_DAY, this.hour);
        calendar.set(Calendar.MINUTE, this.minute);

        if (this.hour == -1 || this.minute == -1)
            return "";

        return timeFormat.format(calendar.getTime());
    }

    @Override
    public void bindView(View view) {
        super.bindView(view);

        editText = (CustomEditText) view.findViewById(R.id.editText);
        // The summary is shown as an italic hint while the box is empty.
        editText.setHint(HtmlHelper.fromHtml("<i>" + getSummary() + "</i>"));
        editText.setEnabled(this.enabled);
        // Not focusable by touch, so a tap opens the picker dialog through onClick rather than a
        // keyboard.
        editText.setFocusableInTouchMode(false);
        editText.setOnClickListener(this);

        requiredFieldTextView = (TextView) view.findViewById(R.id.requiredField);
        unitOfMeasureTextView = (TextView) view.findViewById(R.id.unitOfMeasureField);
        hintRowLinearLayout = (LinearLayout) view.findViewById(R.id.hintRow);
        hintTextView = (TextView) view.findViewById(R.id.hintTextView);
        titleTextView = (TextView) view.findViewById(R.id.title);

        // Weight stays -1 for small screens or an unknown fieldSize, which keeps the layout file's
        // own params unless the unit check below assigns a weight. Xlarge screens use small 0.1,
        // medium 0.35 and large 0.5; large and normal screens use 0.2, 0.48 and 0.6.
        float weight = -1;
        Configuration config = getContext().getResources().getConfiguration();

        if ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) ==
                Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            if (this.fieldSize.equals("small"))
                weight = (float) 0.1;
            else if (this.fieldSize.equals("medium"))
                weight = (float) 0.35;
            else if (this.fieldSize.equals("large"))
                weight = (float) 0.5;
        } else if (((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) ==
                Configuration.SCREENLAYOUT_SIZE_LARGE) ||
                ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) ==
                        Configuration.SCREENLAYOUT_SIZE_NORMAL)) {
            if (this.fieldSize.equals("small"))
                weight = (float) 0.2;
            else if (this.fieldSize.equals("medium"))
                weight = (float) 0.48;
            else if (this.fieldSize.equals("large"))
                weight = (float) 0.6;
        }

        LinearLayout.LayoutParams editTxtLayoutParams = null;

        if (weight != -1)
            editTxtLayoutParams = new LinearLayout.LayoutParams
                    (0, LinearLayout.LayoutParams.WRAP_CONTENT, weight);

        // INVISIBLE rather than GONE keeps the marker's space reserved when the field is optional.
        if (required != null && required) {
            requiredFieldTextView.setVisibility(View.VISIBLE);
        } else {
            requiredFieldTextView.setVisibility(View.INVISIBLE);
        }

        // The literal string "null" counts as empty, because a JSON null read through getString
        // arrives in that form.
        if (unitOfMeasure.length() == 0 || unitOfMeasure.equals("null")) {
            unitOfMeasureTextView.setVisibility(View.GONE);

            // Without a unit label the box widens into the freed space (0.64 on xlarge screens,
            // 0.63 otherwise), unless a size weight was already chosen.
            if (editTxtLayoutParams == null) {
                if ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) ==
                        Configuration.SCREENLAYOUT_SIZE_XLARGE)
                    weight = (float) 0.64;
                else
                    weight = (float) 0.63;

                if (weight != -1)
                    editTxtLayoutParams = new LinearLayout.LayoutParams
                            (0, LinearLayout.LayoutParams.WRAP_CONTENT, weight);
            }
        } else
            unitOfMeasureTextView.setText(unitOfMeasure);

        if (editTxtLayoutParams != null)
            editText.setLayoutParams(editTxtLayoutParams);

        if (fieldHint.length() == 0 || fieldHint.equals("null"))
            hintRowLinearLayout.setVisibility(View.GONE);
        else
            hintTextView.setText(fieldHint);

        editTextBg = editText.getBackground();

        // A date-only field shows and saves the date once all three parts are set.
        if (this.year != -1 && this.month != -1 && this.day != -1) {
            if (this.timesKey == null) {
                editText.setText(dateAsString());
                saveState("");
            }
        }

        // A date-and-time field displays only once hour and minute are set; if the date is unset,
        // the text is just a leading space followed by the time.
        if (this.timesKey != null) {
            if (this.hour != -1 && this.minute != -1) {
                editText.setText(dateAsString() + " " + timeAsString());
                // The date is saved under the empty key and the time under timesKey, the same
                // split that toJson(type) uses.
                saveState("");

                if (this.timesKey != null) {
                    saveState(this.timesKey);
                }
            }
        }

        // Replaces only the bottom padding, set to 31 pixels.
        if (this.addBlankFollowingLine != null && this.addBlankFollowingLine)
            view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), 31);

        titleTextView.setText(dialogTitle);
    }

    @Override
    public void clearFocusFromField() {
        editText.clearFocus();
    }

    @Override
    public void disableField() {
        if (this.enabled == false) return;

        // A disabled field switches to the primary text color and loses its background; editTextBg
        // keeps the old background.
        super.disableField();

        editText.setEnabled(false);
        editText.setTextColor(ResourceHelper.getColor(R.color.primary_text_color));
        editText.setBackgroundDrawable(null);
    }

    @Override
    public void enableField() {
        if (this.enabled == false) return;

        super.enableField();

        editText.setEnabled(true);
        // Puts back the background that bindView captured.
        editText.setBackgroundDrawable(editTextBg);
    }

    @Override
    public void loadJson(final Object dateStr, final Object timeStr) {
        final Object date = dateStr;
        this.dateStringFromJSON = Helpers.asString(date);

        // With loadCurrentDateTime and no stored date, today is used; the round trip through
        // dateAsString and setDateFromString rewrites the same parts and also fires the biology
        // summary callback.
        if (loadCurrentDateTime && this.dateStringFromJSON.isEmpty()) {
            Calendar calendar = Calendar.getInstance();
            this.year = calendar.get(Calendar.YEAR);
            this.month = calendar.get(Calendar.MONTH);
            this.day = calendar.get(Calendar.DAY_OF_MONTH);
            setDateFromString(this.dateAsString());
        }

        // A stored date always overrides, so the clock is only a fallback.
        if (this.dateStringFromJSON != null && !this.dateStringFromJSON.isEmpty())
            setDateFromString(this.dateStringFromJSON);

        this.timeStringFromJSON = Helpers.asString(timeStr);

        // Hour and minute take the current time even for date-only fields, but only fields with
        // timesKey display or save them.
        if (loadCurrentDateTime && this.timeStringFromJSON.isEmpty()) {
            Calendar calendar = Calendar.getInstance();
            this.hour = calendar.get(Calendar.HOUR_OF_DAY);
            this.minute = calendar.get(Calendar.MINUTE);

            if (this.timesKey != null)
                setTimeFromString(this.timeAsString());
        }

        // A stored time is applied only in date-and-time mode.
        if (this.timesKey != null)
            if (this.timeStringFromJSON != null && !this.timeStringFromJSON.isEmpty())
                setTimeFromString(this.timeStringFromJSON);

        // The constructor sets view, so this normally reruns bindView, which shows and saves the
        // loaded values.
        if (this.view != null)
            bindView(this.view); // rebind to display dates


    }

    @Override
    public void onClick(View v) {

        Calendar calendar = Calendar.getInstance();
        int tmpYear, tmpMonth, tmpDay, tmpHour, tmpMinute;

        // An empty box starts the pickers at now; otherwise the shown text is parsed back into the
        // date fields, and the pickers start from the stored values.
        if (editText.getText().toString().trim().length() == 0) {
            tmpYear = calendar.get(Calendar.YEAR);
            tmpMonth = calendar.get(Calendar.MONTH);
            tmpDay = calendar.get(Calendar.DAY_OF_MONTH);
            tmpHour = calendar.get(Calendar.HOUR_OF_DAY);
            tmpMinute = calendar.get(Calendar.MINUTE);
        } else {
            String dateStr = editText.getText().toString().trim();
            // This overwrites year, month and day before the dialog opens, so text that fails to
            // parse becomes today's date even if the dialog is then cancelled.
            setDateFromString(dateStr);

            tmpYear = this.year;
            tmpMonth = this.month;
            tmpDay = this.day;
            tmpHour = this.hour;
            tmpMinute = this.minute;
        }

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View layout = inflater.inflate(R.layout.custom_date_time_picker, null, false);

        final Button buttonNow = (Button) layout.findViewById(R.id.buttonNow);
        final DatePicker datePicker = (DatePicker) layout.findViewById(R.id.datePicker);
        final CustomTimePicker timePicker = (CustomTimePicker) layout.findViewById(R.id.timePicker);

        // Date-only mode hides the time picker and relabels the button.
        if (this.timesKey == null) {
            timePicker.setVisibility(View.GONE);
            buttonNow.setText("Use current Date");
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
        builder.setTitle(this.dialogTitle)
                .setCancelable(true)
                .setView(layout)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @SuppressWarnings("deprecation")
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The date is saved under the empty key; hour and minute are read from the
                        // time picker even when it is hidden, but they are saved only under
                        // timesKey.
                        year = datePicker.getYear();
                        month = datePicker.getMonth();
                        day = datePicker.getDayOfMonth();
                        saveState("");

                        hour = timePicker.getHour();
                        minute = timePicker.getMinute();

                        if (timesKey != null)
                            saveState(timesKey);

                        if (timesKey != null) {
                            String date = dateAsString() + " " + timeAsString();
                            editText.setText(date);

                            // Only the start_time and end_time keys notify the tow delegate,
                            // re-tagged as start_date and end_date.
                            if (validateTowsDelegate != null && timesKey.equals("start_time"))
                                validateTowsDelegate.updateDateTime(dateAsString(), timeAsString(), "start_date");
                            if (validateTowsDelegate != null && timesKey.equals("end_time"))
                                validateTowsDelegate.updateDateTime(dateAsString(), timeAsString(), "end_date");
                        } else
                            editText.setText(dateAsString());

                        // Validation runs against the values that were just written.
                        validateFormField();
                        dialog.dismiss();

                        // Copies the chosen time into the activity-wide view registered under the
                        // same key, when one exists.
                        if (timesKey != null)
                            if (TrawlerActivity.fieldViews != null) {
                                if (TrawlerActivity.fieldViews.get(timesKey) != null)

                                    TrawlerActivity.fieldViews.get(timesKey).setText(timeAsString());
                            }
                    }
                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();

        // The pickers are seeded after show(); the 24-hour view matches the HH:mm format.
        datePicker.init(tmpYear, tmpMonth, tmpDay, null);
        timePicker.setIs24HourView(Boolean.TRUE);
        timePicker.setHour(tmpHour);
        timePicker.setMinute(tmpMinute);

        // This button resets only the pickers to the current moment; nothing is stored until Ok is
        // pressed.
        buttonNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar calendar = Calendar.getInstance();
                int tmpYear, tmpMonth, tmpDay, tmpHour, tmpMinute;
                tmpYear = calendar.get(Calendar.YEAR);
                tmpMonth = calendar.get(Calendar.MONTH);
                tmpDay = calendar.get(Calendar.DAY_OF_MONTH);
                tmpHour = calendar.get(Calendar.HOUR_OF_DAY);
                tmpMinute = calendar.get(Calendar.MINUTE);

                datePicker.init(tmpYear, tmpMonth, tmpDay, null);
                timePicker.setIs24HourView(Boolean.TRUE);
                timePicker.setHour(tmpHour);
                timePicker.setMinute(tmpMinute);
            }
        });
    }

    /**
     * The untyped export returns null; values come out through toJson(type).
     */
    @Override
    public Object toJson() {
        return null;
    }

    @Override
    public boolean validateFormField() {

        // isRequired comes from the base class and is separate from the JSON-read required flag
        // that drives the marker.
        Map<String, Object> args = new HashMap<String, Object>();
        args.put("required", this.isRequired);
        args.put("editText", this.editText);

        // Both strings are passed even for date-only fields; an unset part yields an empty string.
        String ds = this.dateAsString();
        args.put("dateString", ds);

        String ts = this.timeAsString();
        args.put("timeString", ts);

        return DateTextValidator.validate(args);
    }

    /**
     * Single-argument loading does nothing; values arrive through loadJson(date, time).
     */
    @Override
    public void loadJson(Object json) {
    }

    @Override
    public Object toJson(final String type) {
        // A null or empty type returns the date (e.g. 03/07/2024); any other type returns the time
        // (e.g. 14:05).
        String typ = (type != null ? type : "");

        if (typ.isEmpty())
            return this.dateAsString();
        else
            return this.timeAsString();
    }
}
