package com.lanleria.core.helpers;

import android.text.Spanned;

public class HtmlHelper {

    /**
     * Returns the given HTML as styled Spanned text.
     */
    public static Spanned fromHtml(String html) {
        return a.g.i.b_2.a(html, 0);
    }
}
