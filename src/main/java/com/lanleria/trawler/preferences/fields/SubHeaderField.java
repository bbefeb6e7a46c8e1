/*
 * A HeaderField that swaps in the pref_subheader layout, binds it with HeaderField's binding, and
 * always passes validation.
 */
package com.lanleria.trawler.preferences.fields;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.lanleria.trawler.R;

import org.json.JSONException;
import org.json.JSONObject;

public class SubHeaderField extends HeaderField {

    /**
     * After HeaderField's constructor finishes, the view is replaced with a newly inflated
     * pref_subheader layout and bound again.
     */
    public SubHeaderField(final Context ctx, final JSONObject jsonObject) throws JSONException {
        super(ctx, jsonObject);
        setLayoutResource(R.layout.pref_subheader);
        view = LayoutInflater.from(ctx).inflate(getLayoutResource(), null);
        bindView(view);
    }

    @Override
    public void bindView(View view) {
        super.bindView(view);
    }

    @Override
    public boolean validateFormField() {
        return true;
    }
}
