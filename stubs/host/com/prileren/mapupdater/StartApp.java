package com.prileren.mapupdater;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.prileren.polnav6.PolnavELService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * STARTER: does the head unit's part in starting the app under Robolectric, and no more. It
 * registers the navigation service stand-in, launches MainActivity on an 800x480 screen, lets the
 * app's clock run so that its timer finds the card (SECONDARY_STORAGE), then prints the main screen
 * and saves it as target/main-screen.png. Run: mvn -B test -Dtest=StartApp -Dsdcard=/path/to/sd
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        System.out.println("SECONDARY_STORAGE=" + System.getenv("SECONDARY_STORAGE"));
        PolnavELService.register(RuntimeEnvironment.getApplication());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        System.out.println("Title:   " + text(activity, R.id.tv_Main_Tiltle));
        System.out.println("SD card: " + text(activity, R.id.tv_Main_SdStatus));
        System.out.println("Info:    " + text(activity, R.id.tv_Main_Info));
        System.out.println("Version: " + text(activity, R.id.tv_Main_Version));
        int[] buttons = {R.id.button_Main_GetInfo, R.id.button_Main_UpdateMap, R.id.button_Main_License,
                R.id.button_Main_APK, R.id.button_Main_Test, R.id.button_Updating_Close};
        for (int id : buttons) {
            Button b = activity.findViewById(id);
            System.out.println("[" + b.getText() + "] " + (b.isEnabled() ? "enabled" : "disabled")
                    + ", " + (b.getVisibility() == View.VISIBLE ? "visible" : "hidden"));
        }

        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/main-screen.png");
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
