/*
 * Preference subclass that remembers the last view passed to bindView so that getView can return
 * it; every constructor passes straight through to Preference.
 */
package com.lanleria.trawler.preferences.fields.parent;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.preference.Preference;

public class PreferenceBase extends Preference {
    public View view;

    public PreferenceBase(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Subclasses reach this through super.bindView. getView returns null until the first call.
     */
    public void bindView(View view) {
        this.view = view;
    }

    public View getView(){
        return this.view;
    }

    public PreferenceBase(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public PreferenceBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PreferenceBase(Context context) {
        super(context);
    }
}
