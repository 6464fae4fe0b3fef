/*
 * Checks how NativeLibLoader chooses, copies, patches and loads a libgcastartup variant from the
 * menu. pref_enable_patcher_key turns the copy on, and ldr_key chooses between two variant tables
 * indexed by pref_libs_key or pref_libs_ldr_key. Failures fall back to the given name or raise a
 * toast. Tests rebuild nativeLibraryDir with libDir so that only the chosen names exist.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class NativeLibLoaderTest extends CameraAppHost {

    @Test
    public void loadsAPatchedCopyOfTheChosenVariant() throws Exception {
        // Both the base and variant 3 exist, and pref_libs_key 3 makes the copy come from variant
        // 3.
        libDir("libgcastartup.so", "libgcastartup3.so");
        menu("pref_enable_patcher_key", "1", "pref_libs_key", "3", "lib_sharpness_48_key", "0A0B");
        NativeLibLoader loader = new NativeLibLoader("gcastartup");
        loader.load();
        assertTrue(loader.isLoaded());
        assertEquals("0A0B", hex(LibPatcherTest.SHARPNESS, 2));
        // The copy keeps the source's size, and each link resolves to the same built file.
        assertEquals(new File(STUBS, "libgcastartup.so").length(), copy().length());
        // No toast means no size mismatch was reported.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void variantTablesFallBackToGcastartup() throws Exception {
        // Each row holds the ldr_key value, the index and the expected source. An index outside a
        // table, such as 8 without LDR or 0 with it, falls back to libgcastartup.so.
        String[][] cases = {
                {"0", "1", "libgcastartup1.so"}, {"0", "2", "libgcastartup2.so"},
                {"0", "3", "libgcastartup3.so"}, {"0", "4", "libgcastartup4.so"},
                {"0", "5", "libgcastartup5.so"}, {"0", "6", "libgcastartup6.so"},
                {"0", "7", "libgcastartup7.so"}, {"0", "8", "libgcastartup.so"},
                {"1", "1", "libgcastartup_Burial.so"}, {"1", "2", "libgcastartup_TN2505.so"},
                {"1", "3", "libgcastartup_TN0606.so"}, {"1", "4", "libgcastartup_Odin.so"},
                {"1", "5", "libgcastartup_LDR.so"}, {"1", "6", "libgcastartup6.so"},
                {"1", "7", "libgcastartup7.so"}, {"1", "0", "libgcastartup.so"},
        };
        for (String[] c : cases) {
            // Only the expected variant is there to copy: any other choice leaves no copy.
            libDir("libgcastartup.so", c[2].equals("libgcastartup.so") ? "unused.so" : c[2]);
            menu("pref_enable_patcher_key", "1", "ldr_key", c[0], "pref_libs_key", c[1], "pref_libs_ldr_key", c[1]);
            new NativeLibLoader("gcastartup").load();
            // delete returns true only if a copy was made, and it also clears the path for the
            // next row.
            assertTrue(c[2], copy().delete());
        }
    }

    @Test
    public void patcherOffLoadsTheVariantWithoutACopy() {
        menu("pref_enable_patcher_key", "0", "pref_libs_key", "5");
        // The given name cannot load, so isLoaded being true shows that the pref_libs_key variant
        // was loaded in its place.
        NativeLibLoader loader = new NativeLibLoader("nosuchlib");
        loader.load();
        assertTrue(loader.isLoaded());
        assertFalse(copy().exists());
    }

    @Test
    public void failedCopyFallsBackToTheGivenNameAndAThrowIsRetried() throws Exception {
        // Variant 1 is absent, so the copy fails and load falls back to nosuchlib, which throws.
        File dir = libDir("libgcastartup.so");
        menu("pref_enable_patcher_key", "1", "pref_libs_key", "1");
        NativeLibLoader loader = new NativeLibLoader("nosuchlib");
        try {
            loader.load();
            fail("nosuchlib was loaded");
        } catch (UnsatisfiedLinkError expected) {
            assertTrue(expected.getMessage().contains("nosuchlib"));
        }
        // A thrown load leaves isLoaded false, so the next load tries again.
        assertFalse(loader.isLoaded());

        // Adding variant 1 lets the retry copy and load succeed.
        link(dir, "libgcastartup1.so");
        loader.load();
        assertTrue(loader.isLoaded());
        assertTrue(copy().delete());

        // Once loaded, load() does nothing.
        loader.load();
        assertFalse(copy().exists());
    }

    @Test
    public void copyOfAnotherSizeIsRefusedWithAToast() throws Exception {
        // The copy of libgcastartup2.so would load, but libgcastartup.so has another size.
        File dir = libDir("libgcastartup2.so");
        // createNewFile makes an empty libgcastartup.so, whose size differs from the copy's.
        assertTrue(new File(dir, "libgcastartup.so").createNewFile());
        menu("pref_enable_patcher_key", "1", "pref_libs_key", "2");
        NativeLibLoader loader = new NativeLibLoader("gcastartup");
        loader.load();
        assertEquals("loadCustomLib ERROR", ShadowToast.getTextOfLatestToast());
        // The refusal only raises a toast, and isLoaded is still true.
        assertTrue(loader.isLoaded());
    }

    @Test
    public void initLibsPreparesOncePerConstruction() throws Exception {
        // An empty directory makes the first copy fail.
        File dir = libDir();
        new NativeLibLoader("gcastartup");
        NativeLibLoader.initLibs();
        // initLibs logs the aux value under the tag "isAuxClick: ", and with nothing set it reads
        // 0.
        assertEquals("0", ShadowLog.getLogsForTag("isAuxClick: ").get(0).msg);
        assertFalse(copy().exists());

        // The failed copy still counts as done.
        link(dir, "libgcastartup.so");
        // The source is present now, but without a new construction initLibs makes no copy.
        NativeLibLoader.initLibs();
        assertFalse(copy().exists());

        // A new construction lets initLibs run again, so the copy appears.
        new NativeLibLoader("gcastartup");
        NativeLibLoader.initLibs();
        assertTrue(copy().exists());
    }
}
