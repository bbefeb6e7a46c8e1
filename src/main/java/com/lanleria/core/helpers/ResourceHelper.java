/*
 * Reads strings, string arrays, colors, drawables and resource ids through the application context
 * from App, so callers need no Context of their own. Each call fetches the context and resources
 * again.
 */
package com.lanleria.core.helpers;

import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.lanleria.core.App;

public class ResourceHelper {
    public static String getString(int resId) {
        return App.getAppContext().getResources().getString(resId);
    }

    public static String[] getStringArray(int resId) {
        return App.getAppContext().getResources().getStringArray(resId);
    }

    public static int getColor(int resId) {
        return ContextCompat.getColor(App.getAppContext(), resId);
    }

    public static Drawable getDrawable(int resId) {
        return ContextCompat.getDrawable(App.getAppContext(), resId);
    }

    /**
     * getIdentifier looks resources up by name and returns 0 when nothing matches; LocaleHelper
     * and UiHelper use it to find resources by name at runtime.
     */
    public static int getResourceId(String name, String type, String pkgName) {
        return App.getAppContext().getResources().getIdentifier(name, type, pkgName);
    }
}
