/*
 * Aliases of the generated R.styleable values for the core field views, so core code can read a
 * field's XML attributes without naming the app's R class.
 */
package com.lanleria.core;

import com.lanleria.trawler.R;

/**
 * The styleable of the core field views and the indexes of its attributes.
 */
public class FieldAttributes {
    /**
     * The array handed to obtainStyledAttributes; each int below is an index into the TypedArray
     * it returns, not an attribute id.
     */
    public static final int[] field = R.styleable.field;
    public static final int label = R.styleable.field_label;
    public static final int tag = R.styleable.field_tag;
    public static final int required = R.styleable.field_required;
    public static final int multiLine = R.styleable.field_multiLine;
    public static final int size = R.styleable.field_size;
    public static final int hint = R.styleable.field_hint;
    public static final int title = R.styleable.field_title;
    public static final int helperText = R.styleable.field_helperText;
    public static final int subTitle = R.styleable.field_subTitle;
    public static final int additionalSubTitle = R.styleable.field_additionalSubTitle;
    public static final int showCheckBox = R.styleable.field_showCheckBox;
}
