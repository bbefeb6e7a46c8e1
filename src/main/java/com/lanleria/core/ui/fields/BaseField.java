/*
 * Base labelled form field. The two-argument constructor reads the label, tag and required flag
 * from the field attributes, and refresh pushes them into labelView and the view tag. Subclasses
 * must bind labelView and valueView before calling refresh, because this class never looks them
 * up.
 */
package com.lanleria.core.ui.fields;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanleria.core.FieldAttributes;

public class BaseField extends LinearLayout {

    TextView valueView;
    TextView labelView;

    String label;
    String tag;

    boolean required;

    public BaseField(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The three-argument constructor skips this step, leaving label and tag null and required
        // false.
        TypedArray a = context.obtainStyledAttributes(attrs, FieldAttributes.field);

        label = a.getString(FieldAttributes.label);
        tag = a.getString(FieldAttributes.tag);
        required = a.getBoolean(FieldAttributes.required, false);

        // The TypedArray is released here, so nothing may be read from it afterwards.
        a.recycle();
    }

    public BaseField(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void refresh() {
        this.labelView.setText(label);
        this.setTag(tag);

        // An optional field has its value view cleared on every refresh; a required field keeps
        // its text.
        if(!required) {
            this.valueView.setText("");
        }
    }

    public String getLabel() {
        return this.label;
    }

    public String getTAG() {
        return this.tag;
    }

    public void setIsRequired(boolean isRequired)
    {
        this.required = isRequired;
    }

    public void setLabel(String label)
    {
        this.label = label;
        // Unlike setTAG and setIsRequired, this updates the view at once; those two take effect
        // only on the next refresh.
        this.labelView.setText(label);
    }

    public void setTAG(String tag)
    {
        this.tag = tag;
    }
}
