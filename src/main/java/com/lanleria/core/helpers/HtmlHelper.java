/*
 * Parses an HTML string into a Spanned through HtmlCompat.
 */
package com.lanleria.core.helpers;

import android.text.Spanned;

public class HtmlHelper {

    public static Spanned fromHtml(String html) {
        // Flag 0 is HtmlCompat.FROM_HTML_MODE_LEGACY.
        return androidx.core.text.HtmlCompat.fromHtml(html, 0);
    }
}
