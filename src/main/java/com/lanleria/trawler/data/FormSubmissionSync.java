/*
 * Parses synced form submissions and saves each entry's form data through a FormStorage built for
 * that entry's user_id. It needs a FormDefinitionSync that has already parsed, because every
 * submission's formId must resolve to a known definition.
 */
package com.lanleria.trawler.data;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.lanleria.trawler.forms2.FormStorage;
import com.lanleria.trawler.sync.JsonSyncTask;

public class FormSubmissionSync extends JsonSyncTask {

    private FormDefinitionSync formDefinitions;


    public FormSubmissionSync(FormDefinitionSync formDefinitions) {
        this.jsonKey = "form_submissions";
        this.formDefinitions = formDefinitions;
    }


    @Override
    protected void parseJson(JSONObject json) throws JSONException {

        JSONArray submissions = json.getJSONArray("form_submissions");

        for (int i=0; i<submissions.length(); i++) {
            JSONObject submission = submissions.getJSONObject(i);
            // get().toString() accepts numeric or string values, e.g. a user_id of 7 becomes "7";
            // a missing key throws JSONException.
            String vesselId = submission.get("user_id").toString();
            String hailNo = submission.get("hail_number").toString();
            String formId = submission.get("formId").toString();
            String uuid = submission.get("uuid").toString();
            JSONObject formData = submission.getJSONObject("form_data");

            FormDefinitionSync.FormDefinition form = formDefinitions.getForm(formId);
            // Submissions earlier in the array are already saved at this point; the rest of the
            // array is not processed.
            if (form == null) {
                // unknown form definition: mark the sync as failed and stop
                succeeded = false;
                return;
            }

            FormStorage storage = new FormStorage(vesselId);
            storage.saveFormJson(hailNo, formId, uuid, formData);
        }
    }


    public void setUserId(String userId) {
        // Per-user file name, e.g. user id 42 gives "42_submissions.json".
        fileName = userId + "_submissions.json";
    }
}
