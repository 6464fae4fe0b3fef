/*
 * Patches a private copy of a native library in the app's files directory by writing
 * preference-supplied byte strings and two generated curves of doubles at fixed file offsets, then
 * loads that copy with System.load. moveLibToDir must run first to copy a library from the native
 * library directory into the files directory, because writeBytes and loadCustomLib both refuse to
 * act when the copy is absent. copyLib then drives the patch: it writes the tone and gamma curves,
 * writes per-lens preference values chosen by pref_aux_key and pref_pixel_binning, overlays LDR
 * values and two user address/value pairs, and finally loads the copy. Curves come from four
 * control points smoothed by repeated corner cutting in getList, resampled at integer x by
 * getCurve, scaled to 0..1 and stored as little-endian doubles. Every write goes through
 * writeBytes, whose status string the callers here ignore, so a failed write is skipped silently.
 */
package unnamed;

import android.app.AppGlobals;
import android.app.Application;
import android.content.Context;
import android.graphics.PointF;
import android.os.Environment;
import android.widget.Toast;

import com.FixBSG;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/**
 * Instances hold the offset table and the copy's file name; copyLib is static but reads offsets
 * from the instance it is given, while getCurve, getList, P2F and the list converters work only on
 * their arguments.
 */
public class libPatcher {

    public static double[] _GammaGraph = new double[31];
    public static double[] _ToneGraph = new double[15];

    // The name of the patched copy in the app's files directory.
    private String libName = "libpatched_jni.so";
    /**
     * Gates only the diagnostic toasts in readBytes; loadCustomLib and copyLib show their error
     * toasts regardless of this flag.
     */
    private boolean showToast = false;

    //Offsets
    private long _Sharpness = 18513988L;
    /**
     * These offsets and the ones below are absolute positions in the patched copy that writeBytes
     * seeks to; copyLib pairs each one with a preference key for the selected lens, and when two
     * writes hit the same offset the later one stays.
     */
    private long _Luma = 18514016L;
    private long _Spat = 18514044L;
    private long _Chroma = 18514072L;
    private long _Contrast = 18514100L;
    private long _Saturation = 18514128L;
    private long _NewSaturation = 19590280L;

    private long _LumaL1 = 18525952L;
    private long _LumaL2 = 18525980L;
    private long _LumaL3 = 18526008L;
    private long _LumaL4 = 18526036L;

    private long _SpatL1 = 18526072L;
    private long _SpatL2 = 18526100L;
    private long _SpatL3 = 18526128L;
    private long _SpatL4 = 18526156L;

    private long _ChromaL1 = 18526192L;
    private long _ChromaL2 = 18526220L;
    private long _ChromaL3 = 18526248L;
    private long _ChromaL4 = 18526284L;

    private long _ISO = 1286136L;
    private long _ContrastL1 = 1268596L;
    private long _ContrastL2 = 1270356L;

    private long _Processing = 18514156L;

    private long _DNR = 17783300L;
    private long _DNRL1 = 17783136L;

    private long _Depth1 = 19706492L;
    private long _Depth2 = 19706496L;
    private long _Smoothing1 = 17527780L;
    private long _Smoothing2 = 17527808L;

    private long _RP = 14470628L;
    private long _HDRlightness = 19386496L;
    private long _HDReffect = 19386580L;
    private long _HDRrangePLUS = 19633080L;
    private long _HDRrangeMINUS = 19633092L;
    private long _Hue = 19590284L;
    private long _Saturation2 = 19592376L;

    /**
     * First of 16 consecutive 8-byte slots filled by setToneCurve, so the tone curve spans this
     * offset through offset + 127.
     */
    private long _StartTone = 10413624L;
    /**
     * First of 32 consecutive 8-byte slots filled by setGammaCurve, 256 bytes in all; it begins
     * after the tone run ends, so the two curves do not overlap.
     */
    private long _StartGamma = 10413760L;
    private long _GreenSat = 3583512L;
    private long _RedSat = 8446256L;
    private long _Brightness = 3583032L;

    private long[] _Gamma;

    /**
     * Indexed by a nibble value 0..15, giving uppercase digits, which matches what
     * String.format("%X") produces in doubleToHex.
     */
    private final char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();
    /**
     * Encodes each byte as two hex digits, high nibble first, keeping file order, so {0x0A,
     * (byte)0xF3} becomes "0AF3"; unlike doubleToHex it does not reverse byte order.
     */
    private String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            // The mask turns a negative byte such as -13 into 243 (0xF3); without it the unsigned
            // shift of the sign-extended int would index far past the 16-entry table.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_ARRAY[v >>> 4];
            hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Nothing to set up: every field has its value from its declaration, so a new instance is
     * ready for moveLibToDir and copyLib.
     */
    public libPatcher() {
    }

    /**
     * Maps a control point given on a 0..100 scale onto a 0..val scale, putting y on the diagonal
     * plus a quarter of b. Example with val 32: P2F(25, 30, 32) gives x = 25 * 0.32 = 8 and y =
     * (25 + 7.5) * 0.32 = 10.4, while P2F(100, 0, 32) gives the corner (32, 32).
     */
    public static PointF P2F(float a, float b, float val) {
        float multiplier = val / 100.0f;
        return new PointF(a * multiplier, (a + b * 0.25f) * multiplier);
    }

    /**
     * Unboxes a list into a primitive array of the same length; a null list yields null rather
     * than an empty array.
     */
    public static double[] convertToDoubleArray(List<Double> ls)
    {
        if(ls == null){
            return null;
        }
        double[] ret = new double[ls.size()];
        for (int i=0;i < ret.length;i++){
            // Auto-unboxing throws NullPointerException if the list holds a null element.
            ret[i] = ls.get(i);
        }
        return ret;
    }

    /**
     * Turns curve points into normalised heights: each y is divided by count and clamped to 0..1,
     * x is dropped. An empty list yields null, not an empty list, and a null list throws on the
     * size call.
     */
    public static List<Double> convertToDoubleList(List<PointF> ptlist, float count) {
        if(ptlist.size() == 0){
            return null;
        }
        List<Double> result = new ArrayList<Double>();
        for(int i = 0; i < ptlist.size(); i++) {
            // With count 32, y = 26.0 becomes 0.8125, y = 40 clamps to 1.0 and y = -2 clamps to
            // 0.0.
            result.add((double) Math.min(1.0f, Math.max(0.0f, ptlist.get(i).y / count)));
        }
        return result;
    }

