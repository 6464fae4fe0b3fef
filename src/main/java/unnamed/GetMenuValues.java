/*
 * Each reader fetches the default SharedPreferences of the initial application on every call and
 * parses the stored string. Numeric readers default to "0", so a missing key parses to 0 instead
 * of failing.
 */
package unnamed;

import android.app.AppGlobals;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Reads menu values, which the settings menu stores as strings in the app's default
 * SharedPreferences. An unset number reads as 0 and an unset string as "".
 */
public class GetMenuValues {

    private static SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(AppGlobals.getInitialApplication());
    }

    public static String getString(String key) {
        return getPreferences().getString(key, "");
    }

    public static int getIntValue(String key) {
        // Only a missing key falls back to 0; a stored "" or a non-integer such as "1.5" makes
        // parseInt throw NumberFormatException.
        return Integer.parseInt(getPreferences().getString(key, "0"));
    }

    // The value is hex without a prefix: "11A8E44".
    public static long getHexLongValue(String key) {
        return Long.parseLong(getPreferences().getString(key, "0"), 16);
    }

    public static double getDoubleValue(String key) {
        return Double.parseDouble(getPreferences().getString(key, "0"));
    }
}
