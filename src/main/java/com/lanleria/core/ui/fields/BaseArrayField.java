/*
 * Extends BaseField with a protected SelectionAdapter that subclasses hold. getSelectedItemId
 * reads its value from that adapter, so the adapter must be assigned before that call.
 */
package com.lanleria.core.ui.fields;

import android.content.Context;
import android.util.AttributeSet;

import com.lanleria.core.selection.SelectionAdapter;

public class BaseArrayField<T extends Object> extends BaseField {

    protected SelectionAdapter adapter;

    public BaseArrayField(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseArrayField(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public Object getSelectedItem() {
        return this.adapter;
    }

    public int getSelectedItemId() {
        return this.adapter.getId();
    }

    public void setSelectedItem(int position) {
        throw null;
    }
}
