/*
 * Aliases of generated layout resource ids for LayoutInflater.inflate; appUpdate is the layout
 * AppUpdateFragment inflates.
 */
package com.lanleria.core;

import com.lanleria.trawler.R;

/**
 * Layouts of the core library.
 */
public class Layouts {
    public static final int editTextField = R.layout.core_edit_text_field;
    public static final int headerField = R.layout.core_header_field;
    public static final int settingsItemField = R.layout.core_settings_item_field;
    public static final int spinnerField = R.layout.core_spinner_field;
    public static final int appUpdate = R.layout.core_app_update;
}
