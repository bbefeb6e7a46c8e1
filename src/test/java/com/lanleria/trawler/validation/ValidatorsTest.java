package com.lanleria.trawler.validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanleria.trawler.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ValidatorsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private EditText text(String value) {
        EditText editText = new EditText(context);
        editText.setText(value);
        return editText;
    }

    private Map<String, Object> field(EditText editText, Object... keyValues) {
        Map<String, Object> map = new HashMap<>();
        map.put("context", context);
        map.put("editText", editText);
        for (int i = 0; i < keyValues.length; i += 2) map.put((String) keyValues[i], keyValues[i + 1]);
        return map;
    }

    @Test
    public void fieldRequiredFailsOnEmptyText() {
        EditText editText = text("");
        assertFalse(FieldValidator.validate(field(editText, "required", true)));
        assertEquals(context.getString(R.string.field_required), editText.getError().toString());
    }

    @Test
    public void fieldOptionalEmptyTextPassesEveryRule() {
        assertTrue(FieldValidator.validate(field(text(""), "numbersOnly", true, "minLength", 3, "regex", "[A-Z]+")));
    }

    @Test
    public void fieldNumbersOnlyRefusesADecimalPoint() {
        assertFalse(FieldValidator.validate(field(text("1.5"), "numbersOnly", true)));
    }

    @Test
    public void fieldMinLengthRefusesShorterText() {
        assertFalse(FieldValidator.validate(field(text("12"), "minLength", 3)));
    }

    @Test
    public void fieldMaxLengthRefusesLongerText() {
        assertFalse(FieldValidator.validate(field(text("1234"), "maxLength", 3)));
        assertTrue(FieldValidator.validate(field(text("123"), "maxLength", 3)));
    }

    @Test
    public void fieldInclusiveBoundAcceptsTheBoundItself() {
        assertTrue(FieldValidator.validate(field(text("10"), "evalMaxNumInclusive", true, "lessThanOrEqualTo", 10.0)));
    }

    @Test
    public void fieldExclusiveBoundRefusesTheBoundWithItsMessage() {
        EditText editText = text("0");
        assertFalse(FieldValidator.validate(field(editText, "evalMinNumExclusive", true, "greaterThan", 0.0)));
        assertEquals(context.getString(R.string.greater_than) + "0", editText.getError().toString());
    }

    @Test
    public void fieldRegexMismatchShowsTheCustomMessage() {
        EditText editText = text("ab1");
        assertFalse(FieldValidator.validate(field(editText, "regex", "[a-z]+", "regexMessage", "Letters only")));
        assertEquals("Letters only", editText.getError().toString());
    }

    private Map<String, Object> checkList(TextView last, int min, int max, Boolean... states) {
        Map<String, Object> map = new HashMap<>();
        map.put("required", true);
        map.put("minLength", min);
        map.put("maxLength", max);
        map.put("checkStates", new ArrayList<>(Arrays.asList(states)));
        map.put("lastCheckBox", last);
        return map;
    }

    @Test
    public void checkListRequiredNeedsOneChecked() {
        assertFalse(CheckListValidator.validate(checkList(new TextView(context), 0, 0, false, false)));
        assertTrue(CheckListValidator.validate(checkList(new TextView(context), 0, 0, false, true)));
    }

    @Test
    public void checkListRefusesMoreThanTheMaximum() {
        TextView last = new TextView(context);
        assertFalse(CheckListValidator.validate(checkList(last, 1, 1, true, true)));
        assertEquals("Please check no more than 1 items.", last.getError().toString());
    }

    private Map<String, Object> coordinate(EditText degrees, EditText minutes) {
        Map<String, Object> map = new HashMap<>();
        map.put("context", context);
        map.put("degreesText", degrees);
        map.put("decimalMinutesText", minutes);
        map.put("nauticalType", "latitude");
        map.put("required", true);
        map.put("degreesLatMin", 30.0);
        map.put("degreesLatMax", 60.0);
        map.put("degreesLonMin", 110.0);
        map.put("degreesLonMax", 140.0);
        map.put("decMinsLatMin", 0.0);
        map.put("decMinsLatMax", 59.999);
        map.put("decMinsLonMin", 0.0);
        map.put("decMinsLonMax", 59.999);
        return map;
    }

    @Test
    public void coordinateInsideTheBoundsPasses() {
        assertTrue(CoordinateValidator.validate(coordinate(text("48"), text("07.5"))));
    }

    @Test
    public void coordinateDegreesAboveTheMaximumFail() {
        assertFalse(CoordinateValidator.validate(coordinate(text("61"), text("07.5"))));
    }

    @Test
    public void coordinateRequiredNeedsTheDegrees() {
        EditText minutes = text("07.5");
        assertFalse(CoordinateValidator.validate(coordinate(text(""), minutes)));
        assertEquals(context.getString(R.string.degrees_required), minutes.getError().toString());
    }

    @Test
    public void requiredDateAndTimeFailWhenEmpty() {
        Map<String, Object> map = new HashMap<>();
        map.put("required", true);
        map.put("editText", text(""));
        assertFalse(DateTextValidator.validate(map));
        assertFalse(TimeFieldValidator.validate(map));
    }

    @Test
    public void rowMissingARequiredValueIsMarked() throws Exception {
        LinearLayout rowView = new LinearLayout(context);
        TextView summary = new TextView(context);
        summary.setId(R.id.row_summary);
        rowView.addView(summary);

        boolean valid = RowValidator.validateRows(
                new ArrayList<>(Arrays.asList(new JSONObject("{\"key\":\"weight\",\"required\":true}"))),
                new ArrayList<>(Arrays.asList(new JSONObject("{\"weight\":\"\"}"))),
                new ArrayList<View>(Arrays.asList(rowView)));
        assertFalse(valid);
        assertEquals("This row contains invalid fields.", summary.getError().toString());
    }
}
