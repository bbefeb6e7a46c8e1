/*
 * Header block with a title and optional helper text read from the field attributes. refresh
 * inflates the header layout, binds the two text views, hides the helper view when its text is
 * null or empty, and sets both texts.
 */
package com.lanleria.core.ui.fields;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanleria.core.FieldAttributes;
import com.lanleria.core.Ids;
import com.lanleria.core.Layouts;

public class HeaderField extends LinearLayout {

    TextView titleView;
    TextView helperView;

    String title;
    String helperText;

    public HeaderField(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, FieldAttributes.field);

        title = a.getString(FieldAttributes.title);
        helperText = a.getString(FieldAttributes.helperText);

        a.recycle();
        this.refresh();
    }

    public HeaderField(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.refresh();
    }

    public void refresh() {
        // Inflation is not guarded, so each call appends another copy of the header layout to this
        // view.
        LinearLayout.inflate(getContext(), Layouts.headerField, this);

        titleView = (TextView)findViewById(Ids.headerTitle);
        helperView = (TextView)findViewById(Ids.headerHelperText);

        // The helper text is still set even when the view is hidden, so a null text simply leaves
        // that view empty.
        if(helperText == null || helperText.isEmpty()) {
            helperView.setVisibility(GONE);
        }

        titleView.setText(title);
        helperView.setText(helperText);
    }

    /**
     * This method only ever makes the helper visible. Passing null or "" clears the text but
     * leaves the view shown.
     */
    public void setHelperText(String helperText) {
        if(helperText != null && !helperText.isEmpty()) {
            helperView.setVisibility(VISIBLE);
        }
        helperView.setText(helperText);
    }
}
