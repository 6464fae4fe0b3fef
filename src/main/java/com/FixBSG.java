/*
 * Static helpers that turn menu keys into numbers through GetMenuValues and hand out an
 * application context from a newly built libPatcher on each call.
 */
package com;

import android.content.Context;

import unnamed.GetMenuValues;
import unnamed.libPatcher;

/**
 * The mod's menu-value readers: menu values are strings in the app's default SharedPreferences.
 */
public class FixBSG {
    public static int isAuxClick;

    // An unset value reads as 0.
    public static int MenuValue(String key) {
        return GetMenuValues.getIntValue(key);
    }

    // An unset value reads as 0.
    public static float MenuValueFloat(String key) {
        // The double is narrowed to float, so a stored "0.1" comes back as the float nearest to
        // it.
        return (float) GetMenuValues.getDoubleValue(key);
    }

    public static Context getAppContext() {
        return new libPatcher().getAppContext();
    }
}