    /**
     * Requires the patched copy made by moveLibToDir; without it every write below returns an
     * error string that is ignored and loadCustomLib returns false. Returns whether the copy was
     * loaded, and shows a toast when it was not.
     */
    public static boolean copyLib(libPatcher patcher) {

        // Curves are written before the offset values, so a user address from lib_user_addr_1/2
        // that falls inside a curve region ends up holding the user value, not the curve point.
        patcher.setToneCurve();
        patcher.setGammaCurve();

        // pref_aux_key picks the key suffix: 1 reads _tele keys, 2 _wide, 3 _4th, 4 _5th, and any
        // other value, including 0, uses the default keys. Every branch writes the same set of
        // offsets, so adding an offset means adding it to all five lists below.
        switch (FixBSG.MenuValue("pref_aux_key")){
            case 1://VTele
                patcher.setValueHex(patcher._Sharpness, "lib_sharpness_tele_key");
                patcher.setValueHex(patcher._Luma, "lib_luma_tele_key");
                patcher.setValueHex(patcher._Chroma, "lib_chroma_tele_key");
                patcher.setValueHex(patcher._Contrast, "lib_contrast_tele_key");
                patcher.setValueHex(patcher._Saturation, "lib_saturation_tele_key");
                patcher.setValueHex(patcher._ChromaL1, "lib_chroma_l1_tele_key");
                patcher.setValueHex(patcher._ChromaL2, "lib_chroma_l2_tele_key");
                patcher.setValueHex(patcher._ChromaL3, "lib_chroma_l3_tele_key");
                patcher.setValueHex(patcher._ChromaL4, "lib_chroma_l4_tele_key");

                patcher.setValueHex(patcher._LumaL1, "lib_luma_l1_tele_key");
                patcher.setValueHex(patcher._LumaL2, "lib_luma_l2_tele_key");
                patcher.setValueHex(patcher._LumaL3, "lib_luma_l3_tele_key");
                patcher.setValueHex(patcher._LumaL4, "lib_luma_l4_tele_key");

                patcher.setValueHex(patcher._ISO, "lib_iso_tele_key");
                patcher.setValueHex(patcher._ContrastL2, "lib_contrast_l2_tele_key");
                patcher.setValueHex(patcher._Processing, "lib_processing_tele_key");

                patcher.setValueHex(patcher._Spat, "lib_spat_tele_key");
                patcher.setValueHex(patcher._SpatL1, "lib_spat_l1_tele_key");
                patcher.setValueHex(patcher._SpatL2, "lib_spat_l2_tele_key");
                patcher.setValueHex(patcher._SpatL3, "lib_spat_l3_tele_key");
                patcher.setValueHex(patcher._SpatL4, "lib_spat_l4_tele_key");

                patcher.setValueHex(patcher._DNR, "lib_dnr_tele_key");
                patcher.setValueHex(patcher._DNRL1, "lib_dnr_l1_tele_key");

                patcher.setValueHex(patcher._Depth1, "pref_lib_depth1_tele_key");
                patcher.setValueHex(patcher._Depth2, "pref_lib_depth2_tele_key");
                patcher.setValueHex(patcher._Smoothing1, "pref_lib_smoothing1_tele_key");
                patcher.setValueHex(patcher._Smoothing2, "pref_lib_smoothing2_tele_key");

                patcher.setValueHex(patcher._RP, "pref_lib_rp_tele_key");

                patcher.setValueHex(patcher._HDRlightness, "lib_hdr_lightness_tele_key");
                patcher.setValueHex(patcher._HDReffect, "lib_hdr_effect_tele_key");
                patcher.setValueHex(patcher._HDRrangePLUS, "lib_hdr_range_plus_tele_key");
                patcher.setValueHex(patcher._HDRrangeMINUS, "lib_hdr_range_minus_tele_key");

                patcher.setValueHex(patcher._Hue, "lib_hue_tele_key");
                patcher.setValueHex(patcher._Saturation2, "lib_saturation2_tele_key");

                patcher.setValueHex(patcher._GreenSat, "lib_greensat_tele_key");
                patcher.setValueHex(patcher._RedSat, "lib_redsat_tele_key");
                patcher.setValueHex(patcher._Brightness, "lib_brightness_tele_key");
                patcher.setValueHex(patcher._NewSaturation, "lib_newsaturation_tele_key");
                break;
            case 2://Wide
                patcher.setValueHex(patcher._Sharpness, "lib_sharpness_wide_key");
                patcher.setValueHex(patcher._Luma, "lib_luma_wide_key");
                patcher.setValueHex(patcher._Chroma, "lib_chroma_wide_key");
                patcher.setValueHex(patcher._Contrast, "lib_contrast_wide_key");
                patcher.setValueHex(patcher._Saturation, "lib_saturation_wide_key");
                patcher.setValueHex(patcher._ChromaL1, "lib_chroma_l1_wide_key");
                patcher.setValueHex(patcher._ChromaL2, "lib_chroma_l2_wide_key");
                patcher.setValueHex(patcher._ChromaL3, "lib_chroma_l3_wide_key");
                patcher.setValueHex(patcher._ChromaL4, "lib_chroma_l4_wide_key");

                patcher.setValueHex(patcher._LumaL1, "lib_luma_l1_wide_key");
                patcher.setValueHex(patcher._LumaL2, "lib_luma_l2_wide_key");
                patcher.setValueHex(patcher._LumaL3, "lib_luma_l3_wide_key");
                patcher.setValueHex(patcher._LumaL4, "lib_luma_l4_wide_key");

                patcher.setValueHex(patcher._ISO, "lib_iso_wide_key");
                patcher.setValueHex(patcher._ContrastL2, "lib_contrast_l2_wide_key");
                patcher.setValueHex(patcher._Processing, "lib_processing_wide_key");

                patcher.setValueHex(patcher._Spat, "lib_spat_wide_key");
                patcher.setValueHex(patcher._SpatL1, "lib_spat_l1_wide_key");
                patcher.setValueHex(patcher._SpatL2, "lib_spat_l2_wide_key");
                patcher.setValueHex(patcher._SpatL3, "lib_spat_l3_wide_key");
                patcher.setValueHex(patcher._SpatL4, "lib_spat_l4_wide_key");

                patcher.setValueHex(patcher._DNR, "lib_dnr_wide_key");
                patcher.setValueHex(patcher._DNRL1, "lib_dnr_l1_wide_key");

                patcher.setValueHex(patcher._Depth1, "pref_lib_depth1_wide_key");
                patcher.setValueHex(patcher._Depth2, "pref_lib_depth2_wide_key");
                patcher.setValueHex(patcher._Smoothing1, "pref_lib_smoothing1_wide_key");
                patcher.setValueHex(patcher._Smoothing2, "pref_lib_smoothing2_wide_key");

                patcher.setValueHex(patcher._RP, "pref_lib_rp_wide_key");

                patcher.setValueHex(patcher._HDRlightness, "lib_hdr_lightness_wide_key");
                patcher.setValueHex(patcher._HDReffect, "lib_hdr_effect_wide_key");
                patcher.setValueHex(patcher._HDRrangePLUS, "lib_hdr_range_plus_wide_key");
                patcher.setValueHex(patcher._HDRrangeMINUS, "lib_hdr_range_minus_wide_key");

                patcher.setValueHex(patcher._Hue, "lib_hue_wide_key");
                patcher.setValueHex(patcher._Saturation2, "lib_saturation2_wide_key");

                patcher.setValueHex(patcher._GreenSat, "lib_greensat_wide_key");
                patcher.setValueHex(patcher._RedSat, "lib_redsat_wide_key");
                patcher.setValueHex(patcher._Brightness, "lib_brightness_wide_key");
                patcher.setValueHex(patcher._NewSaturation, "lib_newsaturation_wide_key");
                break;
            case 3://4th Wide
                patcher.setValueHex(patcher._Sharpness, "lib_sharpness_4th_key");
                patcher.setValueHex(patcher._Luma, "lib_luma_4th_key");
                patcher.setValueHex(patcher._Chroma, "lib_chroma_4th_key");
                patcher.setValueHex(patcher._Contrast, "lib_contrast_4th_key");
                patcher.setValueHex(patcher._Saturation, "lib_saturation_4th_key");
                patcher.setValueHex(patcher._ChromaL1, "lib_chroma_l1_4th_key");
                patcher.setValueHex(patcher._ChromaL2, "lib_chroma_l2_4th_key");
                patcher.setValueHex(patcher._ChromaL3, "lib_chroma_l3_4th_key");
                patcher.setValueHex(patcher._ChromaL4, "lib_chroma_l4_4th_key");

                patcher.setValueHex(patcher._LumaL1, "lib_luma_l1_4th_key");
                patcher.setValueHex(patcher._LumaL2, "lib_luma_l2_4th_key");
                patcher.setValueHex(patcher._LumaL3, "lib_luma_l3_4th_key");
                patcher.setValueHex(patcher._LumaL4, "lib_luma_l4_4th_key");

                patcher.setValueHex(patcher._ISO, "lib_iso_4th_key");
                patcher.setValueHex(patcher._ContrastL2, "lib_contrast_l2_4th_key");
                patcher.setValueHex(patcher._Processing, "lib_processing_4th_key");

                patcher.setValueHex(patcher._Spat, "lib_spat_4th_key");
                patcher.setValueHex(patcher._SpatL1, "lib_spat_l1_4th_key");
                patcher.setValueHex(patcher._SpatL2, "lib_spat_l2_4th_key");
                patcher.setValueHex(patcher._SpatL3, "lib_spat_l3_4th_key");
                patcher.setValueHex(patcher._SpatL4, "lib_spat_l4_4th_key");

                patcher.setValueHex(patcher._DNR, "lib_dnr_4th_key");
                patcher.setValueHex(patcher._DNRL1, "lib_dnr_l1_4th_key");

                patcher.setValueHex(patcher._Depth1, "pref_lib_depth1_4th_key");
                patcher.setValueHex(patcher._Depth2, "pref_lib_depth2_4th_key");
                patcher.setValueHex(patcher._Smoothing1, "pref_lib_smoothing1_4th_key");
                patcher.setValueHex(patcher._Smoothing2, "pref_lib_smoothing2_4th_key");

                patcher.setValueHex(patcher._RP, "pref_lib_rp_4th_key");

                patcher.setValueHex(patcher._HDRlightness, "lib_hdr_lightness_4th_key");
                patcher.setValueHex(patcher._HDReffect, "lib_hdr_effect_4th_key");
                patcher.setValueHex(patcher._HDRrangePLUS, "lib_hdr_range_plus_4th_key");
                patcher.setValueHex(patcher._HDRrangeMINUS, "lib_hdr_range_minus_4th_key");

                patcher.setValueHex(patcher._Hue, "lib_hue_4th_key");
                patcher.setValueHex(patcher._Saturation2, "lib_saturation2_4th_key");

                patcher.setValueHex(patcher._GreenSat, "lib_greensat_4th_key");
                patcher.setValueHex(patcher._RedSat, "lib_redsat_4th_key");
                patcher.setValueHex(patcher._Brightness, "lib_brightness_4th_key");
                patcher.setValueHex(patcher._NewSaturation, "lib_newsaturation_4th_key");
                break;
            case 4://5th Wide
                patcher.setValueHex(patcher._Sharpness, "lib_sharpness_5th_key");
                patcher.setValueHex(patcher._Luma, "lib_luma_5th_key");
                patcher.setValueHex(patcher._Chroma, "lib_chroma_5th_key");
                patcher.setValueHex(patcher._Contrast, "lib_contrast_5th_key");
                patcher.setValueHex(patcher._Saturation, "lib_saturation_5th_key");
                patcher.setValueHex(patcher._ChromaL1, "lib_chroma_l1_5th_key");
                patcher.setValueHex(patcher._ChromaL2, "lib_chroma_l2_5th_key");
                patcher.setValueHex(patcher._ChromaL3, "lib_chroma_l3_5th_key");
                patcher.setValueHex(patcher._ChromaL4, "lib_chroma_l4_5th_key");

                patcher.setValueHex(patcher._LumaL1, "lib_luma_l1_5th_key");
                patcher.setValueHex(patcher._LumaL2, "lib_luma_l2_5th_key");
                patcher.setValueHex(patcher._LumaL3, "lib_luma_l3_5th_key");
                patcher.setValueHex(patcher._LumaL4, "lib_luma_l4_5th_key");

                patcher.setValueHex(patcher._ISO, "lib_iso_5th_key");
                patcher.setValueHex(patcher._ContrastL2, "lib_contrast_l2_5th_key");
                patcher.setValueHex(patcher._Processing, "lib_processing_5th_key");

                patcher.setValueHex(patcher._Spat, "lib_spat_5th_key");
                patcher.setValueHex(patcher._SpatL1, "lib_spat_l1_5th_key");
                patcher.setValueHex(patcher._SpatL2, "lib_spat_l2_5th_key");
                patcher.setValueHex(patcher._SpatL3, "lib_spat_l3_5th_key");
                patcher.setValueHex(patcher._SpatL4, "lib_spat_l4_5th_key");

                patcher.setValueHex(patcher._DNR, "lib_dnr_5th_key");
                patcher.setValueHex(patcher._DNRL1, "lib_dnr_l1_5th_key");

                patcher.setValueHex(patcher._Depth1, "pref_lib_depth1_5th_key");
                patcher.setValueHex(patcher._Depth2, "pref_lib_depth2_5th_key");
                patcher.setValueHex(patcher._Smoothing1, "pref_lib_smoothing1_5th_key");
                patcher.setValueHex(patcher._Smoothing2, "pref_lib_smoothing2_5th_key");

                patcher.setValueHex(patcher._RP, "pref_lib_rp_5th_key");

                patcher.setValueHex(patcher._HDRlightness, "lib_hdr_lightness_5th_key");
                patcher.setValueHex(patcher._HDReffect, "lib_hdr_effect_5th_key");
                patcher.setValueHex(patcher._HDRrangePLUS, "lib_hdr_range_plus_5th_key");
                patcher.setValueHex(patcher._HDRrangeMINUS, "lib_hdr_range_minus_5th_key");

                patcher.setValueHex(patcher._Hue, "lib_hue_5th_key");
                patcher.setValueHex(patcher._Saturation2, "lib_saturation2_5th_key");

                patcher.setValueHex(patcher._GreenSat, "lib_greensat_5th_key");
                patcher.setValueHex(patcher._RedSat, "lib_redsat_5th_key");
                patcher.setValueHex(patcher._Brightness, "lib_brightness_5th_key");
                patcher.setValueHex(patcher._NewSaturation, "lib_newsaturation_5th_key");
                break;
            default:
                // In the default branch a nonzero pref_pixel_binning selects the unsuffixed keys
                // and zero selects the _48 keys.
                if(FixBSG.MenuValue("pref_pixel_binning") != 0) {
                    patcher.setValueHex(patcher._Sharpness, "lib_sharpness_key");
                    patcher.setValueHex(patcher._Luma, "lib_luma_key");
                    patcher.setValueHex(patcher._Chroma, "lib_chroma_key");
                    patcher.setValueHex(patcher._Contrast, "lib_contrast_key");
                    patcher.setValueHex(patcher._Saturation, "lib_saturation_key");
                    patcher.setValueHex(patcher._ChromaL1, "lib_chroma_l1_key");
                    patcher.setValueHex(patcher._ChromaL2, "lib_chroma_l2_key");
                    patcher.setValueHex(patcher._ChromaL3, "lib_chroma_l3_key");
                    patcher.setValueHex(patcher._ChromaL4, "lib_chroma_l4_key");

                    patcher.setValueHex(patcher._LumaL1, "lib_luma_l1_key");
                    patcher.setValueHex(patcher._LumaL2, "lib_luma_l2_key");
                    patcher.setValueHex(patcher._LumaL3, "lib_luma_l3_key");
                    patcher.setValueHex(patcher._LumaL4, "lib_luma_l4_key");

                    patcher.setValueHex(patcher._ISO, "lib_iso_key");
                    patcher.setValueHex(patcher._ContrastL2, "lib_contrast_l2_key");
                    patcher.setValueHex(patcher._Processing, "lib_processing_key");

                    patcher.setValueHex(patcher._Spat, "lib_spat_key");
                    patcher.setValueHex(patcher._SpatL1, "lib_spat_l1_key");
                    patcher.setValueHex(patcher._SpatL2, "lib_spat_l2_key");
                    patcher.setValueHex(patcher._SpatL3, "lib_spat_l3_key");
                    patcher.setValueHex(patcher._SpatL4, "lib_spat_l4_key");

                    patcher.setValueHex(patcher._DNR, "lib_dnr_key");
                    patcher.setValueHex(patcher._DNRL1, "lib_dnr_l1_key");

                    patcher.setValueHex(patcher._Depth1, "pref_lib_depth1_key");
                    patcher.setValueHex(patcher._Depth2, "pref_lib_depth2_key");
                    patcher.setValueHex(patcher._Smoothing1, "pref_lib_smoothing1_key");
                    patcher.setValueHex(patcher._Smoothing2, "pref_lib_smoothing2_key");

                    patcher.setValueHex(patcher._RP, "pref_lib_rp_key");

                    patcher.setValueHex(patcher._HDRlightness, "lib_hdr_lightness_key");
                    patcher.setValueHex(patcher._HDReffect, "lib_hdr_effect_key");
                    patcher.setValueHex(patcher._HDRrangePLUS, "lib_hdr_range_plus_key");
                    patcher.setValueHex(patcher._HDRrangeMINUS, "lib_hdr_range_minus_key");

                    patcher.setValueHex(patcher._Hue, "lib_hue_key");
                    patcher.setValueHex(patcher._Saturation2, "lib_saturation2_key");

                    patcher.setValueHex(patcher._GreenSat, "lib_greensat_key");
                    patcher.setValueHex(patcher._RedSat, "lib_redsat_key");
                    patcher.setValueHex(patcher._Brightness, "lib_brightness_key");
                    patcher.setValueHex(patcher._NewSaturation, "lib_newsaturation_key");
                }else{
                    patcher.setValueHex(patcher._Sharpness, "lib_sharpness_48_key");
                    patcher.setValueHex(patcher._Luma, "lib_luma_48_key");
                    patcher.setValueHex(patcher._Chroma, "lib_chroma_48_key");
                    patcher.setValueHex(patcher._Contrast, "lib_contrast_48_key");
                    patcher.setValueHex(patcher._Saturation, "lib_saturation_48_key");
                    patcher.setValueHex(patcher._ChromaL1, "lib_chroma_l1_48_key");
                    patcher.setValueHex(patcher._ChromaL2, "lib_chroma_l2_48_key");
                    patcher.setValueHex(patcher._ChromaL3, "lib_chroma_l3_48_key");
                    patcher.setValueHex(patcher._ChromaL4, "lib_chroma_l4_48_key");

                    patcher.setValueHex(patcher._LumaL1, "lib_luma_l1_48_key");
                    patcher.setValueHex(patcher._LumaL2, "lib_luma_l2_48_key");
                    patcher.setValueHex(patcher._LumaL3, "lib_luma_l3_48_key");
                    patcher.setValueHex(patcher._LumaL4, "lib_luma_l4_48_key");

                    patcher.setValueHex(patcher._ISO, "lib_iso_48_key");
                    patcher.setValueHex(patcher._ContrastL2, "lib_contrast_l2_48_key");
                    patcher.setValueHex(patcher._Processing, "lib_processing_48_key");

                    patcher.setValueHex(patcher._Spat, "lib_spat_48_key");
                    patcher.setValueHex(patcher._SpatL1, "lib_spat_l1_48_key");
                    patcher.setValueHex(patcher._SpatL2, "lib_spat_l2_48_key");
                    patcher.setValueHex(patcher._SpatL3, "lib_spat_l3_48_key");
                    patcher.setValueHex(patcher._SpatL4, "lib_spat_l4_48_key");

                    patcher.setValueHex(patcher._DNR, "lib_dnr_48_key");
                    patcher.setValueHex(patcher._DNRL1, "lib_dnr_l1_48_key");

                    patcher.setValueHex(patcher._Depth1, "pref_lib_depth1_48_key");
                    patcher.setValueHex(patcher._Depth2, "pref_lib_depth2_48_key");
                    patcher.setValueHex(patcher._Smoothing1, "pref_lib_smoothing1_48_key");
                    patcher.setValueHex(patcher._Smoothing2, "pref_lib_smoothing2_48_key");

                    patcher.setValueHex(patcher._RP, "pref_lib_rp_48_key");

                    patcher.setValueHex(patcher._HDRlightness, "lib_hdr_lightness_48_key");
                    patcher.setValueHex(patcher._HDReffect, "lib_hdr_effect_48_key");
                    patcher.setValueHex(patcher._HDRrangePLUS, "lib_hdr_range_plus_48_key");
                    patcher.setValueHex(patcher._HDRrangeMINUS, "lib_hdr_range_minus_48_key");

                    patcher.setValueHex(patcher._Hue, "lib_hue_48_key");
                    patcher.setValueHex(patcher._Saturation2, "lib_saturation2_48_key");

                    patcher.setValueHex(patcher._GreenSat, "lib_greensat_48_key");
                    patcher.setValueHex(patcher._RedSat, "lib_redsat_48_key");
                    patcher.setValueHex(patcher._Brightness, "lib_brightness_48_key");
                    patcher.setValueHex(patcher._NewSaturation, "lib_newsaturation_48_key");
                }
                break;
        }

        // Runs after the lens branch, so for the offsets it touches the LDR keys replace the lens
        // values just written; offsets it leaves alone keep the lens values.
        if(FixBSG.MenuValue("ldr_key")!=0) {
            patcher.setValueHex(patcher._Saturation, "lib_saturation_ldr_key");
            patcher.setValueHex(patcher._NewSaturation, "lib_newsaturation_ldr_key");
            patcher.setValueHex(patcher._RP, "pref_lib_rp_ldr_key");
            patcher.setValueHex(patcher._Hue, "lib_hue_ldr_key");
            patcher.setValueHex(patcher._ContrastL2, "lib_contrast_l2_ldr_key");
            patcher.setValueHex(patcher._ISO, "lib_iso_ldr_key");

            // With ldr_manual_key at 0 only _ContrastL1 gets an LDR value, and this is the only
            // place _ContrastL1 is written at all; with any other value contrast, brightness and
            // the four HDR offsets are overridden instead.
            if(FixBSG.MenuValue("ldr_manual_key")==0){
                patcher.setValueHex(patcher._ContrastL1, "lib_contrast_l1_ldr_key");
            }
            else{
                patcher.setValueHex(patcher._Contrast, "lib_contrast_ldr_key");
                patcher.setValueHex(patcher._Brightness, "lib_brightness_ldr_key");
                patcher.setValueHex(patcher._HDRlightness, "lib_hdr_lightness_ldr_key");
                patcher.setValueHex(patcher._HDReffect, "lib_hdr_effect_ldr_key");
                patcher.setValueHex(patcher._HDRrangePLUS, "lib_hdr_range_plus_ldr_key");
                patcher.setValueHex(patcher._HDRrangeMINUS, "lib_hdr_range_minus_ldr_key");
            }
        }

        // The two user slots run last, so a user address that coincides with any offset above
        // keeps the user value. The address is read as a long and used directly as the seek
        // position in writeBytes.
        if(GetMenuValues.getIntValue("lib_user_key_1") != 0) {
            patcher.setValueHex(GetMenuValues.getHexLongValue("lib_user_addr_1"), "lib_user_value_1");
        }

        if(GetMenuValues.getIntValue("lib_user_key_2") != 0) {
            patcher.setValueHex(GetMenuValues.getHexLongValue("lib_user_addr_2"), "lib_user_value_2");
        }

        // Loading uses this context while readBytes, writeBytes and moveLibToDir use
        // FixBSG.getAppContext; both must resolve to the same files directory for loadCustomLib to
        // find the copy that was patched.
        Context appContext = patcher.getAppContext();
        boolean lib_ok = patcher.loadCustomLib(appContext);
        if(!lib_ok) {
            Toast.makeText(appContext, "loadCustomLib ERROR", Toast.LENGTH_LONG).show();
        }

        return lib_ok;
    }

