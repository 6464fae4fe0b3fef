/*
 * Loads a native startup library, choosing among numbered and named variants by menu settings read
 * through FixBSG. load() runs that choice once per instance, while static initLibs() handles the
 * default file. Each path either loads a library by name or, with the patcher setting on, hands
 * the file to libPatcher and loads a fallback name only if that copy fails. Static fields are
 * shared, so each new loader replaces currentLibName and re-arms initLibs().
 */
package unnamed;

import android.util.Log;

import com.FixBSG;

public final class NativeLibLoader {
    /**
     * Every constructor writes this, so it holds the name given to the most recently constructed
     * loader; initLibs() loads it when the copy fails.
     */
    public static String currentLibName;
    private static boolean libsInitialized;
    /**
     * Per-instance guard for load(); read and written only inside this instance's synchronized
     * methods.
     */
    private boolean loaded = false;
    final String libName;

    public NativeLibLoader(String libName) {
        this.libName = libName;
        currentLibName = libName;
        // Resetting the shared flag lets the next initLibs() call try the copy again, even if an
        // earlier instance already did.
        libsInitialized = false;
    }

    /**
     * Copies libgcastartup.so once per construction. When the copy fails it loads currentLibName
     * unpatched instead; either way libraries are marked initialized.
     */
    public static void initLibs() {
        Log.d("isAuxClick: ", Integer.toString(FixBSG.isAuxClick));
        if (!libsInitialized) {
            if (!copyLib("libgcastartup.so")) {
                System.loadLibrary(currentLibName);
            }
        }
        libsInitialized = true;
    }

    private static boolean copyLib(String fileName) {
        libPatcher patcher = new libPatcher();
        // The && short-circuits, so libPatcher.copyLib runs only when moveLibToDir returned
        // exactly "OK"; true means both steps succeeded.
        return patcher.moveLibToDir(fileName).equals("OK") && libPatcher.copyLib(patcher);
    }

    // Picks the library variant from the menu settings; falls back to the given name if patching fails.
    private static void loadLibX(String givenName) {
        if (FixBSG.MenuValue("ldr_key") != 0) {
            String variantName;
            String variantFile;
            // Example: ldr_key 1 and pref_libs_ldr_key 3 select gcastartup_TN0606; any value
            // outside 1 to 7 falls to the default gcastartup.
            switch (FixBSG.MenuValue("pref_libs_ldr_key")) {
                case 1:
                    variantName = "gcastartup_Burial";
                    variantFile = "libgcastartup_Burial.so";
                    break;
                case 2:
                    variantName = "gcastartup_TN2505";
                    variantFile = "libgcastartup_TN2505.so";
                    break;
                case 3:
                    variantName = "gcastartup_TN0606";
                    variantFile = "libgcastartup_TN0606.so";
                    break;
                case 4:
                    variantName = "gcastartup_Odin";
                    variantFile = "libgcastartup_Odin.so";
                    break;
                case 5:
                    variantName = "gcastartup_LDR";
                    variantFile = "libgcastartup_LDR.so";
                    break;
                case 6:
                    variantName = "gcastartup6";
                    variantFile = "libgcastartup6.so";
                    break;
                case 7:
                    variantName = "gcastartup7";
                    variantFile = "libgcastartup7.so";
                    break;
                default:
                    variantName = "gcastartup";
                    variantFile = "libgcastartup.so";
                    break;
            }
            // variantName is the bare name System.loadLibrary expects, variantFile the file the
            // patcher copies; a successful patch loads nothing here.
            if (FixBSG.MenuValue("pref_enable_patcher_key") == 0) {
                System.loadLibrary(variantName);
            } else if (!copyLib(variantFile)) {
                // givenName is loaded only here and in the matching fallback below; with the
                // patcher setting at 0 it is never used.
                System.loadLibrary(givenName);
            }
        } else {
            String variantName;
            String variantFile;
            // Same shape as the table above but with numbered variants; cases 6, 7 and the default
            // match the other table.
            switch (FixBSG.MenuValue("pref_libs_key")) {
                case 1:
                    variantName = "gcastartup1";
                    variantFile = "libgcastartup1.so";
                    break;
                case 2:
                    variantName = "gcastartup2";
                    variantFile = "libgcastartup2.so";
                    break;
                case 3:
                    variantName = "gcastartup3";
                    variantFile = "libgcastartup3.so";
                    break;
                case 4:
                    variantName = "gcastartup4";
                    variantFile = "libgcastartup4.so";
                    break;
                case 5:
                    variantName = "gcastartup5";
                    variantFile = "libgcastartup5.so";
                    break;
                case 6:
                    variantName = "gcastartup6";
                    variantFile = "libgcastartup6.so";
                    break;
                case 7:
                    variantName = "gcastartup7";
                    variantFile = "libgcastartup7.so";
                    break;
                default:
                    variantName = "gcastartup";
                    variantFile = "libgcastartup.so";
                    break;
            }
            if (FixBSG.MenuValue("pref_enable_patcher_key") == 0) {
                System.loadLibrary(variantName);
            } else if (!copyLib(variantFile)) {
                System.loadLibrary(givenName);
            }
        }
    }

    /**
     * Synchronized on the instance so it reads the flag consistently with a concurrent load().
     */
    public final synchronized boolean isLoaded() {
        return this.loaded;
    }

    public final synchronized void load() {
        if (!this.loaded) {
            loadLibX(this.libName);
            // Set only after loadLibX returns, so if a System.loadLibrary call throws, the flag
            // stays false and a later load() retries.
            this.loaded = true;
        }
    }
}
