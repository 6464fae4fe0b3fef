/*
 * Manual harness that loads a properties file named by the menu system property into the
 * preferences. It then runs initLibs and load, and prints whether the library loaded, the latest
 * toast and any curve logs.
 */
package unnamed;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.util.Properties;

/**
 * Does the camera app's part and no more, under Robolectric, which stands for Android.
 * It puts every key=value of the menu file into the default SharedPreferences as strings (the app's
 * settings menu), points nativeLibraryDir at the stand-in libraries built from stubs/, makes the
 * config folder for the curve logs, then loads the library the way the app does.
 *
 * mvn -q test -Dtest=HostExample -Dmenu=src/test/resources/sample-menu.properties
 */
public class HostExample extends CameraAppHost {

    @Test
    public void run() throws IOException {
        Properties menu = new Properties();
        // Without -Dmenu the path is null and FileReader throws NullPointerException.
        try (Reader in = new FileReader(System.getProperty("menu"))) {
            menu.load(in);
        }
        for (String key : menu.stringPropertyNames()) {
            // Each property is stored as a string, which is the form GetMenuValues parses.
            menu(key, menu.getProperty(key));
        }

        NativeLibLoader loader = new NativeLibLoader("gcastartup");
        NativeLibLoader.initLibs();
        loader.load();

        System.out.println("isLoaded: " + loader.isLoaded());
        // A refused copy shows up here as "loadCustomLib ERROR", as NativeLibLoaderTest asserts.
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        for (String log : new String[] {"ToneCurve.log", "GammaCurve.log"}) {
            File file = new File(configs, log);
            // The logs are written only when the curve switches are on, so absent files are
            // skipped.
            if (file.exists()) {
                System.out.println(log + ":\n" + new String(Files.readAllBytes(file.toPath())));
            }
        }
    }
}
