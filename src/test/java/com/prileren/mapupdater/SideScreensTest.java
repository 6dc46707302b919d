/*
 * Drives the app's secondary screens under Robolectric: the test screen that replays a stored case
 * onto card and head unit, the list layout, the NMEA tools, the completion screen and the JSON
 * parcel helper. The storage tests write files under SD and AVN before launching, click buttons
 * with performClick, then check files, view state or the intent that shadowOf recorded. Each test
 * builds its own activities.
 */
package com.prileren.mapupdater;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Parcel;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.util.List;

import tw.com.valnevel.util.JSONParcelable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SideScreensTest extends AppTestBase {

    @Test
    public void testScreenRebuildsCardAndHeadUnitFromCase() throws Exception {
        config("BTN_DOWNLOAD_VISIBLE = 1\r\n");
        write(SD, "mapupdater/test.txt", "");
        String cases = "mapupdater/Polnav6_Test_Case/DiffMapNoKey/";
        write(SD, cases + "AVN/Polnav6/package.lst", "M2,20250101,V1\nmap1+a\n");
        write(SD, cases + "SD/Polnav6/package.lst", "M2,20260101,V2\nmap1+a\nmap2+b\n");
        write(SD, cases + "SD/key/" + DEVICE + ".key", "map1+0123456789\n");
        File avnKey = write(AVN, "Map/" + DEVICE + ".key", "map1+0123456789\n");
        MainActivity main = startMain();
        main.findViewById(R.id.button_Main_Test).performClick();
        TestActivity test = next(main, TestActivity.class);

        // Replaying the case removes the key written to AVN/Map before launch. It puts the case's
        // AVN list at the AVN root, not under Polnav6, and copies the case's SD key into the
        // card's key folder. The app state then reads DiffMapNoKey.
        test.findViewById(R.id.button_Test_DiffMapNoKey).performClick();
        assertFalse(avnKey.exists());
        assertEquals("M2,20250101,V1\nmap1+a\n", read(new File(AVN, "package.lst")));
        assertEquals("map1+0123456789\n", read(new File(SD, "key/" + DEVICE + ".key")));
        assertEquals(MyState.DiffMapNoKey, MyUtility.getInstance().MapStatus());

        // getNextStartedActivity removes the intent it returns, so each check sees only the
        // activity started by the click just before it; the started screens themselves are not
        // run.
        test.findViewById(R.id.button_Test_WriteExt).performClick();
        assertEquals("wrote ext = true", text(test, R.id.tv_Test_Title));
        test.findViewById(R.id.button_Test_MyTest).performClick();
        assertEquals(LayoutActivity.class.getName(), shadowOf(test).getNextStartedActivity().getComponent().getClassName());
        test.findViewById(R.id.button_Test_HTTP).performClick();
        assertEquals(HttpActivity.class.getName(), shadowOf(test).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void listLayoutColoursRowsByType() {
        LayoutActivity layout = Robolectric.buildActivity(LayoutActivity.class).setup().get();
        ListView list = layout.findViewById(R.id.listView);
        assertEquals(12, list.getAdapter().getCount());

        // Each row gives title text colour, title background colour and time visibility. Row 0 is
        // white on blue with time hidden, and row 2 has yellow text.
        int[][] expected = {{Color.WHITE, Color.BLUE, View.GONE}, {Color.WHITE, Color.BLACK, View.VISIBLE},
                {Color.YELLOW, Color.BLACK, View.VISIBLE}};
        for (int row = 0; row < 3; row++) {
            // Passing null gives the adapter no view to reuse, so each row is built fresh and no
            // colours carry over from an earlier row.
            View item = list.getAdapter().getView(row, null, list);
            TextView title = item.findViewById(R.id.title);
            TextView time = item.findViewById(R.id.time);
            assertEquals(expected[row][0], title.getCurrentTextColor());
            // The cast fails the test with ClassCastException if the background is not a plain
            // colour.
            assertEquals(expected[row][1], ((ColorDrawable) title.getBackground()).getColor());
            assertEquals(expected[row][2], time.getVisibility());
        }
    }

    @Test
    public void nmeaToolsSwitchLogDeleteAndCopyCommandFolder() throws Exception {
        // The card holds Polnav6/nmea.txt and Testing.ini, and AVN has an empty Config folder and
        // one log under Command. No button is clicked before next.
        write(SD, "Polnav6/nmea.txt", "");
        write(SD, "Polnav6/Testing.ini", "log=1");
        new File(AVN, "Config").mkdirs();
        write(AVN, "Command/nmea1.log", "$GPGGA");
        MainActivity main = startMain();
        NmeaActivity nmea = next(main, NmeaActivity.class);
        assertTrue(enabled(nmea, R.id.btn_nmea_enable));
        assertFalse(enabled(nmea, R.id.btn_nmea_disable));

        // Enable copies Testing.ini into AVN/Config and swaps which button is enabled; disable
        // removes that copy.
        nmea.findViewById(R.id.btn_nmea_enable).performClick();
        assertTrue(new File(AVN, "Config/Testing.ini").exists());
        assertFalse(enabled(nmea, R.id.btn_nmea_enable));
        assertTrue(enabled(nmea, R.id.btn_nmea_disable));
        nmea.findViewById(R.id.btn_nmea_disable).performClick();
        assertFalse(new File(AVN, "Config/Testing.ini").exists());

        nmea.findViewById(R.id.btn_copy_command).performClick();
        assertEquals("$GPGGA", read(new File(SD, "Comamnd/nmea1.log")));
        // The first delete click leaves the log in place; only the second empties the Command
        // folder.
        nmea.findViewById(R.id.btn_delete_command).performClick();
        assertTrue(new File(AVN, "Command/nmea1.log").exists());
        nmea.findViewById(R.id.btn_delete_command).performClick();
        assertEquals(0, new File(AVN, "Command").list().length);

        // With Testing.ini gone from the card, clicking disable leaves both buttons disabled.
        new File(SD, "Polnav6/Testing.ini").delete();
        nmea.findViewById(R.id.btn_nmea_disable).performClick();
        assertFalse(enabled(nmea, R.id.btn_nmea_enable));
        assertFalse(enabled(nmea, R.id.btn_nmea_disable));

        nmea.findViewById(R.id.btn_nmea_close).performClick();
        assertTrue(shadowOf(nmea).getNextStartedActivity().getBooleanExtra("EXIT", false));
    }

    @Test
    public void completedScreenShowsTextAndCloseExits() {
        CompletedActivity completed = Robolectric.buildActivity(CompletedActivity.class).setup().get();
        assertEquals(string(R.string.title_map_update_success), text(completed, R.id.tv_title_completed));
        assertEquals(string(R.string.ind_remove_sd), text(completed, R.id.textViewComp1));

        completed.findViewById(R.id.button_Updating_Close).performClick();
        assertTrue(shadowOf(completed).getNextStartedActivity().getBooleanExtra("EXIT", false));
        assertTrue(completed.isFinishing());
    }

    @Test
    public void jsonParcelCarriesObjectAndArrayBecomesList() throws Exception {
        JSONObject map = new JSONObject().put("model", "M1").put("size", 42);
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(new JSONParcelable(map), 0);
        // The position is rewound to 0 because writeParcelable leaves it after the data.
        // readParcelable needs a class loader that can find JSONParcelable.
        parcel.setDataPosition(0);
        JSONParcelable back = parcel.readParcelable(JSONParcelable.class.getClassLoader());
        assertEquals("M1", back.getJSONObject().getString("model"));
        assertEquals(42, back.getJSONObject().getInt("size"));

        List<JSONParcelable> list = JSONParcelable.toJSONParcelableList(new JSONArray("[{\"a\":1},{\"a\":2}]"));
        assertEquals(2, list.get(1).getJSONObject().getInt("a"));
        // A null array and an array holding a non-object (the number 1) both give null rather than
        // a list.
        assertNull(JSONParcelable.toJSONParcelableList(null));
        assertNull(JSONParcelable.toJSONParcelableList(new JSONArray("[1]")));
    }
}
