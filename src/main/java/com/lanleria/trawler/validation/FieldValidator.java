/*
 * Checks a single Android EditText against rules passed in a raw Map, setting or clearing the
 * field's error text and returning whether the field passed. validate() first resets the static
 * settings, then copies the map entries into them, then runs the checks in a fixed order:
 * required, numbers only, minimum length, maximum length, the inclusive and exclusive lower
 * bounds, the inclusive and exclusive upper bounds, and finally the regex. The first check that
 * fails stops the run and leaves its message on the field. The helpers read the static required,
 * context and regexMessage values, so they only work inside a validate() call, and context must be
 * supplied whenever a check can fail.
 */
package com.lanleria.trawler.validation;

import android.content.Context;
import android.widget.EditText;

import com.lanleria.trawler.R;

import java.text.DecimalFormat;
import java.util.Map;

public class FieldValidator {

	// Validation settings are kept in static fields and reset on every call to validate().
	private static Context context;
	private static EditText editText;

	/**
	 * Also changes how the helpers behave: when it is false, an empty field passes every check.
	 */
	private static boolean required;
	private static int minLength;
	private static int maxLength;
	private static String regex;
	private static boolean numbersOnly;

	/**
	 * Each flag turns on one numeric bound; the matching bound value is only read when the flag's
	 * key is in the map.
	 */
	private static boolean evalMinNumInclusive;
	private static boolean evalMinNumExclusive;
	private static boolean evalMaxNumInclusive;
	private static boolean evalMaxNumExclusive;

	private static String regexMessage;

	/**
	 * Bound values go back to 0 on reset and only matter while their flag is true.
	 */
	private static double greaterThanOrEqualTo;
	private static double greaterThan;
	private static double lessThanOrEqualTo;
	private static double lessThan;

	/**
	 * Puts every setting back to its default, so a maxLength of 10 from an earlier call becomes 0
	 * unless the new map gives a value. It also clears context, so each map must supply its own.
	 */
	private static void reset() {
		context = null;
		editText = null;
		regex = null;
		regexMessage = null;
		required = false;
		numbersOnly = false;
		minLength = 0;
		maxLength = 0;
		evalMinNumInclusive = false;
		evalMinNumExclusive = false;
		evalMaxNumInclusive = false;
		evalMaxNumExclusive = false;
		greaterThanOrEqualTo = 0;
		greaterThan = 0;
		lessThanOrEqualTo = 0;
		lessThan = 0;
	}

	/**
	 * Only the exact empty string counts as missing, so a field holding a single space passes.
	 */
	private static boolean validateRequired(EditText edittxt) {
		if (edittxt.getText().toString().equals("")) {
			edittxt.setError(FieldValidator.context
					.getString(R.string.field_required));
			return false;
		} else {
			edittxt.setError(null);
			return true;
		}
	}