    /**
     * Returns the 8 bytes of the double in little-endian order as 16 hex characters. Example: 1.0
     * has bits 0x3FF0000000000000, %X prints "3FF0000000000000" and reverseHex gives
     * "000000000000F03F". Zero is special-cased because %X prints 0 as the single character "0",
     * which would fail writeBytes' 16-character check; -0.0 also compares equal to 0 and so is
     * written as zeros.
     */
    private String doubleToHex(double value){
        if(value == 0){
            return "0000000000000000";
        }
        return reverseHex(String.format("%X", Double.doubleToLongBits(value)));
    }

    /**
     * Smooths the control points with getList, then resamples the smoothed path at integer x from
     * the first point up to maxX and bends the result so it ends at the last control point's
     * height. Fewer than three points yield null. The callers pass x values already scaled to
     * 0..maxX by P2F.
     */
    public static List<PointF> getCurve(List<PointF> pnts, float abliquidity, int precision, float maxX) {
        if (pnts.size() < 3) { return null; }
        // Zero or negative precision still runs one smoothing pass.
        if (precision < 1) { precision = 1; }

        // Maps abliquidity, clamped to 0..1, onto a cut fraction between 0.05 and 0.45; the
        // callers' 0.7 gives 0.05 + 0.28 = 0.33.
        float liquidity = 0.05f + Math.max(0.0f, Math.min(1.0f, abliquidity)) * 0.4f;
        List<PointF> inpoints = new ArrayList<PointF>();
        inpoints.addAll(pnts);
        // Each pass turns n points into 2n - 2, so four control points grow to 6, 10, 18, 34, 66,
        // 130, 258 and finally 514 after eight passes.
        for (int i = 0; i < precision; i++) {
            inpoints = getList(inpoints, liquidity);//get the curve points
        }
        List<PointF> outpoints = new ArrayList<PointF>();//list for the final points
        outpoints.add(inpoints.get(0));
        // getList keeps both end points, so this is the last control point, e.g. (32, 32) for the
        // gamma curve.
        float fpx = inpoints.get(inpoints.size() - 1).x;
        float fpy = inpoints.get(inpoints.size() - 1).y;
        float x = inpoints.get(0).x;
        float y = inpoints.get(0).y;

        // Walks the dense points once, emitting at most one point per integer x; each point is
        // either consumed as too close to the last emitted x or used to emit the next integer,
        // after which it is consumed on the next iteration.
        while (inpoints.size() != 0) {
            PointF p = inpoints.get(0);
            float kx = p.x;
            float ky = p.y;
            // Points at or beyond maxX end the walk, so the end point (maxX, maxX) is never
            // emitted here and is reached only through padding or the ramp below.
            if (p.x >= maxX) {
                break;
            }
            // Skipping points less than one unit past the last emitted x also keeps kx - x at
            // least 1, so the slope below never divides by zero.
            if (p.x < x + 1.0f) {
                inpoints.remove(0);
                continue;
            }
            // Linear interpolation from the last emitted point towards p, evaluated at floor(p.x).
            // Example: last (3, 4), p = (4.6, 6.0): k = 2 / 1.6 = 1.25, kx = 4, b = 1.25 * 1 + 4 =
            // 5.25, emitting (4, 5.25).
            float k = (ky - y) / (kx - x);
            kx = (float) Math.floor(kx);
            float b = k * (kx - x) + y;
            outpoints.add(new PointF(kx, b));
            x = kx;
            y = b;
        }
        // If the walk stopped early, the list is filled to (int) maxX entries with copies of the
        // end point.
        while (outpoints.size() < (int) maxX) {
            outpoints.add(new PointF(fpx, fpy));
        }
        // When padding happened the last entry is already the end point and yinc is 0; otherwise
        // yinc spreads the gap between the last emitted height and fpy over maxX - 1 steps.
        float yinc = (fpy - (outpoints.get(outpoints.size() - 1).y)) / (maxX - 1);

        // Adds i * yinc to the i-th height, a ramp that is 0 at the start and, with exactly maxX
        // entries, lifts the last height to fpy. Example with maxX 32, last y 30.5 and fpy 32:
        // yinc = 1.5 / 31, so entry 31 gains 1.5.
        for (int i = 0; i <= outpoints.size() - 1; i++) {
            float cy = (outpoints.get(i).y) + i * yinc;
            outpoints.set(i, new PointF(outpoints.get(i).x, cy));
        }
        return outpoints;
    }

