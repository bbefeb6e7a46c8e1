/*
 * Edits a time of day as an hour and minute pair, where -1 in either means no time is set. The
 * time is shown in a text box that opens a 24-hour TimePickerDialog instead of the keyboard. The
 * constructor reads optional display settings from the field JSON, and bindView lays out the row
 * from them. loadJson fills the time from stored data or, when configured, from the current clock,
 * then rebinds. The picker, the text box's watcher and toJson all convert through the shared
 * "HH:mm" format, and each change is persisted with saveState.
 */
package com.lanleria.trawler.preferences.fields;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.lanleria.core.helpers.HtmlHelper;
import com.lanleria.core.helpers.ResourceHelper;
import com.lanleria.trawler.R;
import com.lanleria.trawler.activities.TrawlerActivity;
import com.lanleria.trawler.forms2.Helpers;
import com.lanleria.trawler.validation.TimeFieldValidator;
import com.lanleria.trawler.preferences.fields.parent.FormFieldBase;
import com.lanleria.trawler.preferences.fields.support.CustomEditText;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TimeField extends FormFieldBase implements TimePickerDialog.OnTimeSetListener{
    private TextView requiredFieldTextView;
    private LinearLayout hintRowLinearLayout;
    private TextView hintTextView;
    private TextView unitOfMeasureTextView;
    private String unitOfMeasure = "";
    private String fieldSize = "";
    private LinearLayout fieldRow;
    private CustomEditText editText;

    private String timeStringFromJSON;

    /**
     * -1 marks an unset time; toJson writes an empty string while either value is still -1.
     */
    private int hour = -1;
    private int minute = -1;

    private static String TAG = "TimeField";

    /**
     * Boxed flags stay null when their key is absent, and bindView and loadJson treat null
     * differently from an explicit false.
     */
    private Boolean required;
    String fieldHint = "";
    private Boolean addBlankFollowingLine;
    private Boolean visible;
    String fieldKey;
    private Drawable editTextBg;

    /**
     * Shared by all TimeField instances; Locale.US fixes the digit formatting regardless of the
     * device language.
     */
    private static SimpleDateFormat timeFormat =
            new SimpleDateFormat("HH:mm", Locale.US); // 24 hour clock.

    public TimeField(Context context, JSONObject items) throws JSONException {
        super(context, items);

        if (items.has("required")) this.required = items.getBoolean("required");
        if (items.has("eolText")) this.unitOfMeasure = items.getString("eolText");
        if (items.has("fieldSize")) this.fieldSize = items.getString("fieldSize");
        if (items.has("fieldHint")) this.fieldHint = items.getString("fieldHint");
        if (items.has("addBlankFollowingLine")) this.addBlankFollowingLine = items.getBoolean("addBlankFollowingLine");
        if (items.has("visible")) this.visible = items.getBoolean("visible");
        if (items.has("key")) this.fieldKey = items.getString("key");

        this.setLayoutResource(R.layout.pref_text);
        final LayoutInflater layoutInflater = LayoutInflater.from(context);
        this.view = layoutInflater.inflate(this.getLayoutResource(), null);

        this.bindView(this.view);
    }

    /**
     * Parses "HH:mm" into hour and minute, so "07:05" gives hour 7 and minute 5. A null, empty or
     * unparsable string falls back to the current time instead of clearing the fields.
     */
    private void setTimeFromString(String timestringHHmm) {
        Calendar calendar = Calendar.getInstance();
        if (timestringHHmm != null && !timestringHHmm.isEmpty()) {
            try {
                calendar.setTime(timeFormat.parse(timestringHHmm));
            } catch (ParseException e) {
                Log.d(TAG, "Invalid time, defaulting to now");
            }
        }
        hour = calendar.get(Calendar.HOUR_OF_DAY);
        minute = calendar.get(Calendar.MINUTE);
    }

    /**
     * Formats the stored hour and minute on today's date, so hour 7 and minute 5 give "07:05".
     */
    private String timeAsString() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        return timeFormat.format(calendar.getTime());
    }

    @Override
    public void bindView(View view) {
        super.bindView(view);
        editText = (CustomEditText) view.findViewById(R.id.editText);
        editText.setHint(HtmlHelper.fromHtml("<i>" + this.getSummary() + "</i>"));
        editText.setEnabled(this.enabled);
        // Not focusable by touch, so a tap reaches onClick and the picker instead of opening a
        // keyboard.
        editText.setFocusableInTouchMode(false);
        editText.setOnClickListener(this);

        if (fieldKey != null){
            // Registers the text box under the field key in the map shared through
            // TrawlerActivity.
            TrawlerActivity.fieldViews.put(fieldKey, editText);
        }

        requiredFieldTextView = (TextView) view.findViewById(R.id.requiredField);
        unitOfMeasureTextView = (TextView) view.findViewById(R.id.unitOfMeasureField);
        hintRowLinearLayout = (LinearLayout) view.findViewById(R.id.hintRow);
        hintTextView = (TextView) view.findViewById(R.id.hintTextView);
        fieldRow = (LinearLayout) view.findViewById(R.id.fieldRow);

        // The field's width weight depends on the screen size and the configured field size.
        LinearLayout.LayoutParams linearLayoutParams = null;
        Configuration config = getContext().getResources().getConfiguration();
        float weight = -1;
        // Extra-large screens use weight 0.1, 0.2 or 0.5 for a small, medium or large field, while
        // large and normal screens use 0.20, 0.48 or 0.60. Any other screen or field size leaves
        // the weight at -1, and no layout params are set.
        if ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            if (fieldSize.equals("small")) {
                weight = 0.1F;
            } else if (fieldSize.equals("medium")) {
                weight = 0.2F;
            } else if (fieldSize.equals("large")) {
                weight = (float) 0.5;
            }
        } else if ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                == Configuration.SCREENLAYOUT_SIZE_LARGE
                || (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
            if (fieldSize.equals("small")) {
                weight = 0.20F;
            } else if (fieldSize.equals("medium")) {
                weight = 0.48F;
            } else if (fieldSize.equals("large")) {
                weight = 0.60F;
            }
        }

        if (weight != -1.0) {
            linearLayoutParams = new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.WRAP_CONTENT, weight);
        }

        if (required != null) {
            if (required) {
                requiredFieldTextView.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE keeps the marker's space in the row, unlike GONE.
                requiredFieldTextView.setVisibility(View.INVISIBLE);
            }
        } else {
            requiredFieldTextView.setVisibility(View.INVISIBLE);
        }

        // A literal "null" string counts as no unit.
        if (unitOfMeasure.length() > 0 && !unitOfMeasure.equals("null")) {
            unitOfMeasureTextView.setText(unitOfMeasure);
        } else {
            unitOfMeasureTextView.setVisibility(View.GONE);

            // Without a unit, the box gets a default weight only if no field size produced one:
            // 0.64 on extra-large screens and 0.63 otherwise.
            if (linearLayoutParams == null) {
                float width = -1;
                if ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                        == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
                    width = (float) 0.64;
                } else {
                    width = (float) 0.63;
                }

                if (width != -1.0) {
                    linearLayoutParams = new LinearLayout.LayoutParams(
                            0, LinearLayout.LayoutParams.WRAP_CONTENT, width);
                }
            }
        }

        if (linearLayoutParams != null) {
            editText.setLayoutParams(linearLayoutParams);
        }

        // Saved so that enableField can restore the background that disableField removes.
        editTextBg = editText.getBackground();

        // Shows and persists a time that is already loaded; on first construction both values are
        // -1 and the box stays empty.
        if (hour != -1 && minute != -1) {
            editText.setText(timeAsString());
            this.saveState();
        }

        // The field is hidden unless visible is exactly true, so a field with no "visible" key
        // stays hidden until loadJson turns it on.
        boolean shown = visible != null && visible; // default.

        if (!shown) {
            fieldRow.setVisibility(View.GONE);
            hintRowLinearLayout.setVisibility(View.GONE);
        } else {
            fieldRow.setVisibility(View.VISIBLE);
            hintRowLinearLayout.setVisibility(View.VISIBLE);
        }

        if (fieldHint.length() > 0 && !fieldHint.equals("null")) {
            hintTextView.setText(fieldHint);
        } else {
            // This overrides the visibility set above, so an empty hint hides the hint row even
            // for a shown field.
            hintRowLinearLayout.setVisibility(View.GONE);
        }

        if (addBlankFollowingLine != null && addBlankFollowingLine) {
            // setPadding takes pixels, so this leaves 31 pixels of space below the field.
            view.setPadding(view.getPaddingLeft(), view.getPaddingTop(),
                    view.getPaddingRight(), 31);
        }

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence seq, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence seq, int start, int before, int count) {

            }

            // Any text change, including setText from bindView or onTimeSet, re-parses the text
            // into hour and minute and persists it. Clearing the text therefore sets the current
            // time rather than an unset one.
            public void afterTextChanged(Editable edt) {
                setTimeFromString(edt.toString());
                TimeField.this.saveState();
            }
        });
    }

    @Override
    public void clearFocusFromField() {
        editText.clearFocus();
    }

    @Override
    public void disableField() {
        if (!this.enabled) {
            return;
        }
        super.disableField();
        editText.setEnabled(false);

        editText.setTextColor(ResourceHelper.getColor(R.color.primary_text_color));
        // Drops the background and sets the primary text colour for the disabled state;
        // enableField restores the saved background but not the colour.
        editText.setBackgroundDrawable(null);
    }

    @Override
    public void enableField() {
        if (!this.enabled) {
            return;
        }
        super.enableField();
        editText.setEnabled(true);
        editText.setBackgroundDrawable(editTextBg);
    }

    @Override
    public void loadJson(Object items) {
        // The stored value as text; an empty string means nothing was saved.
        this.timeStringFromJSON = Helpers.asString(items);

        // Keys not listed in TrawlerActivity.fieldNames default to visible when no "visible"
        // setting was given; listed keys keep null.
        if (!TrawlerActivity.fieldNames.contains(fieldKey)) {
            if (visible == null) {
                visible = true;
            }
        }

        // With loadCurrentDateTime set and nothing stored, the current clock time is used. The
        // setTimeFromString calls below re-parse that same formatted time, so hour and minute end
        // at the current time on every branch.
        if (loadCurrentDateTime && this.timeStringFromJSON.isEmpty()) {
            Calendar calendar = Calendar.getInstance();
            hour = calendar.get(Calendar.HOUR_OF_DAY);
            minute = calendar.get(Calendar.MINUTE);

            if (!TrawlerActivity.fieldNames.contains(fieldKey)) {
                // visible cannot be null here, because the block above set it for keys outside
                // fieldNames.
                if (visible) {
                    setTimeFromString(timeAsString());
                }
            } else if (TrawlerActivity.fieldNames.contains(fieldKey)) {
                if (visible == null || !visible) {
                    setTimeFromString(timeAsString());
                }
            }
        }

        // A stored time overrides the current-time default.
        if (timeStringFromJSON != null && !timeStringFromJSON.isEmpty()) {
            setTimeFromString(timeStringFromJSON);
        }
        // Rebinding refreshes the text box and the row visibility from the new state.
        this.bindView(this.view);
    }

    @Override
    public void onClick(View view) {
        // The picker starts at the stored time, or at the current time when none is set.
        int h = hour;
        int m = minute;
        if (h == -1 || m == -1) {
            Calendar calendar = Calendar.getInstance();
            h = calendar.get(Calendar.HOUR_OF_DAY);
            m = calendar.get(Calendar.MINUTE);
        }
        // The final true selects 24-hour mode, matching the "HH:mm" format.
        new TimePickerDialog(getContext(), this, h, m,  true).show();
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minuteOfHour) {
        this.hour = hourOfDay;
        this.minute = minuteOfHour;
        // This setText also fires the text watcher, which re-parses the same value.
        editText.setText(timeAsString());
        this.saveState();
        // Validation runs again straight after each pick.
        this.validateFormField();
    }

    @Override
    public Object toJson() {
         return (this.hour != -1 && this.minute != -1) ? this.timeAsString() : "";
    }

    @Override
    public boolean validateFormField() {
        Map<String, Object> arguments = new HashMap<>();
        // Passes the inherited isRequired flag, not the required value read in the constructor.
        arguments.put("required", this.isRequired);
        arguments.put("editText", this.editText);
        return TimeFieldValidator.validate(arguments);
    }

    @Override
    public void loadJson(Object items, Object extra) {}

    @Override
    public Object toJson(String key) {
        return null;
    }
}