	/**
	 * Passes only if the text parses to a number strictly below the bound. The message shows a
	 * whole-number bound without decimals (10.0 shows as "10") and any other bound through "#.##",
	 * so 3.14159 shows as "3.14".
	 */
	private static boolean validateLessThan(EditText editTxt,
			double lessThanNum) {
		int lessThanNumInt = 0;
		boolean decimalPlacesIsZero = false;

		// x % 1 == 0 picks out whole-number bounds such as 10.0, which are then shown through the
		// int cast.
		if (lessThanNum % 1 == 0) {
			decimalPlacesIsZero = true;
			lessThanNumInt = (int) lessThanNum;
		}

		// An empty optional field passes before any number check; an empty required field falls
		// through to the final else and gets the bound message.
		if (editTxt.getText().toString().isEmpty() && !required) {
			editTxt.setError(null);
			return true;
		}
		if (!editTxt.getText().toString().isEmpty()) {
			// Accepts only unsigned digits with an optional fraction, so "-1", "1.", ".5" and
			// "1e3" all get the bound message, even when their value would be in range.
			if (editTxt.getText().toString().matches("\\d+(\\.\\d+)?")) {
				Double value = Double.parseDouble(editTxt.getText().toString());
				if (value != null) {
					// The comparison is strict: with a bound of 10, "10" fails and "9.99" passes.
					if (value < lessThanNum) {
						editTxt.setError(null);
						return true;
					} else {
						if (decimalPlacesIsZero)
							editTxt.setError(context
									.getString(R.string.less_than)
									+ Integer.toString(lessThanNumInt));
						else
							editTxt.setError(context
									.getString(R.string.less_than)
									+ new DecimalFormat("#.##")
											.format(lessThanNum));
						return false;
					}
				} else {
					if (decimalPlacesIsZero)
						editTxt.setError(context
								.getString(R.string.less_than)
								+ Integer.toString(lessThanNumInt));
					else
						editTxt.setError(context
								.getString(R.string.less_than)
								+ new DecimalFormat("#.##")
										.format(lessThanNum));
					return false;
				}
			} else {
				if (decimalPlacesIsZero)
					editTxt.setError(context
							.getString(R.string.less_than)
							+ Integer.toString(lessThanNumInt));
				else
					editTxt.setError(context
							.getString(R.string.less_than)
							+ new DecimalFormat("#.##")
									.format(lessThanNum));
				return false;
			}
		} else {
			if (decimalPlacesIsZero)
				editTxt.setError(context
						.getString(R.string.less_than)
						+ Integer.toString(lessThanNumInt));
			else
				editTxt.setError(context
						.getString(R.string.less_than)
						+ new DecimalFormat("#.##")
								.format(lessThanNum));
			return false;
		}
	}

	/**
	 * Same parsing and message formatting as validateLessThan, but the bound itself is allowed:
	 * with a bound of 10, "10" passes and "10.5" fails.
	 */
	private static boolean validateLessThanOrEqualTo(EditText editTxt,
			double lessThanOrEqualToNum) {
		int lessThanOrEqualToNumInt = 0;
		boolean decimalPlacesIsZero = false;

		if (lessThanOrEqualToNum % 1 == 0) {
			decimalPlacesIsZero = true;
			lessThanOrEqualToNumInt = (int) lessThanOrEqualToNum;
		}

		if (editTxt.getText().toString().isEmpty() && !required) {
			editTxt.setError(null);
			return true;
		}

		if (!editTxt.getText().toString().isEmpty()) {
			if (editTxt.getText().toString().matches("\\d+(\\.\\d+)?")) {
				Double value = Double.parseDouble(editTxt.getText().toString());
				if (value != null) {
					if (value <= lessThanOrEqualToNum) {
						editTxt.setError(null);
						return true;
					} else {
						if (decimalPlacesIsZero)
							editTxt.setError(context
									.getString(R.string.less_than_or_equal_to)
									+ Integer
											.toString(lessThanOrEqualToNumInt));
						else
							editTxt.setError(context
									.getString(R.string.less_than_or_equal_to)
									+ new DecimalFormat("#.##")
											.format(lessThanOrEqualToNum));
						return false;
					}
				} else {
					if (decimalPlacesIsZero)
						editTxt.setError(context
								.getString(R.string.less_than_or_equal_to)
								+ Integer.toString(lessThanOrEqualToNumInt));
					else
						editTxt.setError(context
								.getString(R.string.less_than_or_equal_to)
								+ new DecimalFormat("#.##")
										.format(lessThanOrEqualToNum));
					return false;
				}
			} else {
				if (decimalPlacesIsZero)
					editTxt.setError(context
							.getString(R.string.less_than_or_equal_to)
							+ Integer.toString(lessThanOrEqualToNumInt));
				else
					editTxt.setError(context
							.getString(R.string.less_than_or_equal_to)
							+ new DecimalFormat("#.##")
									.format(lessThanOrEqualToNum));
				return false;
			}
		} else {
			if (decimalPlacesIsZero)
				editTxt.setError(context
						.getString(R.string.less_than_or_equal_to)
						+ Integer.toString(lessThanOrEqualToNumInt));
			else
				editTxt.setError(context
						.getString(R.string.less_than_or_equal_to)
						+ new DecimalFormat("#.##")
								.format(lessThanOrEqualToNum));
			return false;
		}
	}