    /**
     * Returns 32 values in 0..1 for setGammaCurve. Preference arrays of 32 ldr_user_gamma_ or
     * lib_user_gamma_ doubles are returned as they are; otherwise four slider preferences for the
     * selected lens shape a curve through getCurve.
     */
    private double[] getGammaCurve(){
        double[] curve = new double[32];
        int i;

        // The LDR user curve takes precedence over every lens setting whenever both LDR flags are
        // set.
        if(FixBSG.MenuValue("ldr_key")!=0 && GetMenuValues.getIntValue("ldr_user_gamma_key") != 0) {
            for (i = 0; i < 32; ++i) {
                curve[i] = GetMenuValues.getDoubleValue("ldr_user_gamma_" + Integer.toString(i));
            }
            return curve;
        }

        float x1;
        float x2;
        float y1;
        float y2;
        float xMult = 1f;
        switch (FixBSG.MenuValue("pref_aux_key")) {
            case 1: //VTele
                // The stored user curve is used only when this lens's gamma switch is 0 and
                // lib_user_gamma_key is set; with the switch on, the sliders win even if a user
                // curve exists.
                if (FixBSG.MenuValue("lib_gamma_tele_key") == 0 && GetMenuValues.getIntValue("lib_user_gamma_key") != 0) {
                    for (i = 0; i < 32; ++i) {
                        curve[i] = GetMenuValues.getDoubleValue("lib_user_gamma_" + Integer.toString(i));
                    }
                    return curve;
                }

                // The x sliders are read in thousandths: x1 spans 0..50 and x2 spans 50..100.
                // Example: x1 slider 500 gives 25, x2 slider 400 gives 50 + 0.4 * 50 = 70.
                x1 = FixBSG.MenuValueFloat("pref_lib_gamma_x1_tele_key")/1000.0f;//x1
                xMult = 50.0f;//Max dark height
                x1 *= xMult;

                // y1 briefly holds the x2 fraction and is overwritten two steps later with the
                // real y1.
                y1 = FixBSG.MenuValueFloat("pref_lib_gamma_x2_tele_key")/1000.0f;//x2

                x2 = 50.0f + y1*xMult;//x2

                y1 = FixBSG.MenuValueFloat("pref_lib_gamma_y1_tele_key");//y1
                y1 *= 3.0f;

                y2 = FixBSG.MenuValueFloat("pref_lib_gamma_y2_tele_key");//y2
                y2 *= 3.0f;

                break;
            case 2: //Wide
                if (FixBSG.MenuValue("lib_gamma_wide_key") == 0 && GetMenuValues.getIntValue("lib_user_gamma_key") != 0) {
                    for (i = 0; i < 32; ++i) {
                        curve[i] = GetMenuValues.getDoubleValue("lib_user_gamma_" + Integer.toString(i));
                    }
                    return curve;
                }

                x1 = FixBSG.MenuValueFloat("pref_lib_gamma_x1_wide_key")/1000.0f;//x1
                xMult = 50.0f;//Max dark height
                x1 *= xMult;

                y1 = FixBSG.MenuValueFloat("pref_lib_gamma_x2_wide_key")/1000.0f;//x2

                x2 = 50.0f + y1*xMult;//x2

                y1 = FixBSG.MenuValueFloat("pref_lib_gamma_y1_wide_key");//y1
                y1 *= 3.0f;

                y2 = FixBSG.MenuValueFloat("pref_lib_gamma_y2_wide_key");//y2
                y2 *= 3.0f;

                break;
            case 3: //4th Wide
                if (FixBSG.MenuValue("lib_gamma_4th_key") == 0 && GetMenuValues.getIntValue("lib_user_gamma_key") != 0) {
                    for (i = 0; i < 32; ++i) {
                        curve[i] = GetMenuValues.getDoubleValue("lib_user_gamma_" + Integer.toString(i));
                    }
                    return curve;
                }

                x1 = FixBSG.MenuValueFloat("pref_lib_gamma_x1_4th_key")/1000.0f;//x1
                xMult = 50.0f;//Max dark height
                x1 *= xMult;

                y1 = FixBSG.MenuValueFloat("pref_lib_gamma_x2_4th_key")/1000.0f;//x2

                x2 = 50.0f + y1*xMult;//x2

                y1 = FixBSG.MenuValueFloat("pref_lib_gamma_y1_4th_key");//y1
                y1 *= 3.0f;

                y2 = FixBSG.MenuValueFloat("pref_lib_gamma_y2_4th_key");//y2
                y2 *= 3.0f;

                break;
            case 4: //5th Wide
                if (FixBSG.MenuValue("lib_gamma_5th_key") == 0 && GetMenuValues.getIntValue("lib_user_gamma_key") != 0) {
                    for (i = 0; i < 32; ++i) {
                        curve[i] = GetMenuValues.getDoubleValue("lib_user_gamma_" + Integer.toString(i));
                    }
                    return curve;
                }

                x1 = FixBSG.MenuValueFloat("pref_lib_gamma_x1_5th_key")/1000.0f;//x1
                xMult = 50.0f;//Max dark height
                x1 *= xMult;

                y1 = FixBSG.MenuValueFloat("pref_lib_gamma_x2_5th_key")/1000.0f;//x2

                x2 = 50.0f + y1*xMult;//x2

                y1 = FixBSG.MenuValueFloat("pref_lib_gamma_y1_5th_key");//y1
                y1 *= 3.0f;

                y2 = FixBSG.MenuValueFloat("pref_lib_gamma_y2_5th_key");//y2
                y2 *= 3.0f;

                break;
            default: //Default
                if (FixBSG.MenuValue("pref_pixel_binning") != 0) {
                    if (FixBSG.MenuValue("lib_gamma_key") == 0 && GetMenuValues.getIntValue("lib_user_gamma_key") != 0) {
                        for (i = 0; i < 32; ++i) {
                            curve[i] = GetMenuValues.getDoubleValue("lib_user_gamma_" + Integer.toString(i));
                        }
                        return curve;
                    }

                    x1 = FixBSG.MenuValueFloat("pref_lib_gamma_x1_key")/1000.0f;//x1
                    xMult = 50.0f;//Max dark height
                    x1 *= xMult;

                    y1 = FixBSG.MenuValueFloat("pref_lib_gamma_x2_key")/1000.0f;//x2

                    x2 = 50.0f + y1*xMult;//x2

                    y1 = FixBSG.MenuValueFloat("pref_lib_gamma_y1_key");//y1
                    y1 *= 3.0f;

                    y2 = FixBSG.MenuValueFloat("pref_lib_gamma_y2_key");//y2
                    y2 *= 3.0f;
                } else {
                    if (FixBSG.MenuValue("lib_gamma_48_key") == 0 && GetMenuValues.getIntValue("lib_user_gamma_key") != 0) {
                        for (i = 0; i < 32; ++i) {
                            curve[i] = GetMenuValues.getDoubleValue("lib_user_gamma_" + Integer.toString(i));
                        }
                        return curve;
                    }

                    x1 = FixBSG.MenuValueFloat("pref_lib_gamma_x1_48_key")/1000.0f;//x1
                    xMult = 50.0f;//Max dark height
                    x1 *= xMult;

                    y1 = FixBSG.MenuValueFloat("pref_lib_gamma_x2_48_key")/1000.0f;//x2

                    x2 = 50.0f + y1*xMult;//x2

                    y1 = FixBSG.MenuValueFloat("pref_lib_gamma_y1_48_key");//y1
                    y1 *= 3.0f;

                    y2 = FixBSG.MenuValueFloat("pref_lib_gamma_y2_48_key");//y2
                    y2 *= 3.0f;
                }
                break;
        }

        // The second height gets 1.5 times the first's scale, so a y2 slider of 10 becomes 10 * 3
        // * 1.5 = 45 while a y1 slider of 10 becomes 30.
        y2 *= 1.5f;

        List<PointF> inpoints = new ArrayList<PointF>();
        // With x1 25, y1 30, x2 70, y2 45 the four points on the 32 scale are (0, 0), (8, 10.4),
        // (22.4, 26.0) and (32, 32).
        inpoints.add(P2F(0.0f, 0.0f, 32.0f));
        inpoints.add(P2F(x1, y1, 32.0f));
        inpoints.add(P2F(x2, y2, 32.0f));
        inpoints.add(P2F(100.0f, 0.0f, 32.0f));
        // Liquidity 0.7 gives a 0.33 cut per segment and eight passes, then resampling at integer
        // x below 32.
        List<PointF> cpoints = getCurve(inpoints, 0.7f, 8, 32.0f);

        // Dividing by 32 maps heights to 0..1; the example point (22, about 25.5) becomes about
        // 0.8.
        List<Double> rawCurve = convertToDoubleList(cpoints, 32.0f);

        // Padding with 1.0 and then trimming leaves exactly 32 entries whatever getCurve produced,
        // which setGammaCurve relies on when it indexes curve[0..31].
        while(rawCurve.size() < 33) {
            rawCurve.add(1d);
        }

        while(rawCurve.size() > 32) {
            rawCurve.remove(rawCurve.size()-1);
        }
        curve = convertToDoubleArray(rawCurve);
        return curve;
    }

