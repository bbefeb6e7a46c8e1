/*
 * Shows nothing: onCreate sends a back press at once, which closes it.
 */
package com.lanleria.trawler.activities;

import android.app.Activity;
import android.os.Bundle;

public class UsbAttachedActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onBackPressed();
    }
}
