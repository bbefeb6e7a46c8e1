/*
 * Typed text reaches the degrees and decimalMinutes strings through each EditTextHelper's save
 * callback; every change is validated and then saved, and toJson and loadJson write and read the
 * same two strings. A tap on the position button either uses the selected source's last fix at
 * once or subscribes the field as a listener and sets waitingForPosition, which both callbacks
 * check before accepting a fix. The parent's resume, pause, stop and destroy calls subscribe and
 * unsubscribe the field and keep it in TrawlerActivity.positionFields, so a fix for one coordinate
 * also fills the paired one.
 */
package com.lanleria.trawler.preferences.fields;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanleria.core.AppConfigProvider;
import com.lanleria.core.enums.ConnectionType;
import com.lanleria.core.settings.AppConfig;
import com.lanleria.trawler.R;
import com.lanleria.trawler.activities.TrawlerActivity;
import com.lanleria.trawler.forms2.LocationServiceHolder;
import com.lanleria.trawler.listeners.LocationListener2;
import com.lanleria.trawler.listeners.PositionListener;
import com.lanleria.trawler.measurements.FormFragment;
import com.lanleria.trawler.preferences.fields.parent.FormFieldBase;
import com.lanleria.trawler.preferences.fields.support.EditTextHelper;
import com.lanleria.trawler.services.location.LocationServiceManager;
import com.lanleria.trawler.services.location.NmeaParser;
import com.lanleria.trawler.services.location.onboard.FusedLocationProviderService;
import com.lanleria.trawler.validation.CoordinateValidator;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * One coordinate of a position ("nauticalType" latitude or longitude, taken from the key when
 * absent), typed as whole degrees and decimal minutes or taken from the selected GPS source when
 * the position button is tapped. The value is saved as JSON text holding key + "_degrees" and
 * key + "_dec_minutes"; the hemisphere is not stored.
 */
public class NauticalPositionField extends FormFieldBase implements PositionListener, LocationListener2 {

    /**
     * Either "latitude" or "longitude"; it chooses which coordinate of a Location fillFrom reads
     * and is passed on to CoordinateValidator.
     */
    private String nauticalType;
    /**
     * Both strings start empty, not null, because toJson calls isEmpty on them.
     */
    private String degrees = "";
    private String decimalMinutes = "";
    private EditText degreesEditText;
    private EditText decimalMinutesEditText;
    private Button getPositionButton;
    private TextView requiredFieldTextView;
    private LinearLayout hintRowLinearLayout;
    private TextView hintTextView;
    private EditTextHelper degreesHelper;
    private EditTextHelper decimalMinutesHelper;
    /**
     * True from a position request until a fix fills the field or onParentStopped drops the
     * request; while it is false both listener callbacks ignore incoming positions.
     */
    private boolean waitingForPosition;

    public NauticalPositionField(Context context, JSONObject attributes) throws JSONException {
        super(context, attributes);

        // For example, the key "haul_start_longitude" without a "nauticalType" attribute gives
        // "longitude"; any key not containing "longitude" defaults to "latitude".
        nauticalType = attributes.optString("nauticalType", getKey().contains("longitude") ? "longitude" : "latitude");

        // The field is updated before validation and saveState, so both see the new text; the
        // decimal-minutes helper below follows the same order.
        degreesHelper = new EditTextHelper(new EditTextHelper.Interface() {
            @Override
            public void saveEditText(String text) {
                degrees = text;
                validateFormField();
                saveState();
            }
        });
        decimalMinutesHelper = new EditTextHelper(new EditTextHelper.Interface() {
            @Override
            public void saveEditText(String text) {
                decimalMinutes = text;
                validateFormField();
                saveState();
            }
        });

        setLayoutResource(R.layout.pref_nautical_position);
        // The view is inflated without a parent and bound at once, so the boxes exist before
        // loadJson or validateFormField can run.
        view = LayoutInflater.from(context).inflate(getLayoutResource(), null);
        bindView(view);
    }