    /**
     * One corner-cutting pass: each segment is replaced by points at the smooth and 1 - smooth
     * fractions along it, keeping the first and last input points. The first segment contributes
     * only its far point and the last only its near point, so n points become 2n - 2.
     */
    private static List<PointF> getList(List<PointF> inpoints, float smooth) {
        List<PointF> outpoints = new ArrayList<>();
        outpoints.add(inpoints.get(0));
        for (int p = 0; p < inpoints.size() - 1; p++) {
            float[] coord = new float[4];
            coord[0] = inpoints.get(p).x;
            coord[1] = inpoints.get(p).y;
            coord[2] = inpoints.get(p + 1).x;
            coord[3] = inpoints.get(p + 1).y;
            float dx = coord[2] - coord[0];
            float dy = coord[3] - coord[1];
            // Example with smooth 0.33 on the segment from (0, 0) to (10, 20): middle1 is (3.3,
            // 6.6) and middle2 is (6.7, 13.4).
            PointF middle1 = new PointF(coord[0] + dx * smooth, coord[1] + dy * smooth);
            PointF middle2 = new PointF(coord[0] + dx * (1.0f - smooth), coord[1] + dy * (1.0f - smooth));
            // The near point of the first segment is skipped, so the curve leaves the first input
            // point straight towards the far cut.
            if (p > 0) {
                outpoints.add(middle1);
            }
            // The far point of the last segment is skipped, so the end point added after the loop
            // follows the near cut directly.
            if (p < inpoints.size() - 2) {
                outpoints.add(middle2);
            }
        }
        outpoints.add(inpoints.get(inpoints.size() - 1));
        return outpoints;
    }

