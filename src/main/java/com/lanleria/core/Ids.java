/*
 * Aliases of view ids from the app's generated R class, used with findViewById on views inflated
 * from the core layouts.
 */
package com.lanleria.core;

import com.lanleria.trawler.R;

/**
 * View ids in the core library's layouts.
 */
public class Ids {
    public static final int editText = R.id.core_edit_text;
    public static final int label = R.id.core_label;
    public static final int value = R.id.core_value;
    public static final int headerTitle = R.id.core_header_title;
    public static final int headerHelperText = R.id.core_header_helper_text;
    public static final int title = R.id.core_title;
    public static final int subTitle = R.id.core_sub_title;
    public static final int additionalSubTitle = R.id.core_additional_sub_title;
    public static final int checkBox = R.id.core_check_box;
    public static final int spinner = R.id.core_spinner;
    /**
     * AppUpdateFragment fills these two text views with the update's version name and message from
     * its "data" argument.
     */
    public static final int appUpdateVersionName = R.id.core_app_update_version_name;
    public static final int appUpdateMessage = R.id.core_app_update_message;
}
