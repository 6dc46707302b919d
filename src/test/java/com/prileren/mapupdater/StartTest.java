/*
 * Checks the main screen at launch when the card holds only Polnav6/package.lst (model M1, map V2,
 * two map lines) and no key. The status reads as inserted, and of the four buttons checked only
 * GetInfo is enabled.
 */
package com.prileren.mapupdater;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class StartTest extends AppTestBase {

    @Test
    public void launchFindsCardWithMapAndNoKeyAndOffersGetInfoOnly() throws Exception {
        write(SD, "Polnav6/package.lst", "M1,20260101,V2\nmap1+a\nmap2+b\n");

        MainActivity main = startMain();

        assertEquals(string(R.string.sd_inserted), text(main, R.id.tv_Main_SdStatus));
        assertTrue(enabled(main, R.id.button_Main_GetInfo));
        assertFalse(enabled(main, R.id.button_Main_UpdateMap));
        assertFalse(enabled(main, R.id.button_Main_License));
        assertFalse(enabled(main, R.id.button_Main_APK));
    }
}
