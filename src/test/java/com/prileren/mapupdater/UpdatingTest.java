/*
 * Runs the map-copy screen directly and checks the head unit and card afterwards. update() points
 * MyUtility at the SD folder, builds UpdatingActivity and polls until its close button is shown,
 * which the tests take as the end of the copy. One test fills the card with a list, a junction
 * view, a key and car info, then checks the copies and the clean-up. The other test leaves out the
 * list and expects the failure title.
 */
package com.prileren.mapupdater;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The map copy, started behind the licence check as MainActivity would start it. */
public class UpdatingTest extends AppTestBase {

    static UpdatingActivity update() throws Exception {
        // This is set before the activity is built, so the screen reads the card folder from its
        // first step.
        MyUtility.getInstance().SetExtSdRoot(SD.getPath());
        UpdatingActivity updating = Robolectric.buildActivity(UpdatingActivity.class).setup().get();
        await(() -> updating.findViewById(R.id.button_UPDATE_Close).isShown());
        return updating;
    }

    @Test
    public void copiesMapToHeadUnitAndCleansCard() throws Exception {
        write(SD, "Polnav6/package.lst", "M1,20260101,V2\nmap1+a\n");
        write(SD, "Polnav6/add_map.txt", "");
        write(SD, "Polnav6/Map/JunctionView/J1@2.bmp", "new");
        write(SD, "key/" + DEVICE + ".key", "map1+0123456789\n");
        write(SD, "carinfo/pinfo.txt", "info");
        File oldView = write(AVN, "Map/JunctionView/J1@1.bmp", "old");
        // J1@2 on the card replaces J1@1 on AVN, while J2@1, which has no new file, stays.
        File otherView = write(AVN, "Map/JunctionView/J2@1.bmp", "other");

        UpdatingActivity updating = update();

        assertEquals(string(R.string.title_map_update_success), text(updating, R.id.tv_UPDATE_Title));
        assertFalse(oldView.exists());
        assertTrue(otherView.exists());
        assertEquals("new", read(new File(AVN, "Map/JunctionView/J1@2.bmp")));
        // The card's list lands in AVN as package.add, while package.lst is expected to hold the
        // V1 list.
        assertEquals("M1,20260101,V2\nmap1+a\n", read(new File(AVN, "package.add")));
        assertEquals("M1,20250101,V1\nmap1+a\nmap2+b\n", read(new File(AVN, "package.lst")));
        assertEquals("map1+0123456789\n", read(new File(AVN, "Map/" + DEVICE + ".key")));
        assertFalse(new File(SD, "key").exists());
        assertFalse(new File(SD, "carinfo").exists());
        // The remove-card hint appears only after another second of app time.
        tick(1000);
        assertEquals(string(R.string.ind_remove_sd), text(updating, R.id.tv_UPDATE_CopyingFile));

        updating.findViewById(R.id.button_UPDATE_Close).performClick();
        Intent exit = shadowOf(updating).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), exit.getComponent().getClassName());
        assertTrue(exit.getBooleanExtra("EXIT", false));
        assertTrue(updating.isFinishing());
    }

    @Test
    public void noMapOnCardShowsFailure() throws Exception {
        // Only a key is on the card, with no Polnav6/package.lst.
        write(SD, "key/" + DEVICE + ".key", "map1+0123456789\n");
        assertEquals(string(R.string.title_map_update_failed), text(update(), R.id.tv_UPDATE_Title));
    }
}
