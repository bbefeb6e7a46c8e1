/*
 * Concrete settings row. refresh inflates the row layout into this view and binds the four child
 * views. SettingsItemBaseField.refresh then fills in the title and subtitle and sets the checkbox
 * visibility. The getters expose the bound views, and the setters change text, visibility, checked
 * or enabled state directly without touching the stored fields.
 */
package com.lanleria.core.ui.fields;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanleria.core.Ids;
import com.lanleria.core.Layouts;

public class SettingsItemField extends SettingsItemBaseField {
    public SettingsItemField(Context context, AttributeSet attrs) {
        super(context, attrs);
        // This runs after the base constructor returns, so the attribute values it read are
        // already in place.
        this.refresh();
    }

    public SettingsItemField(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.refresh();
    }

    @Override
    public void refresh() {
        // Each call appends another inflated copy of the row layout to this view.
        LinearLayout.inflate(getContext(), Layouts.settingsItemField, this);

        titleView = (TextView)findViewById(Ids.title);
        subTitleView = (TextView)findViewById(Ids.subTitle);
        additionalSubTitleView = (TextView)findViewById(Ids.additionalSubTitle);
        checkBox = (CheckBox)findViewById(Ids.checkBox);

        super.refresh();
    }

    public TextView getAdditionalSubTitleControl() {
        return this.additionalSubTitleView;
    }

    public CheckBox getCheckBoxControl() {
        return this.checkBox;
    }

    public TextView getSubTitleControl() {
        return this.subTitleView;
    }

    public TextView getTitleControl() {
        return this.titleView;
    }

    public void setAdditionalSubTitleText(String text) {
        // refresh never writes the additionalSubTitle attribute into this view, so its text comes
        // only from this setter.
        additionalSubTitleView.setText(text);
    }

    public void setAdditionalSubTitleVisibility(int visible) {
        // Expects a View visibility constant: VISIBLE, INVISIBLE or GONE.
        additionalSubTitleView.setVisibility(visible);
    }

    public void setCheckboxControlChecked(boolean checked) {
        checkBox.setChecked(checked);
    }

    /**
     * The checkbox is left out; only the three text views and the row itself change state.
     */
    public void setItemEnabled(boolean enabled) {
        titleView.setEnabled(enabled);
        subTitleView.setEnabled(enabled);
        additionalSubTitleView.setEnabled(enabled);
        this.setEnabled(enabled);
    }

    public void setSubTitleText(String text) {
        subTitleView.setText(text);
    }
}
