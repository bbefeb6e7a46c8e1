package com.lanleria.trawler.forms;

import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.widget.LinearLayout;

/**
 * Container view for form fields. Only its own state is saved and restored, not that of its children.
 */
public class FormContainer extends LinearLayout {
    public FormContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public FormContainer(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);
    }

    @Override
    protected void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
        // Only this container's own state is written and read back. Child fields never restore
        // their saved state, so values the form sets on them are not overwritten.
        dispatchFreezeSelfOnly(container);
    }

    @Override
    protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
        dispatchThawSelfOnly(container);
    }
}
