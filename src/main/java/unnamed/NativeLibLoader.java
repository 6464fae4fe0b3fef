package unnamed;

import android.util.Log;

import com.FixBSG;

/**
 * Loads its library at most once per instance, choosing the variant from menu settings.
 */
public final class NativeLibLoader {
    public static String currentLibName;
    private static boolean libsInitialized;
    private boolean loaded = false;
    final String libName;

    /**
     * Every new instance overwrites the shared currentLibName and clears libsInitialized, so the
     * next initLibs call copies again.
     */
    public NativeLibLoader(String str) {
        this.libName = str;
        currentLibName = str;
        libsInitialized = false;
    }

    /**
     * Copies libgcastartup.so once per construction. When the copy fails it loads currentLibName
     * unpatched instead; either way libraries are marked initialized.
     */
    public static void initLibs() {
        Log.d("isAuxClick: ", Integer.toString(FixBSG.isAuxClick));
        if (!libsInitialized) {
            String name = currentLibName;
            if (!copyLib("libgcastartup.so")) {
                System.loadLibrary(name);
            }
        }
        libsInitialized = true;
    }

    /**
     * True only when the move reports "OK" and the copy succeeds; && skips the copy after a failed
     * move.
     */
    private static boolean copyLib(String str) {
        libPatcher libpatcher = new libPatcher();
        return libpatcher.moveLibToDir(str).equals("OK") && libPatcher.copyLib(libpatcher);
    }

    // Picks the library variant from the menu settings; falls back to the given name if patching fails.
    private static void loadLibX(String str) {
        // A nonzero ldr_key uses this table, zero uses pref_libs_key; unlisted values, including
        // 0, fall back to gcastartup.
        if (FixBSG.MenuValue("ldr_key") != 0) {
            String str2;
            String str3;
            switch (FixBSG.MenuValue("pref_libs_ldr_key")) {
                case 1:
                    str2 = "gcastartup_Burial";
                    str3 = "libgcastartup_Burial.so";
                    break;
                case 2:
                    str2 = "gcastartup_TN2505";
                    str3 = "libgcastartup_TN2505.so";
                    break;
                case 3:
                    str2 = "gcastartup_TN0606";
                    str3 = "libgcastartup_TN0606.so";
                    break;
                case 4:
                    str2 = "gcastartup_Odin";
                    str3 = "libgcastartup_Odin.so";
                    break;
                case 5:
                    str2 = "gcastartup_LDR";
                    str3 = "libgcastartup_LDR.so";
                    break;
                case 6:
                    str2 = "gcastartup6";
                    str3 = "libgcastartup6.so";
                    break;
                case 7:
                    str2 = "gcastartup7";
                    str3 = "libgcastartup7.so";
                    break;
                default:
                    str2 = "gcastartup";
                    str3 = "libgcastartup.so";
                    break;
            }
            // str2 is the bare name System.loadLibrary expects, str3 the file the patcher copies;
            // a successful patch loads nothing here.
            if (FixBSG.MenuValue("pref_enable_patcher_key") == 0) {
                System.loadLibrary(str2);
            } else if (!copyLib(str3)) {
                System.loadLibrary(str);
            }
        } else {
            String str2;
            String str3;
            switch (FixBSG.MenuValue("pref_libs_key")) {
                case 1:
                    str2 = "gcastartup1";
                    str3 = "libgcastartup1.so";
                    break;
                case 2:
                    str2 = "gcastartup2";
                    str3 = "libgcastartup2.so";
                    break;
                case 3:
                    str2 = "gcastartup3";
                    str3 = "libgcastartup3.so";
                    break;
                case 4:
                    str2 = "gcastartup4";
                    str3 = "libgcastartup4.so";
                    break;
                case 5:
                    str2 = "gcastartup5";
                    str3 = "libgcastartup5.so";
                    break;
                case 6:
                    str2 = "gcastartup6";
                    str3 = "libgcastartup6.so";
                    break;
                case 7:
                    str2 = "gcastartup7";
                    str3 = "libgcastartup7.so";
                    break;
                default:
                    str2 = "gcastartup";
                    str3 = "libgcastartup.so";
                    break;
            }
            if (FixBSG.MenuValue("pref_enable_patcher_key") == 0) {
                System.loadLibrary(str2);
            } else if (!copyLib(str3)) {
                System.loadLibrary(str);
            }
        }
    }

    public final synchronized boolean isLoaded() {
        return this.loaded;
    }

    /**
     * If loadLibX throws, loaded stays false and a later call retries.
     */
    public final synchronized void load() {
        if (!this.loaded) {
            loadLibX(this.libName);
            this.loaded = true;
        }
    }
}
