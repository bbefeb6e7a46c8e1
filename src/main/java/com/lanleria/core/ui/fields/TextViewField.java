/*
 * TextView subclass that adds no behaviour. Both constructors pass straight through to TextView.
 */
package com.lanleria.core.ui.fields;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class TextViewField extends TextView {

    public TextViewField(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextViewField(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

}
