/*
 * Checks the JSON content of saved forms, choosing rules by form name and user type. validateForm
 * is the entry point. It first runs one structural check suited to the form (observer set,
 * dockside offload record or a biology sample). If that passed, it runs the per-species catch
 * utilization check, and on failure it shows a long toast. The public checks share the static
 * valid field: each resets it on entry and and-s every item's result into it, so it holds only the
 * latest call's outcome. Every public check treats a null form as valid.
 */
package com.lanleria.trawler.forms2;

import android.widget.Toast;

import com.lanleria.core.App;
import com.lanleria.trawler.R;
import com.lanleria.trawler.authentication.UserInfo;
import com.lanleria.trawler.data.ListData;

import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormValidator {
    /**
     * Running result shared by the public checks; each resets it to true, and validateForm reads
     * it after calling them.
     */
    static boolean valid;

    /**
     * Gives the utilization mainId when catch_utilization_type is present and above 0, otherwise
     * 0; a value that is not a JSON object throws JSONException.
     */
    private static int getUtilizationTypeId(JSONObject item) throws JSONException {
        int type = 0;
        if (item.has("catch_utilization_type") && item.getJSONObject("catch_utilization_type").getInt("mainId") > 0) {
            type = item.getJSONObject("catch_utilization_type").getInt("mainId");
        }
        return type;
    }

    // Tests if the given catch item object is valid for the given form
    private static boolean isCatchValid(JSONObject catchItem, String form) {
        // Decides whether a catch item may keep a zero weight in the form checks. It is false when
        // SSR is off, when the species id is not in ssr_species, or on any JSON error such as a
        // missing species. Observer set items also need the retained or released utilization for
        // the current RTV mode. Dockside items need buyer_processor and
        // options_offload_record_species_categories ids found in ssr_variables. Items of any other
        // form name pass once the species is found.
        if (!Helpers.getCallback().isSsrEnabled()) {
            return false;
        }
        try {
            JSONObject species = catchItem.getJSONObject("species");

            // Species must be valid
            if (!Helpers.containsId(species.getInt("mainId"), "ssr_species")) {
                return false;
            }

            // Observer catch
            if (Objects.equals(form, "ObserverSet")) {
                String retained = "RETAINED_UTILIZATION_NON_RTV";
                String released = "RELEASED_UTILIZATION_NON_RTV";

                if (Helpers.getCallback().isRtv()) {
                    retained = "RETAINED_UTILIZATION_RTV";
                    released = "RELEASED_UTILIZATION_RTV";
                }

                JSONObject utilization;

                if (!catchItem.has("catch_utilization_type")) {
                    return false;
                }

                utilization = catchItem.getJSONObject("catch_utilization_type");

                // Utilization must be either the retained or the released one
                if (utilization.getInt("mainId") != Helpers.findIdByKey(retained, "ssr_variables")) {
                    if (utilization.getInt("mainId") != Helpers.findIdByKey(released, "ssr_variables")) {
                        return false;
                    }
                }
            }

            // DocksideOffloadRecord catch
            if (Objects.equals(form, "DocksideOffloadRecord")) {
                JSONObject catchCategory;
                JSONObject buyerProcessor;

                if (!catchItem.has("buyer_processor")) {
                    return false;
                }

                buyerProcessor = catchItem.getJSONObject("buyer_processor");

                if (!Helpers.containsId(buyerProcessor.getInt("mainId"), "ssr_variables")) {
                    return false;
                }

                if (!catchItem.has("options_offload_record_species_categories")) {
                    return false;
                }

                catchCategory = catchItem.getJSONObject("options_offload_record_species_categories");

                if (!Helpers.containsId(catchCategory.getInt("mainId"), "ssr_variables")) {
                    return false;
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Judges one species' totals built by isUtilizationValid. If all three counts are 0 it passes,
     * and if any count is above 1 it fails. Otherwise every kind with exactly one item must have
     * its flag set: retainedCount 1 with retainedValid true plus releasedCount 1 with
     * releasedValid false gives false. Missing keys throw to the caller.
     */
    private static boolean isOffloadCountsValid(JSONObject offloadCounts) throws JSONException {
        int retainedCount = offloadCounts.getInt("retainedCount");
        boolean retainedValid = offloadCounts.getBoolean("retainedValid");
        int releasedCount = offloadCounts.getInt("releasedCount");
        boolean releasedValid = offloadCounts.getBoolean("releasedValid");
        int offloadCount = offloadCounts.getInt("offloadCount");
        boolean offloadValid = offloadCounts.getBoolean("offloadValid");

        if (retainedCount == 0 && releasedCount == 0 && offloadCount == 0) {
            return true;
        }

        if (retainedCount > 1 || releasedCount > 1 || offloadCount > 1) {
            return false;
        } else {
            boolean valid = true;
            if (retainedCount == 1) valid = retainedValid;
            if (releasedCount == 1) valid = valid & releasedValid;
            if (offloadCount == 1) valid = valid & offloadValid;

            return valid;
        }
    }

    // Catch item must use the offload buyer processor and the offload catch category
    private static boolean isOffloadCategoryValid(JSONObject catchItem) throws JSONException {
        // A missing buyer_processor or category throws JSONException here, which
        // isUtilizationValid turns into a failed check.
        return catchItem.getJSONObject("buyer_processor").getInt("mainId") == Helpers.findIdByKey("OFFLOAD_BUYER_PROCESSOR", "ssr_variables")
                && catchItem.getJSONObject("category").getInt("mainId") == Helpers.findIdByKey("OFFLOAD_CATCH_CATEGORY_TYPE", "ssr_variables");
    }

    // Form field validation methods
    public static boolean hasValidSexAndLength(FormDataFile biologySample) {
        // Every measurement needs a sex_type mainId above 0 and a length above 0, and a missing
        // field fails it. A JSON error ends the loop and returns the result gathered so far, so an
        // absent measurements array returns true.
        valid = true;
        if (biologySample == null) return true;

        try {
            JSONObject biologySampleJson = biologySample.getJson();
            JSONArray measurements = biologySampleJson.getJSONArray("measurements");

            for (int i = 0; i < measurements.length(); i++) {
                JSONObject measurement = measurements.getJSONObject(i);
                if (measurement.has("sex_type")) {
                    JSONObject measurementSex = measurement.getJSONObject("sex_type");
                    valid = valid & measurementSex.getInt("mainId") > 0;
                } else valid = false;

                // Check length
                if (measurement.has("length")) {
                    // getInt truncates fractions, so a length of 0.5 reads as 0 and fails.
                    valid = valid & measurement.getInt("length") > 0;
                } else valid = false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return valid;
    }

    /**
     * ASO users get the observer set check and DSM users the dockside check. For other forms, ASO
     * and DSM users get the matching biology sample check, and other user types go straight to the
     * utilization check. errorText stays -1 unless a check fails, and resource ids are positive,
     * so the toast shows only on failure.
     */
    public static boolean validateForm(FormDataFile form, String formName, UserInfo.UserType userType) {
        valid = true;
        int errorText = -1;

        boolean isFieldValidation = userType == UserInfo.UserType.ASO || userType == UserInfo.UserType.DSM;

        // An ASO user's DocksideOffloadRecord or a DSM user's ObserverSet falls to the last
        // branch, matches no biology sample name, and gets only the utilization check.
        if (userType == UserInfo.UserType.ASO && formName.equals("ObserverSet")) {
            if (!isObserverSetValid(form)) {
                valid = false;
                errorText = R.string.catchdetailactivity_fieldsrequired_error;
            }
        } else if (userType == UserInfo.UserType.DSM && (formName.equals("DocksideOffloadRecord"))) {
            if (!isDocksideOffloadValid(form)) {
                valid = false;
                errorText = R.string.catchdetailactivity_fieldsrequired_error;
            }
        } else {
            if (isFieldValidation) {
                if (formName.equals("BiologySample")) {
                    if (!hasValidSexAndLength(form)) {
                        valid = false;
                        errorText = R.string.measurements_field_error;
                    }
                } else if (formName.equals("LengthFrequencyBiologySample")) {
                    if (!hasValidLengthFrequency(form)) {
                        valid = false;
                        errorText = R.string.measurements_field_error;
                    }
                } else if (formName.equals("SharkBiologySample")) {
                    // The || stops early, so stomach content is not checked once the length
                    // measurements fail.
                    if (!isLengthMeasurementsValid(form) || !isStomachContentValid(form)) {
                        valid = false;
                        errorText = R.string.measurements_field_error;
                    }
                } else if (formName.equals("SalmonBiologySample")) {
                    if (!isSalmonMeasurementsValid(form)) {
                        valid = false;
                        errorText = R.string.measurements_field_error;
                    }
                }
            }
        }

        // Catch utilization is only checked when the other validations passed
        boolean isUtilization = formName.equals("FishermanSet")
                || formName.equals("ObserverSet")
                || formName.equals("DocksideOffloadRecord");

        // valid still reflects the structural check here, so utilization is skipped after a
        // failure and at most one error message is chosen.
        if (isUtilization && valid && !isUtilizationValid(form, formName)) {
            errorText = R.string.catchdetailactivity_fieldsrequired_error;
            valid = false;
        }

        if (errorText > 0)
            Toast.makeText(App.getContext(), App.getContext().getResources().getString(errorText), Toast.LENGTH_LONG).show();
        return valid;
    }

    /**
     * Applies the same rules and edge cases as hasValidSexAndLength: sex_type and length must both
     * be present and above 0 in every measurement.
     */
    public static boolean hasValidLengthFrequency(FormDataFile biologySample)
    {
        valid = true;
        if(biologySample == null) return true;

        try {
            JSONObject biologySampleJson = biologySample.getJson();
            JSONArray measurements = biologySampleJson.getJSONArray("measurements");

            for (int i = 0; i < measurements.length(); i++) {
                JSONObject measurement = measurements.getJSONObject(i);
                if (measurement.has("sex_type")) {
                    JSONObject measurementSex = measurement.getJSONObject("sex_type");
                    valid = valid & measurementSex.getInt("mainId") > 0;
                } else valid = false;

                // Check length
                if (measurement.has("length")) {
                    valid = valid & measurement.getInt("length") > 0;
                } else valid = false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return valid;
    }

    /**
     * Checks catch counts per listed species. For each ssr_species entry it scans every catch
     * item, tallies the matching retained, released or offload items, and notes whether at least
     * one of them is complete. It stores these tallies as one totals object per species, while
     * FishermanSet forms are judged per species at once. It passes when the form is null, SSR is
     * off or there is no catch array, and fails on any JSON error.
     */
    public static boolean isUtilizationValid(FormDataFile form, String formName) {
        JSONObject formJson;
        JSONArray catchArray;
        boolean catchCountValid = true;
        JSONArray listTotals = new JSONArray();

        if (form == null) return true;

        try {
            // With SSR disabled the check passes without reading the form.
            if (Helpers.getCallback().isSsrEnabled()) {
                formJson = form.getJson();
                if (!formJson.has("catch")) return true;

                catchArray = formJson.getJSONArray("catch");

                // Species come from the ssr_species list, so catch items whose species id is not
                // listed are never counted.
                ArrayList<ListData.ListEntry> formizedSpecies = Helpers.getFormItems("ssr_species");

                // Utilization keys depend on whether it is an observer set and on RTV mode
                boolean isRtvServer = Helpers.getCallback().isRtv();

                boolean isObserverSet = formName.equals("ObserverSet");
                String retained = null, released = null;

                // retained and released stay null for other forms; only the ObserverSet branch
                // reads them.
                if (isObserverSet) {
                    if (isRtvServer) {
                        retained = "RETAINED_UTILIZATION_RTV";
                        released = "RELEASED_UTILIZATION_RTV";
                    } else {
                        retained = "RETAINED_UTILIZATION_NON_RTV";
                        released = "RELEASED_UTILIZATION_NON_RTV";
                    }
                }

                // Tallies are per species and are reset at the end of each outer iteration.
                boolean retainedValid = false;
                boolean releasedValid = false;
                boolean offloadValid = false;
                int retainedCount = 0;
                int releasedCount = 0;
                int offloadCount = 0;
                boolean fishermanValid = false;
                int fishermanCount = 0;

                // For every species in the species list
                for (int i = 0; i < formizedSpecies.size(); i++) {
                    ListData.ListEntry species = formizedSpecies.get(i);
                    JSONObject totalsItem = new JSONObject();

                    // Gather totals for every catch item
                    for (int j = 0; j < catchArray.length(); j++) {
                        JSONObject catchItem = catchArray.getJSONObject(j);
                        // An item is matched by species first; fisherman_species is tried only
                        // when the item has no species or a different species id.
                        boolean isCatch = catchItem.has("species");
                        boolean isFisherman = catchItem.has("fisherman_species");

                        if (isCatch && catchItem.getJSONObject("species").getInt("mainId") == species.id) {

                            // A retained or released flag turns true once one matching item has
                            // positive weight and pieces and that utilization. Two retained items
                            // still give retainedCount 2 and fail the count check, even when only
                            // one is complete.
                            if (formName.equals("ObserverSet")) {
                                // Items without a positive utilization give 0 and, through the
                                // catchType > 0 test, can never set a valid flag.
                                int catchType = getUtilizationTypeId(catchItem);

                                // Add totals
                                if (catchType == Helpers.findIdByKey(retained, "ssr_variables")) retainedCount++;
                                else if (catchType == Helpers.findIdByKey(released, "ssr_variables"))
                                    releasedCount++;

                                // check if retained catch item is valid (at least one catch item is valid)
                                retainedValid = retainedValid ||
                                        catchItem.has("weight")
                                        && catchItem.has("pieces")
                                        && catchItem.getInt("weight") > 0
                                        && catchItem.getInt("pieces") > 0
                                        && catchType > 0
                                        && catchType == Helpers.findIdByKey(retained, "ssr_variables");

                                // check released catch item is valid (at least one catch item is valid)
                                releasedValid = releasedValid ||
                                        catchItem.has("weight")
                                        && catchItem.has("pieces")
                                        && catchItem.getInt("weight") > 0
                                        && catchItem.getInt("pieces") > 0
                                        && catchType > 0
                                        && catchType == Helpers.findIdByKey(released, "ssr_variables");
                            }
                            else {
                                // Every non-observer form, FishermanSet included, reaches this
                                // branch for species items, and a missing buyer_processor or
                                // category throws and fails the whole check. offloadCount counts
                                // items with the offload buyer processor and category.
                                // offloadValid needs one such item with positive weight and
                                // pieces.
                                boolean categoryValid = isOffloadCategoryValid(catchItem);
                                if (categoryValid) offloadCount++;
                                offloadValid = offloadValid ||
                                        catchItem.has("weight")
                                        && catchItem.has("pieces")
                                        && catchItem.getInt("weight") > 0
                                        && catchItem.getInt("pieces") > 0
                                        && categoryValid;
                            }
                        }
                        else if (isFisherman && catchItem.getJSONObject("fisherman_species").getInt("mainId") == species.id) {
                            if (formName.equals("FishermanSet")) {
                                fishermanCount++;
                                // An item is valid when retained weight and pieces are both 0 or
                                // both positive, and released likewise; retained weight 10 with 0
                                // pieces fails. Released fields are read without has checks, so a
                                // missing one throws and fails the whole check.
                                fishermanValid = fishermanValid ||
                                        catchItem.has("retained_weight")
                                                && catchItem.has("retained_pieces")
                                                && (catchItem.getInt("retained_weight") == 0 && catchItem.getInt("retained_pieces") == 0 ||
                                                catchItem.getInt("retained_weight") > 0 && catchItem.getInt("retained_pieces") > 0) &&
                                                (catchItem.getInt("released_weight") == 0 && catchItem.getInt("released_pieces") == 0 ||
                                                        catchItem.getInt("released_weight") > 0 && catchItem.getInt("released_pieces") > 0);
                            }
                        }
                    }

                    if (formName.equals("FishermanSet")) {
                        // A species with fisherman items fails the form unless at least one of
                        // them is valid; fisherman sets reset here and store no totals.
                        if (fishermanCount > 0 && !fishermanValid) return false;
                        fishermanCount = 0;
                        fishermanValid = false;
                        continue;
                    }

                    // Validate catch counts
                    if (retainedCount > 1 || releasedCount > 1 || offloadCount > 1) return false;

                    // Add the totals to catch list
                    totalsItem.put("id", species.id);
                    // Every species gets a totals entry even with no matching items, and
                    // isOffloadCountsValid accepts such all-zero entries.
                    totalsItem.put("retainedCount", retainedCount);
                    totalsItem.put("retainedValid", retainedValid);
                    totalsItem.put("releasedCount", releasedCount);
                    totalsItem.put("releasedValid", releasedValid);
                    totalsItem.put("offloadCount", offloadCount);
                    totalsItem.put("offloadValid", offloadValid);
                    listTotals.put(totalsItem);

                    // Resetting keeps one species' tallies out of the next.
                    retainedCount = 0;
                    releasedCount = 0;
                    offloadCount = 0;
                    retainedValid = false;
                    releasedValid = false;
                    offloadValid = false;
                }

                // Validate totals list
                for (int i = 0; i < listTotals.length(); i++) {
                    JSONObject offloadCounts = listTotals.getJSONObject(i);
                    // Counts above 1 already returned false, so these entries hold only 0 or 1; &
                    // evaluates every entry.
                    catchCountValid = catchCountValid & isOffloadCountsValid(offloadCounts);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Any JSON error, including from isOffloadCategoryValid or missing released fields,
            // makes the result false.
            catchCountValid = false;
        }
        return catchCountValid;
    }

    // Check each catch item has its selections and values
    public static boolean isObserverSetValid(FormDataFile observerSet) {
        // Checks only the fields an item has: species, utilization and composition method need a
        // mainId above 0, and weight must be positive or zero on an SSR-valid catch. A missing
        // catch array or other JSON error ends the loop and returns the result so far.
        valid = true;
        if (observerSet == null) return true;

        try {
            JSONObject observerTowJson = observerSet.getJson();
            JSONArray catchArray = observerTowJson.getJSONArray("catch");

            for (int i = 0; i < catchArray.length(); i++) {
                JSONObject catchItem = catchArray.getJSONObject(i);

                if (catchItem.has("species"))
                    valid = valid & catchItem.getJSONObject("species").getInt("mainId") > 0;

                // Precedence reads this as (SSR-valid and weight 0) or weight above 0, so only
                // isCatchValid lets a zero through; getInt truncates, so a weight of 0.4 counts as
                // 0.
                if (catchItem.has("weight"))
                    valid = valid & (isCatchValid(catchItem, "ObserverSet") && catchItem.getInt("weight") == 0
                            || catchItem.getInt("weight") > 0);

                if (catchItem.has("catch_utilization_type"))
                    valid = valid & catchItem.getJSONObject("catch_utilization_type").getInt("mainId") > 0;

                if (catchItem.has("species_composition_method_type"))
                    valid = valid & catchItem.getJSONObject("species_composition_method_type").getInt("mainId") > 0;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return valid;
    }

    /**
     * Checks only the fields an item has: species, category, buyer processor, state and form ids
     * above 0, and the same zero-weight rule as observer sets. A conversion factor must be above 0
     * unless the item has an SSR-valid zero weight.
     */
    public static boolean isDocksideOffloadValid(FormDataFile docksideOffloadRecord) {
        valid = true;
        if (docksideOffloadRecord == null) return true;

        try {
            JSONObject docksideOffloadRecordJson = docksideOffloadRecord.getJson();
            JSONArray catchArray = docksideOffloadRecordJson.getJSONArray("catch");

            for (int i = 0; i < catchArray.length(); i++) {
                JSONObject catchItem = catchArray.getJSONObject(i);

                if (catchItem.has("species"))
                    valid = valid & catchItem.getJSONObject("species").getInt("mainId") > 0;

                if (catchItem.has("category"))
                    valid = valid & catchItem.getJSONObject("category").getInt("mainId") > 0;

                if (catchItem.has("buyer_processor"))
                    valid = valid & catchItem.getJSONObject("buyer_processor").getInt("mainId") > 0;

                if (catchItem.has("state"))
                    valid = valid & catchItem.getJSONObject("state").getInt("mainId") > 0;

                if (catchItem.has("form"))
                    valid = valid & catchItem.getJSONObject("form").getInt("mainId") > 0;

                if (catchItem.has("weight"))
                    valid = valid & (isCatchValid(catchItem, "DocksideOffloadRecord") && catchItem.getInt("weight") == 0
                            || catchItem.getInt("weight") > 0);

                // Weight 0 with conversion_factor 0 passes only when isCatchValid accepts the
                // item; without a weight field the factor must be above 0.
                if (catchItem.has("conversion_factor"))
                    valid = valid & (isCatchValid(catchItem, "DocksideOffloadRecord") && catchItem.has("weight") && catchItem.getInt("weight") == 0
                            || catchItem.getDouble("conversion_factor") > 0);

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return valid;
    }

    /**
     * Every measurement needs all four fields: length above 0, weight above 0 and at most 99.9 (so
     * 100.0 fails), and sex and marking types above 0.
     */
    public static boolean isSalmonMeasurementsValid(FormDataFile salmonBiologySample) {
        valid = true;
        if (salmonBiologySample == null) return true;

        try {
            JSONObject salmonBiologySampleJson = salmonBiologySample.getJson();
            JSONArray measurementsArray = salmonBiologySampleJson.getJSONArray("measurements");

            for (int i = 0; i < measurementsArray.length(); i++) {
                JSONObject measurementItem = measurementsArray.getJSONObject(i);

                if (measurementItem.has("length"))
                    valid = valid & measurementItem.getInt("length") > 0;
                else valid = false;

                if (measurementItem.has("weight"))
                    valid = valid & (measurementItem.getDouble("weight") > 0 && measurementItem.getDouble("weight") <= 99.9);
                else valid = false;

                if (measurementItem.has("sex_type"))
                    valid = valid & measurementItem.getJSONObject("sex_type").getInt("mainId") > 0;
                else valid = false;

                // Checks that marking type is above 0
                if (measurementItem.has("marking_type"))
                    valid = valid & measurementItem.getJSONObject("marking_type").getInt("mainId") > 0;
                else valid = false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return valid;
    }

    /**
     * Each item in length_measurements needs a length_type mainId above 0 and a length above 0,
     * and a missing field fails it.
     */
    public static boolean isLengthMeasurementsValid(FormDataFile sharkBiologySample) {
        valid = true;
        if (sharkBiologySample == null) return true;

        try {
            JSONObject sharkBiologySampleJson = sharkBiologySample.getJson();
            JSONArray lengthMeasurementsArray = sharkBiologySampleJson.getJSONArray("length_measurements");

            // For every measurement item, check that length type and length are valid
            for (int i = 0; i < lengthMeasurementsArray.length(); i++) {
                JSONObject lengthMeasurementItem = lengthMeasurementsArray.getJSONObject(i);

                if (lengthMeasurementItem.has("length_type"))
                    valid = valid & lengthMeasurementItem.getJSONObject("length_type").getInt("mainId") > 0;
                else valid = false;

                if (lengthMeasurementItem.has("length"))
                    valid = valid & lengthMeasurementItem.getInt("length") > 0;
                else valid = false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return valid;
    }

    /**
     * Each item in stomach_content_measurements needs prey and digestion rate types above 0 and a
     * volume above 0. The volume is read as a double, so a fractional volume counts.
     */
    public static boolean isStomachContentValid(FormDataFile sharkBiologySample) {
        valid = true;
        if (sharkBiologySample == null) return true;

        try {
            JSONObject sharkBiologySampleJson = sharkBiologySample.getJson();
            JSONArray stomachContentMeasurementsArray = sharkBiologySampleJson.getJSONArray("stomach_content_measurements");

            // For every measurement item, check that prey type, volume, and digestion rate are valid
            for (int i = 0; i < stomachContentMeasurementsArray.length(); i++) {
                JSONObject stomachContentMeasurementsItem = stomachContentMeasurementsArray.getJSONObject(i);

                if (stomachContentMeasurementsItem.has("prey_type"))
                    valid = valid & stomachContentMeasurementsItem.getJSONObject("prey_type").getInt("mainId") > 0;
                else valid = false;

                if (stomachContentMeasurementsItem.has("volume"))
                    valid = valid & stomachContentMeasurementsItem.getDouble("volume") > 0;
                else valid = false;

                if (stomachContentMeasurementsItem.has("digestion_rate_type"))
                    valid = valid & stomachContentMeasurementsItem.getJSONObject("digestion_rate_type").getInt("mainId") > 0;
                else valid = false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return valid;
    }
}
