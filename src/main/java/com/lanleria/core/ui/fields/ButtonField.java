/*
 * Button subclass that adds no behaviour. Both constructors pass straight through to Button.
 */
package com.lanleria.core.ui.fields;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class ButtonField extends Button {

    public ButtonField(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ButtonField(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
