/*
 * Callback interface through which form code hands back an offload catch item, an Intent, a JSON
 * array or a finish signal.
 */
package com.lanleria.trawler.forms2;

import android.content.Intent;

import com.lanleria.trawler.models.offloadrecord.OffloadRecordCatch;

import org.json.JSONArray;

public interface FormCallback {
    void onOffloadRecord(OffloadRecordCatch catchItem);

    public void onIntent(Intent intent);

    public void onFinish();

    public void onJsonArray(JSONArray list);
}