	/**
	 * Compares the raw character count, spaces included: with a maximum of 5, "abcdef" fails. The
	 * number is put into the resource string through String.format.
	 */
	private static boolean validateMaxLength(EditText edittxt, int maxLength) {
		if (edittxt.getText().toString().isEmpty() && !required) {
			edittxt.setError(null);
			return true;
		}
		if (edittxt.getText().toString().length() > maxLength) {
			edittxt.setError(String.format(
					context.getString(R.string.requires_at_most_num_of_letters),
					maxLength));

			return false;
		}
		edittxt.setError(null);
		return true;
	}

	/**
	 * Strict lower bound: with a bound of 0, "0" fails and "0.1" passes. Text that is not a plain
	 * unsigned decimal fails with the same message.
	 */
	private static boolean validateGreaterThan(EditText editTxt,
			double greaterThanNum) {
		int greaterThanNumInt = 0;
		boolean decimalPlacesIsZero = false;

		if (greaterThanNum % 1 == 0) {
			decimalPlacesIsZero = true;
			greaterThanNumInt = (int) greaterThanNum;
		}

		if (editTxt.getText().toString().isEmpty() && !required) {
			editTxt.setError(null);
			return true;
		}
		if (!editTxt.getText().toString().isEmpty()) {
			if (editTxt.getText().toString().matches("\\d+(\\.\\d+)?")) {
				Double value = Double.parseDouble(editTxt.getText().toString());
				if (value != null) {
					if (value > greaterThanNum) {
						editTxt.setError(null);
						return true;
					} else {
						if (decimalPlacesIsZero)
							editTxt.setError(context
									.getString(R.string.greater_than)
									+ Integer.toString(greaterThanNumInt));
						else
							editTxt.setError(context
									.getString(R.string.greater_than)
									+ new DecimalFormat("#.##")
											.format(greaterThanNum));

						return false;
					}
				} else {
					if (decimalPlacesIsZero)
						editTxt.setError(context
								.getString(R.string.greater_than)
								+ Integer.toString(greaterThanNumInt));
					else
						editTxt.setError(context
								.getString(R.string.greater_than)
								+ new DecimalFormat("#.##")
										.format(greaterThanNum));
					return false;
				}
			} else {
				if (decimalPlacesIsZero)
					editTxt.setError(context
							.getString(R.string.greater_than)
							+ Integer.toString(greaterThanNumInt));
				else
					editTxt.setError(context
							.getString(R.string.greater_than)
							+ new DecimalFormat("#.##")
									.format(greaterThanNum));

				return false;
			}
		} else {
			if (decimalPlacesIsZero)
				editTxt.setError(context
						.getString(R.string.greater_than)
						+ Integer.toString(greaterThanNumInt));
			else
				editTxt.setError(context
						.getString(R.string.greater_than)
						+ new DecimalFormat("#.##")
								.format(greaterThanNum));

			return false;
		}
	}

