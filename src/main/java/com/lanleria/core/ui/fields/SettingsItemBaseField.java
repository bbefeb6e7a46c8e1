/*
 * Base for settings rows. The two-argument constructor reads the title, subtitle, additional
 * subtitle and checkbox flag from the field attributes. refresh copies the title and subtitle into
 * their views and hides the checkbox when the flag is off. Subclasses must bind titleView,
 * subTitleView and checkBox before calling refresh.
 */
package com.lanleria.core.ui.fields;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanleria.core.FieldAttributes;

public class SettingsItemBaseField extends LinearLayout {
    TextView titleView;
    TextView subTitleView;
    TextView additionalSubTitleView;
    CheckBox checkBox;

    String title;
    String subTitle;
    String additionalSubTitle;

    boolean checkBoxVisible;

    public SettingsItemBaseField(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, FieldAttributes.field);

        title = a.getString(FieldAttributes.title);
        subTitle = a.getString(FieldAttributes.subTitle);
        additionalSubTitle = a.getString(FieldAttributes.additionalSubTitle);
        checkBoxVisible = a.getBoolean(FieldAttributes.showCheckBox, false);

        a.recycle();
    }

    public SettingsItemBaseField(Context context, AttributeSet attrs, int defStyle) {
        // No attributes are read here, so the texts stay null and the checkbox flag stays false.
        super(context, attrs, defStyle);
    }

    public void refresh() {
        titleView.setText(title);
        subTitleView.setText(subTitle);

        if(!checkBoxVisible) {
            // INVISIBLE rather than GONE, so the checkbox keeps its space in the layout.
            checkBox.setVisibility(INVISIBLE);
        }
    }
}
