/*
 * Checks the bytes that libPatcher writes into the copy of libgcastartup.so. The tests cover which
 * menu keys feed each offset, how lens, LDR and user settings override each other, and when the
 * tone and gamma curves are written and logged. Each case sets menu values, runs patch, then reads
 * the copy back with hex or entry.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

public class LibPatcherTest extends CameraAppHost {
    /**
     * Byte offsets into the patched copy; the curve starts hold consecutive 8-byte little-endian
     * doubles read with entry.
     */
    static final long SHARPNESS = 18513988L;
    static final long CONTRAST = 18514100L;
    static final long SATURATION = 18514128L;
    static final long CONTRAST_L1 = 1268596L;
    static final long START_TONE = 10413624L;
    static final long START_GAMMA = 10413760L;

    @Test
    public void auxKeyPicksTheLensKeySet() throws Exception {
        menu("lib_sharpness_tele_key", "0101", "lib_sharpness_wide_key", "0202",
                "lib_sharpness_4th_key", "0303", "lib_sharpness_5th_key", "0404",
                "lib_sharpness_key", "0505", "lib_sharpness_48_key", "0606");
        // Each row holds the aux key, the binning flag and the expected sharpness. Aux 1 to 4 pick
        // the tele, wide, 4th and 5th keys. With binning on, aux 0 or 5 picks lib_sharpness_key,
        // and aux 0 with binning off picks the _48 key.
        String[][] cases = {
                {"1", "0", "0101"}, {"2", "0", "0202"}, {"3", "0", "0303"}, {"4", "0", "0404"},
                {"5", "1", "0505"}, {"0", "1", "0505"}, {"0", "0", "0606"},
        };
        for (String[] c : cases) {
            // menu adds to the stored values, so each row replaces only these two keys.
            menu("pref_aux_key", c[0], "pref_pixel_binning", c[1]);
            patch();
            assertEquals(c[0] + "/" + c[1], c[2], hex(SHARPNESS, 2));
        }
    }

    @Test
    public void ldrValuesOverrideTheLensSet() throws Exception {
        menu("lib_saturation_48_key", "1111", "lib_contrast_48_key", "2222",
                "lib_saturation_ldr_key", "3333", "lib_contrast_ldr_key", "4444",
                "lib_contrast_l1_ldr_key", "5555");
        patch();
        // With LDR unset the _48 saturation and contrast apply, and CONTRAST_L1 keeps the copied
        // zero bytes.
        assertEquals("1111" + "2222" + "0000", hex(SATURATION, 2) + hex(CONTRAST, 2) + hex(CONTRAST_L1, 2));

        // LDR with manual off takes the LDR saturation and the l1 contrast but keeps the _48
        // contrast.
        menu("ldr_key", "1", "ldr_manual_key", "0");
        patch();
        assertEquals("3333" + "2222" + "5555", hex(SATURATION, 2) + hex(CONTRAST, 2) + hex(CONTRAST_L1, 2));

        // With manual on, the LDR contrast replaces the _48 contrast and CONTRAST_L1 is left
        // unwritten.
        menu("ldr_manual_key", "1");
        patch();
        assertEquals("3333" + "4444" + "0000", hex(SATURATION, 2) + hex(CONTRAST, 2) + hex(CONTRAST_L1, 2));
    }

    @Test
    public void userAddressWritesComeLast() throws Exception {
        // As the asserts show, the two user addresses land on SHARPNESS and START_TONE. They
        // overwrite the lens sharpness and the first tone entry written before them.
        menu("lib_sharpness_48_key", "1111", "lib_curve_48_key", "1",
                "lib_user_key_1", "1", "lib_user_addr_1", "11A8044", "lib_user_value_1", "ABCD",
                "lib_user_key_2", "1", "lib_user_addr_2", "9ee638", "lib_user_value_2", "EF01");
        patch();
        assertEquals("ABCD", hex(SHARPNESS, 2));
        assertEquals("EF01", hex(START_TONE, 2));

        // With user key 1 off, the lens sharpness returns; user key 2 stays on.
        menu("lib_user_key_1", "0");
        patch();
        assertEquals("1111", hex(SHARPNESS, 2));
    }

    @Test
    public void valueShorterThanTwoOrOfOddLengthLeavesTheCopiedBytes() throws Exception {
        // "7" has fewer than two digits, "" is empty and "A04" has odd length, so only saturation
        // is written. The SHARPNESS + 28 check covers the empty luma value.
        menu("lib_sharpness_48_key", "7", "lib_luma_48_key", "",
                "lib_contrast_48_key", "A04", "lib_saturation_48_key", "1111");
        patch();
        assertEquals("0000", hex(SHARPNESS, 2));
        assertEquals("0000", hex(SHARPNESS + 28, 2));
        assertEquals("0000", hex(CONTRAST, 2));
        assertEquals("1111", hex(SATURATION, 2));
    }

    @Test
    public void moveLibToDirNamesAMissingSource() {
        libPatcher patcher = new libPatcher();
        // A missing source is reported as a returned message with the exception name and the full
        // path, not as a throw.
        assertEquals("moveLibToDir: FileNotFoundException " + STUBS + "/libnone.so", patcher.moveLibToDir("libnone.so"));
        assertEquals("OK", patcher.moveLibToDir("libgcastartup.so"));
        assertTrue(copy().exists());
    }

    @Test
    public void curvesAreWrittenAndLoggedOnlyWhenSwitchedOn() throws Exception {
        patch();
        // Offset +8 is the second entry, and it keeps the copied 0.0 while both switches are off.
        assertEquals(0.0, entry(START_TONE + 8), 0);
        assertEquals(0.0, entry(START_GAMMA + 8), 0);
        assertFalse(new File(configs, "ToneCurve.log").exists());
        assertFalse(new File(configs, "GammaCurve.log").exists());

        // A neutral menu generates a straight ramp from 0 to 1.
        menu("lib_curve_48_key", "1", "lib_gamma_48_key", "1");
        patch();
        List<String> tone = Files.readAllLines(new File(configs, "ToneCurve.log").toPath());
        List<String> gamma = Files.readAllLines(new File(configs, "GammaCurve.log").toPath());
        // Tone has 16 entries and gamma has 32, so entry i of a ramp is i/15 or i/31; for example,
        // tone entry 3 is 0.2.
        assertEquals(16, tone.size());
        assertEquals(32, gamma.size());
        for (int i = 0; i < 16; i++) {
            assertEquals(i / 15.0, entry(START_TONE + 8 * i), 1e-6);
            // A delta of 0 requires each log line to match the written double exactly.
            assertEquals(Double.parseDouble(tone.get(i)), entry(START_TONE + 8 * i), 0);
        }
        for (int i = 0; i < 32; i++) {
            assertEquals(i / 31.0, entry(START_GAMMA + 8 * i), 1e-6);
            assertEquals(Double.parseDouble(gamma.get(i)), entry(START_GAMMA + 8 * i), 0);
        }
    }

    @Test
    public void curvesComeFromTheLensUserOrLdrValuesInTurn() throws Exception {
        checkCurveSources("curve", "lib_darks_tele_key", START_TONE);
        // The first call leaves ldr_key at 1, so it is reset before the gamma pass.
        menu("ldr_key", "0");
        checkCurveSources("gamma", "pref_lib_gamma_y1_tele_key", START_GAMMA);
    }

    private void checkCurveSources(String name, String darksKey, long start) throws Exception {
        menu("pref_aux_key", "1", "lib_" + name + "_tele_key", "1", darksKey, "20",
                "lib_user_" + name + "_key", "1", "lib_user_" + name + "_1", "0.5",
                "ldr_user_" + name + "_key", "1", "ldr_user_" + name + "_1", "0.25");
        // The lens switch wins over the user values; its darks lift the second entry.
        patch();
        double generated = entry(start + 8);
        // The bounds exclude both 0.5 and 0.25, so a pass shows that the generated curve was
        // written, not a user value.
        assertTrue(name + generated, generated > 0.1 && generated < 0.5);

        menu("lib_" + name + "_tele_key", "0");
        patch();
        // With the lens switch off, lib_user_<name>_1 sets the second entry to exactly 0.5.
        assertEquals(name, 0.5, entry(start + 8), 0);

        // An LDR user curve wins over both.
        menu("lib_" + name + "_tele_key", "1", "ldr_key", "1");
        patch();
        assertEquals(name, 0.25, entry(start + 8), 0);
    }
}