	/**
	 * Inclusive lower bound: with a bound of 1, "1" passes and "0.99" fails; the display rules for
	 * the bound are the same as in the other numeric checks.
	 */
	private static boolean validateGreaterThanOrEqualTo(EditText editTxt,
			double greaterThanOrEqualToNum) {
		int greaterThanOrEqualToNumInt = 0;
		boolean decimalPlacesIsZero = false;

		if (greaterThanOrEqualToNum % 1 == 0) {
			decimalPlacesIsZero = true;
			greaterThanOrEqualToNumInt = (int) greaterThanOrEqualToNum;
		}

		if (editTxt.getText().toString().isEmpty() && !required) {
			editTxt.setError(null);
			return true;
		}
		if (!editTxt.getText().toString().isEmpty()) {
			if (editTxt.getText().toString().matches("\\d+(\\.\\d+)?")) {
				Double value = Double.parseDouble(editTxt.getText().toString());
				if (value != null) {
					if (value >= greaterThanOrEqualToNum) {
						editTxt.setError(null);
						return true;
					} else {
						if (decimalPlacesIsZero)
							editTxt.setError(context
									.getString(R.string.greater_than_or_equal_to)
									+ Integer
											.toString(greaterThanOrEqualToNumInt));
						else
							editTxt.setError(context
									.getString(R.string.greater_than_or_equal_to)
									+ new DecimalFormat("#.##")
											.format(greaterThanOrEqualToNum));

						return false;
					}
				} else {
					if (decimalPlacesIsZero)
						editTxt.setError(context
								.getString(R.string.greater_than_or_equal_to)
								+ Integer.toString(greaterThanOrEqualToNumInt));
					else
						editTxt.setError(context
								.getString(R.string.greater_than_or_equal_to)
								+ new DecimalFormat("#.##")
										.format(greaterThanOrEqualToNum));

					return false;
				}
			} else {
				if (decimalPlacesIsZero)
					editTxt.setError(context
							.getString(R.string.greater_than_or_equal_to)
							+ Integer.toString(greaterThanOrEqualToNumInt));
				else
					editTxt.setError(context
							.getString(R.string.greater_than_or_equal_to)
							+ new DecimalFormat("#.##")
									.format(greaterThanOrEqualToNum));

				return false;
			}
		} else {
			if (decimalPlacesIsZero)
				editTxt.setError(context
						.getString(R.string.greater_than_or_equal_to)
						+ Integer
								.toString(greaterThanOrEqualToNumInt));
			else
				editTxt.setError(context
						.getString(R.string.greater_than_or_equal_to)
						+ new DecimalFormat("#.##")
								.format(greaterThanOrEqualToNum));

			return false;
		}
	}

	/**
	 * Counts every character of the text, not only digits: with a minimum of 4, "ab" fails and
	 * "abcd" passes.
	 */
	private static boolean validateMinLength(EditText edittxt, int minLength) {
		if (edittxt.getText().toString().isEmpty() && !required) {
			edittxt.setError(null);
			return true;
		}
		if (edittxt.getText().toString().length() < minLength) {
			edittxt.setError(String.format(
					context.getString(R.string.requires_at_least_num_of_digits),
					minLength));

			return false;
		}
		edittxt.setError(null);
		return true;
	}

	/**
	 * matches() must cover the whole text, so "12.5", "-3" and " 7" all fail and only runs of
	 * ASCII digits pass.
	 */
	private static boolean validateNumbersOnly(EditText edittxt) {
		if (edittxt.getText().toString().isEmpty() && !required) {
			edittxt.setError(null);
			return true;
		}
		if (!edittxt.getText().toString().matches("[0-9]+")) {
			edittxt.setError(context.getString(R.string.only_numbers));
			return false;
		}
		edittxt.setError(null);
		return true;
	}

