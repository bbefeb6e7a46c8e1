/*
 * A PreferenceGroup that attaches itself to the given PreferenceManager when it is built and can
 * render its children into a LinearLayout. populateLayout empties the layout and then adds each
 * child's own view in child order. Every child must be a PreferenceBase, since each one is cast to
 * that type.
 */
package com.lanleria.trawler.preferences;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceManager;

import com.lanleria.trawler.preferences.fields.parent.PreferenceBase;

public class FormFieldPreferenceGroup extends PreferenceGroup {


    public FormFieldPreferenceGroup(Context context, PreferenceManager preferenceManager) {
        super(context, null);
        onAttachedToHierarchy(preferenceManager);
    }

    private void addPreferenceViews(PreferenceGroup group, LinearLayout layout) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference preference = group.getPreference(i);

            PreferenceBase pref = (PreferenceBase) preference;
            View preferenceView = pref.getView();
            // Marks the preference so that disabling it also disables its view.
            preference.setShouldDisableView(true);

            layout.addView(preferenceView);
        }
    }

    public void populateLayout(LinearLayout layout){
        layout.removeAllViewsInLayout();
        addPreferenceViews(this, layout);
    }

}