    /**
     * Same construction as getGammaCurve on a 16-slot scale, reading the lib_pdarks, lib_pwhites,
     * lib_darks and lib_whites keys of the selected lens or 16 stored user doubles, and returning
     * exactly 16 values in 0..1 for setToneCurve.
     */
    private double[] getToneCurve() {
        double[] curve = new double[16];
        int i;

        // The LDR user curve takes precedence over every lens setting whenever both LDR flags are
        // set.
        if (FixBSG.MenuValue("ldr_key") != 0 && GetMenuValues.getIntValue("ldr_user_curve_key") != 0) {
            for (i = 0; i < 16; ++i) {
                curve[i] = GetMenuValues.getDoubleValue("ldr_user_curve_" + Integer.toString(i));
            }
            return curve;
        }

        float x1;
        float x2;
        float y1;
        float y2;
        float xMult = 1f;
        switch (FixBSG.MenuValue("pref_aux_key")) {
            case 1: //VTele
                // The stored user curve is used only when this lens's curve switch is 0 and
                // lib_user_curve_key is set.
                if (FixBSG.MenuValue("lib_curve_tele_key") == 0 && GetMenuValues.getIntValue("lib_user_curve_key") != 0) {
                    for (i = 0; i < 16; ++i) {
                        curve[i] = GetMenuValues.getDoubleValue("lib_user_curve_" + Integer.toString(i));
                    }
                    return curve;
                }

                // Slider mapping as in getGammaCurve: lib_pdarks gives x1 in 0..50 and
                // lib_pwhites, briefly held in y1, gives x2 in 50..100.
                x1 = FixBSG.MenuValueFloat("lib_pdarks_tele_key")/1000.0f;//x1
                xMult = 50.0f;//Max dark height
                x1 *= xMult;

                y1 = FixBSG.MenuValueFloat("lib_pwhites_tele_key")/1000.0f;//x2

                x2 = 50.0f + y1*xMult;//x2

                y1 = FixBSG.MenuValueFloat("lib_darks_tele_key");//y1
                y1 *= 3.0f;

                y2 = FixBSG.MenuValueFloat("lib_whites_tele_key");//y2
                y2 *= 3.0f;

                break;
            case 2: //Wide
                if (FixBSG.MenuValue("lib_curve_wide_key") == 0 && GetMenuValues.getIntValue("lib_user_curve_key") != 0) {
                    for (i = 0; i < 16; ++i) {
                        curve[i] = GetMenuValues.getDoubleValue("lib_user_curve_" + Integer.toString(i));
                    }
                    return curve;
                }

                x1 = FixBSG.MenuValueFloat("lib_pdarks_wide_key")/1000.0f;//x1
                xMult = 50.0f;//Max dark height
                x1 *= xMult;

                y1 = FixBSG.MenuValueFloat("lib_pwhites_wide_key")/1000.0f;//x2

                x2 = 50.0f + y1*xMult;//x2

                y1 = FixBSG.MenuValueFloat("lib_darks_wide_key");//y1
                y1 *= 3.0f;

                y2 = FixBSG.MenuValueFloat("lib_whites_wide_key");//y2
                y2 *= 3.0f;

                break;
            case 3: //4th Wide
                if (FixBSG.MenuValue("lib_curve_4th_key") == 0 && GetMenuValues.getIntValue("lib_user_curve_key") != 0) {
                    for (i = 0; i < 16; ++i) {
                        curve[i] = GetMenuValues.getDoubleValue("lib_user_curve_" + Integer.toString(i));
                    }
                    return curve;
                }

                x1 = FixBSG.MenuValueFloat("lib_pdarks_4th_key")/1000.0f;//x1
                xMult = 50.0f;//Max dark height
                x1 *= xMult;

                y1 = FixBSG.MenuValueFloat("lib_pwhites_4th_key")/1000.0f;//x2

                x2 = 50.0f + y1*xMult;//x2

                y1 = FixBSG.MenuValueFloat("lib_darks_4th_key");//y1
                y1 *= 3.0f;

                y2 = FixBSG.MenuValueFloat("lib_whites_4th_key");//y2
                y2 *= 3.0f;

                break;
            case 4: //5th Wide
                if (FixBSG.MenuValue("lib_curve_5th_key") == 0 && GetMenuValues.getIntValue("lib_user_curve_key") != 0) {
                    for (i = 0; i < 16; ++i) {
                        curve[i] = GetMenuValues.getDoubleValue("lib_user_curve_" + Integer.toString(i));
                    }
                    return curve;
                }

                x1 = FixBSG.MenuValueFloat("lib_pdarks_5th_key")/1000.0f;//x1
                xMult = 50.0f;//Max dark height
                x1 *= xMult;

                y1 = FixBSG.MenuValueFloat("lib_pwhites_5th_key")/1000.0f;//x2

                x2 = 50.0f + y1*xMult;//x2

                y1 = FixBSG.MenuValueFloat("lib_darks_5th_key");//y1
                y1 *= 3.0f;

                y2 = FixBSG.MenuValueFloat("lib_whites_5th_key");//y2
                y2 *= 3.0f;

                break;
            default: //Default
                if (FixBSG.MenuValue("pref_pixel_binning") != 0) {
                    if (FixBSG.MenuValue("lib_curve_key") == 0 && GetMenuValues.getIntValue("lib_user_curve_key") != 0) {
                        for (i = 0; i < 16; ++i) {
                            curve[i] = GetMenuValues.getDoubleValue("lib_user_curve_" + Integer.toString(i));
                        }
                        return curve;
                    }

                    x1 = FixBSG.MenuValueFloat("lib_pdarks_key")/1000.0f;//x1
                    xMult = 50.0f;//Max dark height
                    x1 *= xMult;

                    y1 = FixBSG.MenuValueFloat("lib_pwhites_key")/1000.0f;//x2

                    x2 = 50.0f + y1*xMult;//x2

                    y1 = FixBSG.MenuValueFloat("lib_darks_key");//y1
                    y1 *= 3.0f;

                    y2 = FixBSG.MenuValueFloat("lib_whites_key");//y2
                    y2 *= 3.0f;
                } else {
                    if (FixBSG.MenuValue("lib_curve_48_key") == 0 && GetMenuValues.getIntValue("lib_user_curve_key") != 0) {
                        for (i = 0; i < 16; ++i) {
                            curve[i] = GetMenuValues.getDoubleValue("lib_user_curve_" + Integer.toString(i));
                        }
                        return curve;
                    }

                    x1 = FixBSG.MenuValueFloat("lib_pdarks_48_key")/1000.0f;//x1
                    xMult = 50.0f;//Max dark height
                    x1 *= xMult;

                    y1 = FixBSG.MenuValueFloat("lib_pwhites_48_key")/1000.0f;//x2

                    x2 = 50.0f + y1*xMult;//x2

                    y1 = FixBSG.MenuValueFloat("lib_darks_48_key");//y1
                    y1 *= 3.0f;

                    y2 = FixBSG.MenuValueFloat("lib_whites_48_key");//y2
                    y2 *= 3.0f;
                }
                break;
        }

        // y2 ends up at 4.5 times its slider value, against 3 times for y1.
        y2 *= 1.5f;

        List<PointF> inpoints = new ArrayList<PointF>();
        // On the 16 scale the example sliders give (0, 0), (4, 5.2), (11.2, 13.0) and (16, 16).
        inpoints.add(P2F(0.0f, 0.0f, 16.0f));
        inpoints.add(P2F(x1, y1, 16.0f));
        inpoints.add(P2F(x2, y2, 16.0f));
        inpoints.add(P2F(100.0f, 0.0f, 16.0f));
        // Resampling stops below x = 16, giving at most 16 points before padding.
        List<PointF> cpoints = getCurve(inpoints, 0.7f, 8, 16.0f);

        List<Double> rawCurve = convertToDoubleList(cpoints, 16.0f);

        // Pad-then-trim guarantees exactly 16 entries for the fixed loop in setToneCurve.
        while(rawCurve.size() < 17) {
            rawCurve.add(1d);
        }

        while(rawCurve.size() > 16) {
            rawCurve.remove(rawCurve.size()-1);
        }
        curve = convertToDoubleArray(rawCurve);
        return curve;
    }

