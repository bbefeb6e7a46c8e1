/*
 * Labelled text-entry field. The constructor reads the multiLine, size and hint attributes, then
 * calls refresh. refresh inflates the layout once, binds editText, labelView and valueView, and
 * applies multi-line input and an italic hint. It then sets a width weight chosen by size and
 * finishes with BaseField.refresh. getText returns the trimmed content.
 */
package com.lanleria.core.ui.fields;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanleria.core.Dimens;
import com.lanleria.core.FieldAttributes;
import com.lanleria.core.Ids;
import com.lanleria.core.Layouts;
import com.lanleria.core.helpers.HtmlHelper;

public class EditTextField extends BaseField {
    EditText editText;

    String hint;
    String textSize;

    boolean multiLine;

    public EditTextField(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The styleable is obtained again because BaseField's constructor has already recycled its
        // own TypedArray.
        TypedArray a = context.obtainStyledAttributes(attrs, FieldAttributes.field);

        multiLine = a.getBoolean(FieldAttributes.multiLine, false);
        textSize = a.getString(FieldAttributes.size);
        hint = a.getString(FieldAttributes.hint);

        // These defaults matter because refresh calls textSize.equals, which would throw on null.
        if(textSize == null || textSize.isEmpty()) { textSize = "medium"; }
        if(hint == null || hint.isEmpty()) { hint = ""; }

        a.recycle();
        this.refresh();
    }

    @Override
    public void refresh() {
        // Inflating only when editText is unset means a later refresh reuses the existing children
        // instead of adding a second copy of the layout.
        if(editText == null) {
            LinearLayout.inflate(getContext(), Layouts.editTextField, this);
        }

        editText = (EditText) findViewById(Ids.editText);
        labelView = (TextView) findViewById(Ids.label);
        valueView = (TextView) findViewById(Ids.value);

        if(multiLine) {
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            editText.setSingleLine(false);
            editText.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
        }

        // The hint is wrapped in <i> tags and passed through HtmlHelper.fromHtml.
        editText.setHint(HtmlHelper.fromHtml("<i>" + hint + "</i>"));

        LinearLayout.LayoutParams layoutParams = null;
        // -1 marks "no weight". For example, a size of "huge" matches no branch, the weight stays
        // -1, and editText keeps the layout params from the inflated XML.
        float weight = -1.0f;

        if(textSize.equals("small")) {
            TypedValue tv = new TypedValue();
            getResources().getValue(Dimens.weightSmall, tv, true);
            weight = tv.getFloat();
        }
        else if(textSize.equals("medium")) {
            TypedValue tv = new TypedValue();
            getResources().getValue(Dimens.weightMedium, tv, true);
            weight = tv.getFloat();
        }
        else if(textSize.equals("large")) {
            TypedValue tv = new TypedValue();
            getResources().getValue(Dimens.weightLarge, tv, true);
            weight = tv.getFloat();
        }

        if(weight != -1.0f) {
            // A width of 0 with a weight lets the parent LinearLayout share its leftover width by
            // weight.
            layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, weight);
        }

        if(layoutParams != null) {
            editText.setLayoutParams(layoutParams);
        }

        super.refresh();
    }

    public String getText() {
        // Surrounding whitespace is dropped, so an entry of only spaces returns "".
        return this.editText.getText().toString().trim();
    }

    public void setText(String text)
    {
        this.editText.setText(text);
    }

    /**
     * No attributes are read here, so multiLine stays false and size and hint take their defaults
     * directly.
     */
    public EditTextField(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        textSize = "medium";
        hint = "";
        this.refresh();
    }
}
