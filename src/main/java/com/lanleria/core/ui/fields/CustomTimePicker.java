/*
 * TimePicker that catches and drops any exception thrown by the platform's onRtlPropertiesChanged,
 * so a layout-direction change cannot propagate an error out of the view.
 */
package com.lanleria.core.ui.fields;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TimePicker;

public class CustomTimePicker extends TimePicker {
    public CustomTimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomTimePicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onRtlPropertiesChanged(int layoutDirection) {
        try {
            // The normal RTL handling still runs; only a throw from it is discarded.
            super.onRtlPropertiesChanged(layoutDirection);
        } catch (Exception e) {
            // exceptions from the platform implementation are ignored
        }
    }
}