	/**
	 * Recognized keys are context, editText, regex, regexMessage, required, numbersOnly,
	 * minLength, maxLength, and the four eval flags, each paired with its bound key. Values are
	 * cast directly, so a value of the wrong type, such as an Integer under greaterThan, throws
	 * ClassCastException.
	 */
	public static boolean validate(Map validationData) {
		reset();

		if (validationData.containsKey("context")) {
			context = (Context) validationData.get("context");
		}

		if (validationData.containsKey("regex")) {
			regex = (String) validationData.get("regex");
		} else {
			// The empty string is what turns off the final regex check.
			regex = "";
		}

		if (validationData.containsKey("regexMessage")) {
			regexMessage = (String) validationData.get("regexMessage");
		}

		// Every enabled check works on this field, so it must be supplied whenever any rule is
		// turned on.
		if (validationData.containsKey("editText"))
			editText = (EditText) validationData.get("editText");
		if (validationData.containsKey("required"))
			required = (Boolean) validationData.get("required");
		else
			required = false;
		if (validationData.containsKey("numbersOnly"))
			numbersOnly = (Boolean) validationData.get("numbersOnly");
		else
			numbersOnly = false;
		if (validationData.containsKey("minLength"))
			minLength = (Integer) validationData.get("minLength");
		else
			minLength = 0;
		if (validationData.containsKey("maxLength"))
			maxLength = (Integer) validationData.get("maxLength");
		else
			maxLength = 0;
		// The bound is read only when its flag key is present; if the flag is there but the bound
		// key is missing, the null cannot be unboxed into the double field and the call throws.
		if (validationData.containsKey("evalMinNumInclusive")) {
			evalMinNumInclusive = (Boolean) validationData
					.get("evalMinNumInclusive");
			greaterThanOrEqualTo = (Double) validationData
					.get("greaterThanOrEqualTo");
		}
		if (validationData.containsKey("evalMinNumExclusive")) {
			evalMinNumExclusive = (Boolean) validationData
					.get("evalMinNumExclusive");
			greaterThan = (Double) validationData.get("greaterThan");
		}
		if (validationData.containsKey("evalMaxNumInclusive")) {
			evalMaxNumInclusive = (Boolean) validationData
					.get("evalMaxNumInclusive");
			lessThanOrEqualTo = ((Double) validationData
					.get("lessThanOrEqualTo"));
		}
		if (validationData.containsKey("evalMaxNumExclusive")) {
			evalMaxNumExclusive = (Boolean) validationData
					.get("evalMaxNumExclusive");
			lessThan = (Double) validationData.get("lessThan");
		}

		// Required runs first, so an empty required field gets the "required" message rather than
		// a length or bound message.
		if (required) {
			boolean isValid = validateRequired(editText);
			if (!isValid) {
				return false;
			}
		}

		if (numbersOnly) {
			boolean isValid = validateNumbersOnly(editText);
			if (!isValid) {
				return false;
			}
		}

		// Zero or a negative value turns the length check off, and that is also the default.
		if (minLength > 0) {
			boolean isValid = validateMinLength(editText, minLength);
			if (!isValid) {
				return false;
			}
		}

		if (maxLength > 0) {
			boolean isValid = validateMaxLength(editText, maxLength);
			if (!isValid) {
				return false;
			}
		}

		// Bounds combine in order. With greaterThanOrEqualTo 1 and lessThan 10, "0" fails the
		// lower bound, while "10" passes it and then fails with the less-than message.
		if (evalMinNumInclusive) {
			boolean isValid = validateGreaterThanOrEqualTo(editText,
					greaterThanOrEqualTo);
			if (!isValid) {
				return false;
			}
		}

		if (evalMinNumExclusive) {
			boolean isValid = validateGreaterThan(editText, greaterThan);
			if (!isValid) {
				return false;
			}
		}

		if (evalMaxNumInclusive) {
			boolean isValid = validateLessThanOrEqualTo(editText,
					lessThanOrEqualTo);
			if (!isValid) {
				return false;
			}
		}

		if (evalMaxNumExclusive) {
			boolean isValid = validateLessThan(editText, lessThan);
			if (!isValid) {
				return false;
			}
		}

		// Runs last, so its message only shows once every other check has passed.
		if (!regex.isEmpty()) {
			boolean isValid = validateRegex(editText, regex);
			if (!isValid) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Uses String.matches, so the pattern must match the whole text. An empty optional field
	 * passes without being tested.
	 */
	private static boolean validateRegex(EditText edittxt, String regex) {
		if (edittxt.getText().toString().isEmpty() && !required) {
			edittxt.setError(null);
			return true;
		}
		if (!edittxt.getText().toString().matches(regex)) {
			// A custom message is shown once, then cleared.
			if (regexMessage != null) {
				edittxt.setError(regexMessage);
				regexMessage = null;
			} else {
				edittxt.setError(context.getString(R.string.invalid_field));
			}

			return false;
		}
		edittxt.setError(null);
		return true;
	}
}
