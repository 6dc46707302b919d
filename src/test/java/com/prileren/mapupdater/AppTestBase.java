/*
 * Each test gets a fresh card folder and a fresh head unit folder beside it before it runs, with
 * MyUtility's singleton cleared by reflection and PolnavELService registered with the application.
 * The card's config always names the head unit folder, which holds a UTF-16 pinfo.txt and a UTF-8
 * package.lst. The helpers write files in a chosen charset, delete trees, start MainActivity and
 * build whichever activity it started, and move Robolectric's main looper so the app's timers
 * fire. await mixes real sleeps with looper time, so worker threads and the UI work they post both
 * advance.
 */
package com.prileren.mapupdater;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.prileren.polnav6.PolnavELService;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A card folder (SECONDARY_STORAGE, set by the build) and a head unit Polnav folder named by the
 * card's config, both new for each test; MyUtility's singleton reset; the navigation service
 * stand-in registered.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * new File(null) throws, so an unset SECONDARY_STORAGE fails class loading; AVN sits in the
     * card folder's parent and not inside it, so deleting SD never touches it.
     */
    static final File SD = new File(System.getenv("SECONDARY_STORAGE")).getAbsoluteFile();
    static final File AVN = new File(SD.getParentFile(), "avn/Polnav6");
    static final String DEVICE = "DEV123";

    /**
     * Kept so that tests can read its exitNaviCalls counter.
     */
    PolnavELService navi;

    @Before
    public void freshCardAndApp() throws Exception {
        // Clearing the static field makes the next getInstance build a new instance, so no config
        // or state from an earlier call carries over; tests call freshCardAndApp mid-test for the
        // same reason.
        Field instance = MyUtility.class.getDeclaredField("uniqueInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        // SD is not recreated here; the config write below recreates it through mkdirs.
        delete(SD);
        delete(AVN);
        AVN.mkdirs();
        config("");
        // DEVICE ends up in the key and .act file names that the tests check, and Version 6.0 is
        // the navigation version that APK file names are compared against.
        write(AVN, "pinfo.txt", "DeviceID = " + DEVICE + "\r\nVersion = 6.0\r\n", StandardCharsets.UTF_16);
        write(AVN, "package.lst", "M1,20250101,V1\nmap1+a\nmap2+b\n");
        navi = PolnavELService.register(RuntimeEnvironment.getApplication());
    }

    /** mapupdater/mapupdater.cfg in UTF-16: NAVI_PATH, then the given "key = value" lines. */
    static void config(String lines) throws IOException {
        // The absolute AVN path is written in, so the app finds the head unit folder wherever SD
        // is.
        write(SD, "mapupdater/mapupdater.cfg", "NAVI_PATH = " + AVN + "\r\n" + lines, StandardCharsets.UTF_16);
    }

    static File write(File dir, String name, String text) throws IOException {
        return write(dir, name, text, StandardCharsets.UTF_8);
    }

    static File write(File dir, String name, String text, Charset charset) throws IOException {
        File file = new File(dir, name);
        // mkdirs lets names such as "key/DEV123.key" create their subfolders.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(charset));
        return file;
    }

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    static void delete(File file) {
        // listFiles returns null for a plain file or a missing path, so the recursion stops there
        // and a missing path is harmless; the result of delete is ignored.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    /** MainActivity as the launcher starts it, after its first timer tick. */
    static MainActivity startMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // 1100 ms of looper time covers the first timer tick, and the card checks run on that
        // tick.
        tick(1100);
        return main;
    }

    /** Builds the activity that the given one started last. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        // getNextStartedActivity removes the intent it returns, so a second call sees the next one
        // or null.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue("expected " + type.getSimpleName() + ", got " + intent,
                intent != null && type.getName().equals(intent.getComponent().getClassName()));
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static void tick(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the app's clock until the condition holds, letting its worker threads run. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 300 rounds of 50 ms real sleep plus 200 ms of looper time, which is about 15 s
        // of wall time and 60 s of app time before the assertion fails.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            tick(200);
        }
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static boolean enabled(Activity activity, int id) {
        return activity.findViewById(id).isEnabled();
    }

    static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
