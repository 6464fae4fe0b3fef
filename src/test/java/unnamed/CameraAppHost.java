/*
 * Base for the Robolectric tests. startApp runs before each test and points nativeLibraryDir at
 * the directory named by stub.lib.dir. Subclasses write menu values with menu, may swap the
 * library directory with libDir, and then run patch or a loader. They read results back from the
 * fixed copy path through hex and entry.
 */
package unnamed;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HexFormat;

/**
 * The camera app's side of a test run: the menu in the default SharedPreferences, the stand-in
 * libraries as nativeLibraryDir and the config folder for the curve logs.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class CameraAppHost {
    /**
     * System.getProperty returns null when the build does not set stub.lib.dir.
     */
    static final String STUBS = System.getProperty("stub.lib.dir");

    Application app;
    File configs;

    @Before
    public void startApp() {
        app = RuntimeEnvironment.getApplication();
        app.getApplicationInfo().nativeLibraryDir = STUBS;
        configs = new File(Environment.getExternalStorageDirectory(), "GCam/Configs7");
        // The result of mkdirs is ignored, so a folder that is already there is fine.
        configs.mkdirs();
    }

    // Stores key, value pairs as the settings menu does: as strings.
    void menu(String... keyValues) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(app).edit();
        // Arguments are taken in key, value pairs; an odd count throws
        // ArrayIndexOutOfBoundsException when it reaches the last key.
        for (int i = 0; i < keyValues.length; i += 2) {
            editor.putString(keyValues[i], keyValues[i + 1]);
        }
        // commit writes synchronously, so the values are visible before the next patch or load
        // reads them.
        editor.commit();
    }

    // A new nativeLibraryDir that holds the stand-in library under the given names only.
    File libDir(String... names) throws IOException {
        // Each call makes a fresh temporary directory, so names linked by an earlier call are
        // absent from it.
        File dir = Files.createTempDirectory(app.getCacheDir().toPath(), "libs").toFile();
        for (String name : names) {
            link(dir, name);
        }
        app.getApplicationInfo().nativeLibraryDir = dir.getPath();
        return dir;
    }

    static void link(File dir, String name) throws IOException {
        // Every name links to the same built libgcastartup.so, so each variant has that file's
        // bytes and size.
        Files.createSymbolicLink(new File(dir, name).toPath(), Paths.get(STUBS, "libgcastartup.so"));
    }

    File copy() {
        // Tests expect the patched copy at this path; this method only names it and creates
        // nothing.
        return new File(app.getFilesDir(), "libpatched_jni.so");
    }

    // The patched copy's bytes at offset, as uppercase hex.
    String hex(long offset, int count) throws IOException {
        byte[] bytes = new byte[count];
        try (RandomAccessFile file = new RandomAccessFile(copy(), "r")) {
            file.seek(offset);
            file.readFully(bytes);
        }
        return HexFormat.of().withUpperCase().formatHex(bytes);
    }

    // The little-endian double at offset in the patched copy.
    double entry(long offset) throws IOException {
        // Example: hex "000000000000F03F" parses to 0xF03F, reverses to 0x3FF0000000000000 and
        // gives 1.0.
        return Double.longBitsToDouble(Long.reverseBytes(Long.parseUnsignedLong(hex(offset, 8), 16)));
    }

    // Copies, patches and loads libgcastartup.so as the camera app's first initLibs does.
    void patch() {
        // The loader is constructed first because, as NativeLibLoaderTest shows, initLibs prepares
        // once per construction.
        new NativeLibLoader("gcastartup");
        NativeLibLoader.initLibs();
    }
}