    @Override
    public void bindView(View v) {
        super.bindView(v);
        degreesEditText = (EditText) v.findViewById(R.id.degreesEditText);
        decimalMinutesEditText = (EditText) v.findViewById(R.id.decimalMinutesEditText);
        getPositionButton = (Button) v.findViewById(R.id.getPositionButton);
        requiredFieldTextView = (TextView) v.findViewById(R.id.requiredField);
        hintRowLinearLayout = (LinearLayout) v.findViewById(R.id.hintRow);
        hintTextView = (TextView) v.findViewById(R.id.hintTextView);

        degreesHelper.setEditText(degreesEditText, false, true, false);
        decimalMinutesHelper.setEditText(decimalMinutesEditText, false, false, true);
        // enabled is the base class's flag; bindView mirrors it on both boxes and on the button.
        degreesEditText.setEnabled(enabled);
        decimalMinutesEditText.setEnabled(enabled);

        // INVISIBLE keeps the marker's space in the layout when the field is optional.
        requiredFieldTextView.setVisibility(isRequired ? View.VISIBLE : View.INVISIBLE);
        // The hint row stays hidden until showHint reports a search or a fix.
        hintRowLinearLayout.setVisibility(View.GONE);

        // The button is offered only while the location API is on; otherwise no source delivers.
        getPositionButton.setVisibility(AppConfigProvider.getInstance().isLocationApiEnabled() ? View.VISIBLE : View.GONE);
        getPositionButton.setEnabled(enabled);
        getPositionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // requestPosition throws only after it has subscribed the field and shown the
                    // searching hint, so the restart below leaves the wait in place.
                    requestPosition();
                } catch (PositionTimeoutException e) {
                    // The source gave nothing in its start-up window: restarting it opens a new
                    // window, and the field keeps waiting.
                    Activity activity = (Activity) getContext();
                    LocationServiceManager.stop(activity);
                    LocationServiceManager.start(activity, AppConfigProvider.getInstance());
                }
            }
        });
    }

    /**
     * Takes the selected source's current position at once, or waits for the next one it
     * delivers.
     */
    private void requestPosition() throws PositionTimeoutException {
        AppConfig config = AppConfigProvider.getInstance();
        // On-board: the fused service's last location is used only when LocationServiceManager
        // reports location available and the service exists; Bluetooth or USB: the activity's last
        // NMEA position must have coordinates.
        if (config.getGpsItemType() == ConnectionType.ON_BOARD) {
            FusedLocationProviderService service = LocationServiceHolder.getService();
            if (LocationServiceManager.isLocationAvailable() && service != null && service.getLastLocation() != null) {
                // Set before the direct call because onLocationChange returns at once while the
                // flag is false.
                waitingForPosition = true;
                onLocationChange(service.getLastLocation());
                return;
            }
        } else {
            // Assumes the field's context is a TrawlerActivity, as registerForPosition and
            // unregisterForPosition also do.
            NmeaParser.NmeaPosition position = ((TrawlerActivity) getContext()).getLastPosition();
            if (position != null && position.hasCoordinates()) {
                waitingForPosition = true;
                onPosition(position);
                return;
            }
        }

        // No usable fix yet: the flag is set before subscribing so the callback accepts the next
        // position the source delivers.
        waitingForPosition = true;
        registerForPosition();
        showHint(getContext().getString(R.string.nautical_field_location_acquisition_service_looking_for_location_message));

        // An expired start-up window is reported to the button's click handler, which restarts the
        // service.
        if (LocationServiceManager.isExpired()) {
            throw new PositionTimeoutException();
        }
    }

    /**
     * The static FormFragment slot holds one listener, so subscribing there replaces any other
     * field waiting on the on-board source.
     */
    private void registerForPosition() {
        if (AppConfigProvider.getInstance().getGpsItemType() == ConnectionType.ON_BOARD) {
            FormFragment.locationListener = this;
        } else {
            ((TrawlerActivity) getContext()).setPositionListener(this);
        }
    }

    private void unregisterForPosition() {
        // The on-board slot is cleared only if it still points at this field, so another field's
        // subscription survives; the activity's position listener is cleared without that check.
        if (FormFragment.locationListener == this) {
            FormFragment.locationListener = null;
        }
        ((TrawlerActivity) getContext()).setPositionListener(null);
    }

    /**
     * On-board source (FormFragment.locationListener).
     */
    @Override
    public void onLocationChange(Location location) {
        if (!waitingForPosition) {
            return;
        }
        // Unsubscribing before filling stops later fixes from overwriting the values; fillFrom
        // then clears waitingForPosition.
        unregisterForPosition();
        setPosition(location);
    }

    /**
     * Bluetooth or USB source (TrawlerActivity.setPositionListener, one call per registration).
     */
    @Override
    public void onPosition(NmeaParser.NmeaPosition position) {
        if (!waitingForPosition) {
            return;
        }
        // A fix without coordinates keeps the request open instead of filling empty values.
        if (position == null || !position.hasCoordinates()) {
            // The activity clears its listener after this call, so registering again is posted.
            view.post(new Runnable() {
                @Override
                public void run() {
                    // Checked again inside the task because the parent may have stopped, or a fix
                    // may have filled the field, before the posted task runs.
                    if (waitingForPosition) {
                        registerForPosition();
                    }
                }
            });
            return;
        }
        // NmeaPosition is passed as a Location here; unlike onLocationChange nothing is
        // unsubscribed, since the activity drops its listener after each call.
        setPosition(position);
    }

    /**
     * Fills this coordinate and, when it is on screen, the other coordinate of the same position
     * (the key with latitude and longitude swapped).
     */
    private void setPosition(Location location) {
        fillFrom(location);
        String key = getKey();
        // For example "start_latitude" maps to "start_longitude" and back; a key containing
        // neither word maps to itself, which the other != this check below skips.
        String otherKey = key.contains("latitude") ? key.replace("latitude", "longitude") : key.replace("longitude", "latitude");
        // positionFields holds the fields added in onParentResumed until onParentDestroyed removes
        // them, so the paired field must have been resumed to be filled.
        NauticalPositionField other = TrawlerActivity.positionFields.get(otherKey);
        if (other != null && other != this) {
            other.fillFrom(location);
        }
    }

    /**
     * For example 49.2075 gives 49 degrees and 12.450 minutes; the sign is dropped.
     */
    void fillFrom(Location location) {
        waitingForPosition = false;
        // Math.abs drops the hemisphere: a longitude of -123.5 gives 123 degrees and 30.000
        // minutes.
        double value = Math.abs(nauticalType.equals("longitude") ? location.getLongitude() : location.getLatitude());
        int wholeDegrees = (int) value;
        degrees = String.valueOf(wholeDegrees);
        // Flooring to thousandths instead of rounding keeps minutes at most 59.999: the fraction
        // is below 1, so fraction × 60 × 1000 is below 60000. Locale.US keeps the decimal
        // separator a dot on any device.
        decimalMinutes = String.format(Locale.US, "%.3f", Math.floor((value - wholeDegrees) * 60 * 1000) / 1000);
        degreesHelper.loadText(degrees);
        decimalMinutesHelper.loadText(decimalMinutes);
        // The hint shows the fix's reported accuracy, formatted into the string resource.
        showHint(getContext().getString(R.string.nautical_field_hint_message, location.getAccuracy()));
        // Validate, then save: the same order as the typed path.
        validateFormField();
        saveState();
    }

    private void showHint(String text) {
        hintTextView.setText(text);
        hintRowLinearLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Publishes the field for pairing, starts the location service when the API is on and it has
     * not started, and restores a subscription that onParentPaused removed.
     */
    public void onParentResumed() {
        TrawlerActivity.positionFields.put(getKey(), this);
        AppConfig config = AppConfigProvider.getInstance();
        if (config.isLocationApiEnabled() && !LocationServiceManager.hasStarted()) {
            LocationServiceManager.start((Activity) getContext(), config);
        }
        if (waitingForPosition) {
            registerForPosition();
        }
    }

    /**
     * Pausing removes the subscription but keeps waitingForPosition, so onParentResumed can
     * subscribe again.
     */
    public void onParentPaused() {
        unregisterForPosition();
    }

    public void onParentStopped() {
        // A request still open when the form leaves the screen is dropped.
        waitingForPosition = false;
        hintRowLinearLayout.setVisibility(View.GONE);
    }

    public void onParentDestroyed() {
        unregisterForPosition();
        // The two-argument Map.remove deletes the entry only while it still maps to this field, so
        // a newer field registered under the same key keeps its entry.
        TrawlerActivity.positionFields.remove(getKey(), this);
    }

    @Override
    public void onClick(View view) {
        // A tap on the field row puts the cursor in the degrees box.
        degreesEditText.requestFocus();
    }

    @Override
    public void clearFocusFromField() {
        degreesEditText.clearFocus();
        decimalMinutesEditText.clearFocus();
    }

    @Override
    public void disableField() {
        // A field whose enabled flag is false is left as it is; otherwise the base class is told
        // first, then both boxes and the button are disabled.
        if (!enabled) {
            return;
        }
        super.disableField();
        degreesEditText.setEnabled(false);
        decimalMinutesEditText.setEnabled(false);
        getPositionButton.setEnabled(false);
    }

    @Override
    public void enableField() {
        if (!enabled) {
            return;
        }
        super.enableField();
        degreesEditText.setEnabled(true);
        decimalMinutesEditText.setEnabled(true);
        getPositionButton.setEnabled(true);
    }

    /**
     * Accepts the JSON object or its text; anything unreadable keeps the current values.
     */
    @Override
    public void loadJson(Object data) {
        if (data == null) {
            return;
        }
        try {
            // Parsing data.toString() accepts a JSONObject or its text alike; optString gives ""
            // for a missing key, so absent parts clear the matching box.
            JSONObject json = new JSONObject(data.toString());
            degrees = json.optString(getKey() + "_degrees");
            decimalMinutes = json.optString(getKey() + "_dec_minutes");
            degreesHelper.loadText(degrees);
            decimalMinutesHelper.loadText(decimalMinutes);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void loadJson(Object data1, Object data2) {

    }

    /**
     * Empty parts are left out, so an empty field saves "{}".
     */
    @Override
    public Object toJson() {
        // Keys carry the field key as prefix, e.g. key "lat" holding 49 and 12.450 gives
        // {"lat_degrees":"49","lat_dec_minutes":"12.450"}, with both values stored as strings.
        JSONObject json = new JSONObject();
        try {
            if (!degrees.isEmpty()) {
                json.put(getKey() + "_degrees", degrees);
            }
            if (!decimalMinutes.isEmpty()) {
                json.put(getKey() + "_dec_minutes", decimalMinutes);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    @Override
    public Object toJson(String key) {
        return null;
    }

    /**
     * Degrees bound by "greaterThanOrEqualTo"/"lessThanOrEqualTo" when given (else 0 to 90 for
     * latitude, 0 to 180 for longitude), decimal minutes 0 to 59.999.
     */
    @Override
    public boolean validateFormField() {
        // The two EditTexts themselves go into the map, not the saved strings, along with the
        // context and the bounds below.
        Map<String, Object> settings = new HashMap<>();
        settings.put("degreesText", degreesEditText);
        settings.put("decimalMinutesText", decimalMinutesEditText);
        settings.put("context", getContext());
        settings.put("nauticalType", nauticalType);
        settings.put("required", isRequired);
        // One lower bound serves latitude and longitude; only the default upper bound differs.
        // With no bounds, latitude is 0 to 90 and longitude 0 to 180; with greaterThanOrEqualTo
        // 40, both minimums become 40.
        double degreesMin = evaluateMinInclusive ? minNumberInclusive : 0;
        settings.put("degreesLatMin", degreesMin);
        settings.put("degreesLatMax", evaluateMaxInclusive ? maxNumberInclusive : 90.0);
        settings.put("degreesLonMin", degreesMin);
        settings.put("degreesLonMax", evaluateMaxInclusive ? maxNumberInclusive : 180.0);
        // The minute bounds are fixed; 59.999 is the largest value fillFrom's three-decimal format
        // can produce.
        settings.put("decMinsLatMin", 0.0);
        settings.put("decMinsLatMax", 59.999);
        settings.put("decMinsLonMin", 0.0);
        settings.put("decMinsLonMax", 59.999);

        return CoordinateValidator.validate(settings);
    }
}