    /**
     * Decodes pairs of hex digits into bytes in string order, so "3FA0" becomes {0x3F, (byte)
     * 0xA0}. The string must have an even length or charAt(i + 1) throws; writeBytes rejects odd
     * lengths before calling this.
     */
    private byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }

    /**
     * Reads len bytes at _addr from the patched copy and returns them as uppercase hex in file
     * order. Any failure, a missing files directory, a missing copy or an I/O error, returns an
     * empty string, with a toast only when showToast is set.
     */
    private String readBytes(long _addr, int len){
        Context appContext = FixBSG.getAppContext();
        File path = appContext.getFilesDir();
        if(path == null){
            if(showToast){
                Toast.makeText(appContext, "appContext.getFilesDir() == null", Toast.LENGTH_LONG).show();
            }
            return "";
        }
        File patchedLib = new File(path, libName);
        if(!patchedLib.exists()) {
            if(showToast){
                Toast.makeText(appContext, "not patchedLib.exists()", Toast.LENGTH_LONG).show();
            }
            return "";
        }
        try {
            RandomAccessFile raf = new RandomAccessFile(patchedLib, "r");
            byte[] bytes = new byte[len];
            try {
                raf.seek(_addr);
                // A read that reaches end of file fills fewer bytes, and the unfilled tail of the
                // array stays zero in the returned hex.
                raf.read(bytes);
                raf.close();
            } catch (IOException e) {
                if(showToast){
                    Toast.makeText(appContext, "readBytes: IOException", Toast.LENGTH_LONG).show();
                }
                return "";
            }

            String hex = bytesToHex(bytes);
            if(showToast){
                Toast.makeText(appContext, hex, Toast.LENGTH_LONG).show();
            }
            return hex;

        } catch (FileNotFoundException e) {
            if(showToast){
                Toast.makeText(appContext, "readBytes: FileNotFoundException", Toast.LENGTH_LONG).show();
            }
            return "";
        }
    }

    // Reverses the byte order of a hex string (two characters per byte)
    private String reverseHex(String hex){
        int byteCount = hex.length() / 2;
        char[] reversed = new char[byteCount * 2];
        for(int i = 0; i < byteCount; i++){
            // Pair i moves to the mirrored slot, so "3FF0000000000000" becomes "000000000000F03F"
            // and the big-endian digits from %X come out in little-endian byte order.
            int k = (byteCount - 1 - i) * 2;
            reversed[k] = hex.charAt(i * 2);
            reversed[k + 1] = hex.charAt(i * 2 + 1);
        }
        return new String(reversed);
    }

    /**
     * Chunk size shared by the BufferedInputStream in moveLibToDir and the copy buffer in
     * streamToFile.
     */
    private static final int FILE_WRITE_BUFFER_SIZE = 32256;

    /**
     * Copies the whole stream into output in chunks, closes both streams and returns true;
     * failures surface only as IOException, never as false.
     */
    private boolean streamToFile(InputStream in, File output) throws IOException {
        byte[] buffer = new byte[FILE_WRITE_BUFFER_SIZE];
        // Append is false, so an existing file is truncated rather than extended.
        OutputStream out = new FileOutputStream(output, false);
        int len;
        while ((len = in.read(buffer)) > 0) {
            out.write(buffer, 0, len);
        }
        out.close();
        in.close();
        return true;
    }

    /**
     * Overwrites len / 2 bytes at _addr in the patched copy with the decoded hex and returns "OK"
     * or a message naming the failure; nothing is thrown. The copy must already exist and be
     * writable, so moveLibToDir has to have run first.
     */
    private String writeBytes(long _addr, String _hex, int len){
        // len counts hex characters, two per byte, so an odd count is a wrong length too.
        if(_hex.length() != len || len % 2 != 0) {
            return _hex +"HEX has wrong length";
        }
        File path = FixBSG.getAppContext().getFilesDir();
        if(path == null){
            return "writeBytes: appContext.getFilesDir() == null";
        }
        File patchedLib = new File(path, libName);
        if(!patchedLib.exists()) {
            return "writeBytes: not patchedLib.exists()";
        }
        // A read-only copy is reported here instead of failing when the file is opened for
        // writing.
        if(!patchedLib.canWrite()){
            return "writeBytes: readonly";
        }
        byte[] bytes = hexStringToByteArray(_hex);
        try {
            // Mode "rws" makes each write reach storage together with file metadata before write
            // returns.
            RandomAccessFile raf = new RandomAccessFile(patchedLib, "rws");
            try {
                // Seeking past the end is allowed, and writing there extends the file; the copy
                // then differs in size from the reference library and loadCustomLib refuses to
                // load it.
                raf.seek(_addr);
                raf.write(bytes);
                raf.close();
            } catch (IOException e) {
                return "writeBytes: IOException: " + e.toString();
            }
            return "OK";
        } catch (FileNotFoundException e) {
            return "writeBytes: FileNotFoundException: " + e.toString();
        }
    }

    /**
     * Takes the process's initial Application from AppGlobals, builds a package context for its
     * own package with code included and returns that context's application context. Any
     * Throwable, for example a NullPointerException when no application is available yet, is
     * rethrown unchanged through sneakyThrow instead of being wrapped.
     */
    public Context getAppContext() {
        try {
            Application currentApplication = AppGlobals.getInitialApplication();
            Context packageContext = currentApplication.createPackageContext(currentApplication.getPackageName(), Context.CONTEXT_INCLUDE_CODE);
            return packageContext.getApplicationContext();
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Loads the patched copy with System.load and returns true, or returns false when the files
     * directory or the copy is missing, when its size differs from libgcastartup.so in the native
     * library directory, or when loading throws.
     */
    public boolean loadCustomLib(Context appContext){
        File path = appContext.getFilesDir();
        if(path == null){
            return false;
        }

        File patchedLib = new File(path, libName);
        if(!patchedLib.exists()){
            return false;
        }

        String fileName = appContext.getApplicationInfo().nativeLibraryDir + File.separator + "libgcastartup.so";

        File libFile = new File(fileName);
        // A missing libgcastartup.so reports length 0, so the check fails unless the copy is empty
        // too; a copy extended by a write past its end also fails here.
        if(patchedLib.length()!=libFile.length()){
            return false;
        }

        try {
            // System.load needs an absolute path, which getAbsolutePath supplies.
            System.load(patchedLib.getAbsolutePath());
        } catch(Exception ex){
            Toast.makeText(appContext, ex.toString(), Toast.LENGTH_LONG).show();
            return false;
        } catch (UnsatisfiedLinkError ule) {
            Toast.makeText(appContext, ule.toString(), Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    /**
     * Replaces the patched copy with a fresh copy of the named file from the native library
     * directory and returns "OK" or a message. This undoes every earlier patch, so it belongs
     * before copyLib, not after.
     */
    public String moveLibToDir(String name){
        Context appContext = FixBSG.getAppContext();
        File filesDir = appContext.getFilesDir();
        if(filesDir==null){
            return "getFilesDir not found";
        }

        File patchedLib = new File(filesDir, libName);

        if (patchedLib.exists()) {
            // The old copy is deleted first so a failed copy does not leave patched bytes from an
            // earlier run behind; if deletion fails the method stops without copying.
            if (!patchedLib.delete()) {
                return "Error deleting patched lib";
            }
        }

        String fileName = appContext.getApplicationInfo().nativeLibraryDir + "/" + name;

        File tmpFile = new File(fileName);
        try {
            // streamToFile closes this stream on success; on an IOException during the copy
            // neither stream is closed here.
            InputStream is = new BufferedInputStream(new FileInputStream(tmpFile), FILE_WRITE_BUFFER_SIZE);
            if(streamToFile(is, patchedLib)){
                return "OK";
            }else{
                return "streamToFile error";
            }
        } catch (FileNotFoundException e) {
            return "moveLibToDir: FileNotFoundException " + fileName;
        }catch (IOException e) {
            return "moveLibToDir: IOException";
        }
    }

    /**
     * Chooses this lens's gamma switch the same way copyLib chooses key suffixes, and writes the
     * gamma curve when the switch is on or an LDR or lib user gamma curve is enabled; otherwise
     * the original bytes at _StartGamma stay.
     */
    public void setGammaCurve() {
        int enabled = 1;
        switch (FixBSG.MenuValue("pref_aux_key")) {
            case 1://VTele
                enabled = FixBSG.MenuValue("lib_gamma_tele_key");
                break;
            case 2://Wide
                enabled = FixBSG.MenuValue("lib_gamma_wide_key");
                break;
            case 3://4th Wide
                enabled = FixBSG.MenuValue("lib_gamma_4th_key");
                break;
            case 4://5th Wide
                enabled = FixBSG.MenuValue("lib_gamma_5th_key");
                break;
            default://Default
                if (FixBSG.MenuValue("pref_pixel_binning") != 0) {
                    enabled = FixBSG.MenuValue("lib_gamma_key");
                } else {
                    enabled = FixBSG.MenuValue("lib_gamma_48_key");
                }
                break;
        }
        // The lib_user_gamma_key alone is enough to enter, but getGammaCurve still uses the
        // sliders when the lens switch is nonzero.
        if (enabled != 0 || (FixBSG.MenuValue("ldr_key")!=0 && GetMenuValues.getIntValue("ldr_user_gamma_key") != 0) || GetMenuValues.getIntValue("lib_user_gamma_key") != 0) {
            double[] curve = getGammaCurve();
            long _newAddress = this._StartGamma;
            StringBuilder output = new StringBuilder();
            // Point i goes to _StartGamma + 8 * i, so the 32 doubles fill offsets +0 through +255;
            // each write's status is discarded.
            for (int i = 0; i < 32; ++i) {
                double curvePoint = curve[i];
                output.append(Double.toString(curvePoint));
                output.append("\n");
                writeBytes(_newAddress, doubleToHex(curvePoint), 16);
                _newAddress += 8;
            }
            // The logged values are the unconverted doubles, one per line, in the same order as
            // the slots written.
            writeToFile("GammaCurve.log", output.toString());
        }
    }

    /**
     * Tone-curve counterpart of setGammaCurve: the same switch selection with the lib_curve keys,
     * writing 16 doubles from _StartTone.
     */
    public void setToneCurve() {
        int enabled = 1;
        switch (FixBSG.MenuValue("pref_aux_key")) {
            case 1://VTele
                enabled = FixBSG.MenuValue("lib_curve_tele_key");
                break;
            case 2://Wide
                enabled = FixBSG.MenuValue("lib_curve_wide_key");
                break;
            case 3://4th Wide
                enabled = FixBSG.MenuValue("lib_curve_4th_key");
                break;
            case 4://5th Wide
                enabled = FixBSG.MenuValue("lib_curve_5th_key");
                break;
            default://Default
                if (FixBSG.MenuValue("pref_pixel_binning") != 0) {
                    enabled = FixBSG.MenuValue("lib_curve_key");
                } else {
                    enabled = FixBSG.MenuValue("lib_curve_48_key");
                }
                break;
        }
        // The lib_user_curve_key alone is enough to enter, but getToneCurve still uses the sliders
        // when the lens switch is nonzero.
        if (enabled != 0 || (FixBSG.MenuValue("ldr_key")!=0 && GetMenuValues.getIntValue("ldr_user_curve_key") != 0) || GetMenuValues.getIntValue("lib_user_curve_key") != 0) {
            double[] curve = getToneCurve();
            long _newAddress = this._StartTone;
            StringBuilder output = new StringBuilder();
            for (int i = 0; i < 16; ++i) {
                double curvePoint = curve[i];
                output.append(Double.toString(curvePoint));
                output.append("\n");
                // Point i goes to _StartTone + 8 * i, covering offsets +0 through +127.
                writeBytes(_newAddress, doubleToHex(curvePoint), 16);
                _newAddress += 8;
            }
            writeToFile("ToneCurve.log", output.toString());
        }
    }

    /**
     * Reads a hex string preference and writes it at offset. Strings shorter than 2 characters,
     * including empty ones, are skipped, and writeBytes refuses an odd length, so the original
     * bytes stay.
     */
    public void setValueHex(long offset, String configValue) {
        // The preference holds the bytes in file order, two hex digits per byte, with no byte
        // swapping: "1F00" writes 0x1F and then 0x00 at offset.
        String config = GetMenuValues.getString(configValue);
        int len = config.length();

        if (len >= 2) {
            // The string's own length is passed, so the length check in writeBytes fails here
            // only for an odd length.
            writeBytes(offset, config, len);
        }
    }

    /**
     * Writes data to the named file under GCam/Configs7 on external storage, replacing any
     * previous contents; any IOException is swallowed, so logging never affects patching.
     */
    public void writeToFile(String filename, String data) {
        File file = new File(Environment.getExternalStorageDirectory(), "/GCam/Configs7/" + filename);
        try {
            // createNewFile does not create missing parent directories; without GCam/Configs7 it
            // throws and the log is skipped.
            file.createNewFile();
            FileOutputStream fileOutSt = new FileOutputStream(file);
            OutputStreamWriter outStWr = new OutputStreamWriter(fileOutSt);
            // Closing the writer closes the file stream beneath it, so the later flush and close
            // of fileOutSt act on a closed stream.
            outStWr.append(data);
            outStWr.close();
            fileOutSt.flush();
            fileOutSt.close();
        } catch (IOException ignore) {
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site and the cast is erased, so a checked
        // exception passes through without being declared; the method never returns, and its
        // RuntimeException return type only lets callers write throw sneakyThrow(t).
        throw (T) thrown;
    }

}
