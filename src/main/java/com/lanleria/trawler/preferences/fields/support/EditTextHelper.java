/*
 * Binds one EditText to a form field and keeps a cached copy of its text. setEditText configures
 * the view and registers the helper for editor actions and focus changes. Pressing Done, losing
 * focus or an afterTextChanged callback copies the view's text into the cache and passes it to the
 * form field's saveEditText. loadText goes the other way, putting a stored value into the cache
 * and, once a view is bound, into the view.
 */
package com.lanleria.trawler.preferences.fields.support;

import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.lanleria.trawler.forms2.Helpers;

public class EditTextHelper implements TextView.OnEditorActionListener, View.OnFocusChangeListener, TextWatcher {

    private static String TAG = EditTextHelper.class.getSimpleName();
    private Interface formField;
    private EditText editText;
    private String text;

    public EditTextHelper(Interface formField) {
        this.formField = formField;
    }

    /**
     * The form field may get the same value more than once, for example after Done and again on
     * focus loss; with a null form field only the cache changes.
     */
    private void setAndSaveText(String text) {
        this.text = text;
        if (this.formField != null)
            this.formField.saveEditText(this.text);
    }

    public String getText() {
        return this.text;
    }

    /**
     * Does not call saveEditText; if no view is bound yet, the value waits in the cache and
     * setEditText shows it.
     */
    public void loadText(String text) {
        this.text = text;
        if (this.editText != null)
            this.editText.setText(text);
    }

    public void setEditText(EditText editText, boolean suggestions, boolean numbers, boolean decimals) {
        this.editText = editText;
        this.editText.setText(this.text);
        this.editText.setOnEditorActionListener(this);
        this.editText.setOnFocusChangeListener(this);
        this.editText.setSingleLine();
        this.editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Decimals wins over numbers: numbers=true and decimals=true give a number field that
        // accepts a decimal point. The suggestions flag only matters for text fields.
        if (numbers || decimals) {
            if (decimals)
                this.editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            else
                this.editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        } else {
            if (suggestions)
                this.editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT);
            else
                this.editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            setAndSaveText(v.getText().toString());
            Helpers.hideKeyboard(v);
            return true;
        }
        return false;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus) {
            setAndSaveText(this.editText.getText().toString());
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Reads from the bound view rather than from s, so setEditText must have run first.
        setAndSaveText(this.editText.getText().toString());
    }

    public interface Interface {
        void saveEditText(String text);
    }
}
