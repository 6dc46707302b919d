/*
 * Checks MainActivity's whole flow through its screens: card insertion and removal, the map status
 * that decides the title, the instruction and which step buttons are enabled, copying device info
 * to the card, merging the card's key into the head unit's, the confirmation before updating the
 * same map, the activation screen, APK upgrades, asking the navigation service to exit, and the
 * EXIT intent. Several tests call freshCardAndApp mid-test to start a new case from clean folders
 * and a new MyUtility.
 */
package com.prileren.mapupdater;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainScreenTest extends AppTestBase {

    /**
     * The four step buttons that assertOnlyEnabled checks.
     */
    static final int[] STEPS = {R.id.button_Main_GetInfo, R.id.button_Main_UpdateMap, R.id.button_Main_License, R.id.button_Main_APK};

    /**
     * Each step button must be enabled exactly when it is among ids, so no ids means all four must
     * be off; the button's resource name is the failure message.
     */
    static void assertOnlyEnabled(MainActivity main, int... ids) {
        for (int step : STEPS) {
            boolean expected = false;
            for (int id : ids) {
                expected |= id == step;
            }
            assertEquals(main.getResources().getResourceEntryName(step), expected, enabled(main, step));
        }
    }

    @Test
    public void startShowsVersionReadsConfigOnInsertAndTurnsButtonsOffOnRemoval() throws Exception {
        write(SD, "Polnav6/package.lst", "M1,20260101,V2\nmap1+a\nmap2+b\n");
        MainActivity main = startMain();
        // The version label is the APP_VERSION string with "v" before it.
        assertEquals("v" + string(R.string.APP_VERSION), text(main, R.id.tv_Main_Version));
        assertEquals(string(R.string.sd_inserted), text(main, R.id.tv_Main_SdStatus));
        assertEquals(AVN.getPath(), MyUtility.getInstance().GetAvnPolnavFolder());

        // Emptying SD, config included, while keeping the folder is what the test uses as removal;
        // one second of looper time lets the timer see it.
        delete(SD);
        SD.mkdirs();
        tick(1000);
        assertEquals(string(R.string.sd_removed), text(main, R.id.tv_Main_SdStatus));
        assertEquals(string(R.string.ind_insert_sd), text(main, R.id.tv_Main_Info));
        assertOnlyEnabled(main);
    }

    @Test
    public void destroyedMainStopsLookingForCard() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        tick(1100);
        controller.destroy();
        // If the destroyed activity's timer still ran it could set the root again; the root
        // staying "" shows the timer stopped.
        MyUtility.getInstance().SetExtSdRoot("");
        tick(2000);
        assertEquals("", MyUtility.getInstance().GetExtSdRoot());
    }

    @Test
    public void mapStatusSetsTitleInstructionAndOneNextStep() throws Exception {
        // With no package.lst on the card only Get Info is offered.
        MainActivity main = startMain();   // no map package on the card
        assertEquals(string(R.string.ind_press_get_info), text(main, R.id.tv_Main_Info));
        assertOnlyEnabled(main, R.id.button_Main_GetInfo);

        freshCardAndApp();
        // Model M9 differs from the head unit's M1, so the title reports an incorrect map, the
        // status line shows the head unit's model and every step is off.
        write(SD, "Polnav6/package.lst", "M9,20260101,V2\nmap1+a\n");
        main = startMain();
        assertEquals(string(R.string.title_map_incorrect), text(main, R.id.tv_Main_Tiltle));
        assertEquals("Model: M1", text(main, R.id.tv_Main_SdStatus));
        assertEquals(string(R.string.ind_diff_model), text(main, R.id.tv_Main_Info));
        assertOnlyEnabled(main);

        for (String date : new String[] {"20250101", "20260101"}) {
            freshCardAndApp();
            write(SD, "Polnav6/package.lst", "M1," + date + ",V2\nmap1+a\nmap2+b\n");
            // a key that lacks map2 is refused like no key
            write(SD, "key/" + DEVICE + ".key", "map1+0123456789\n");
            main = startMain();
            // The first date equals the head unit's package.lst date from freshCardAndApp, giving
            // SameMapNoKey; the second differs, giving DiffMapNoKey; the screen is the same in
            // both cases.
            assertEquals(date.equals("20250101") ? MyState.SameMapNoKey : MyState.DiffMapNoKey,
                    MyUtility.getInstance().MapStatus());
            assertEquals(string(R.string.title_welcome_to_map_update), text(main, R.id.tv_Main_Tiltle));
            assertEquals(string(R.string.ind_press_get_info), text(main, R.id.tv_Main_Info));
            assertOnlyEnabled(main, R.id.button_Main_GetInfo);
        }
    }

    @Test
    public void getInfoCopiesDeviceInfoToCardOrSaysPinfoNotFound() throws Exception {
        // Head unit user files and a key file that Get Info is expected to copy.
        write(AVN, "User/Fud.dat", "fud");
        write(AVN, "User/f.d", "fd");
        write(AVN, "Map/" + DEVICE + ".key", "map1+0123456789\n");
        MainActivity main = startMain();
        main.findViewById(R.id.button_Main_GetInfo).performClick();

        File carinfo = new File(SD, "carinfo");
        // carinfo must then hold pinfo.txt, package.lst, the key and both user files.
        for (String name : new String[] {"pinfo.txt", "package.lst", DEVICE + ".key", "Fud.dat", "f.d"}) {
            assertTrue(name, new File(carinfo, name).isFile());
        }
        assertEquals(string(R.string.title_get_info_ok), text(main, R.id.tv_Main_Tiltle));
        assertFalse(enabled(main, R.id.button_Main_GetInfo));

        // Without pinfo.txt the same click reports it missing and leaves Get Info enabled so it
        // can be retried.
        new File(AVN, "pinfo.txt").delete();
        main.findViewById(R.id.button_Main_GetInfo).performClick();
        assertEquals(string(R.string.ind_pinfo_txt_not_found), text(main, R.id.tv_Main_Info));
        assertTrue(enabled(main, R.id.button_Main_GetInfo));
    }

    @Test
    public void licenceMergesCardKeyIntoHeadUnitKeyAndRemovesCardKey() throws Exception {
        write(SD, "Polnav6/package.lst", "M1,20260101,V2\nmap1+a\nmap2+b\n");
        // The head unit key has map1; the card key repeats map1 and adds map3, so the merge must
        // add only the map3 line.
        File avnKey = write(AVN, "Map/" + DEVICE + ".key", "map1+0123456789\n");
        write(SD, "key/" + DEVICE + ".key", "map1+0123456789\nmap3+9876543210\n");
        MainActivity main = startMain();

        main.findViewById(R.id.button_Main_License).performClick();

        assertEquals("map1+0123456789\nmap3+9876543210\n", read(avnKey));
        // The card's key folder is deleted after the merge, and all steps are then off.
        assertFalse(new File(SD, "key").exists());
        assertEquals(string(R.string.title_license_success), text(main, R.id.tv_Main_Tiltle));
        assertOnlyEnabled(main);
    }

    @Test
    public void licenceWithoutCardKeyChangesNothing() throws Exception {
        write(SD, "Polnav6/package.lst", "M1,20260101,V2\nmap1+a\n");
        MainActivity main = startMain();
        main.findViewById(R.id.button_Main_License).performClick();
        // With no card key no head unit key is created and the title stays at the welcome text.
        assertFalse(new File(AVN, "Map/" + DEVICE + ".key").exists());
        assertEquals(string(R.string.title_welcome_to_map_update), text(main, R.id.tv_Main_Tiltle));
    }

    @Test
    public void sameMapAsksBeforeUpdating() throws Exception {
        // The card's package date equals the head unit's, so UpdateMap asks first.
        write(SD, "Polnav6/package.lst", "M1,20250101,V2\nmap1+a\n");
        MainActivity main = startMain();

        main.findViewById(R.id.button_Main_UpdateMap).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // tick(0) runs the work the dialog button posted before the started intent is checked.
        tick(0);
        assertNull(shadowOf(main).getNextStartedActivity());

        main.findViewById(R.id.button_Main_UpdateMap).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        tick(0);
        assertEquals(UpdatingActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void activationShowsIdsAndRefusesWrongAndUnknownCodes() throws Exception {
        // ACTIVATION_MODE = 1 sends UpdateMap to ActivationActivity instead of updating.
        config("ACTIVATION_MODE = 1\r\n");
        write(SD, "Polnav6/package.lst", "M1,20260101,v2\nmap1+a\n");
        MainActivity main = startMain();
        main.findViewById(R.id.button_Main_UpdateMap).performClick();
        ActivationActivity activation = next(main, ActivationActivity.class);

        assertEquals(DEVICE, text(activation, R.id.editText_activation_deviceId));
        // The version field joins the model and the card's version, upper-cased: "v2" shows as
        // "M1V2".
        assertEquals("M1V2", text(activation, R.id.editText_activation_mapVersion));

        EditText code = activation.findViewById(R.id.editText_activation_key);
        for (String typed : new String[] {"1234", "12345674"}) {   // bad format; checksum right
            code.setText(typed);
            activation.findViewById(R.id.button_activation_start).performClick();
            assertEquals(string(R.string.ind_incorrect_activationCode), text(activation, R.id.tv_Activation_Tiltle));
            assertNull(shadowOf(activation).getNextStartedActivity());
        }
        // Neither refused code leaves an .act file in the head unit's Map folder.
        assertFalse(new File(AVN, "Map/" + DEVICE + ".act").exists());
    }

    @Test
    public void softwareUpgradeOffersDifferingApksAndHandsThemToInstaller() throws Exception {
        write(SD, "Polnav6/package.lst", "M1,20260101,V2\nmap1+a\n");
        // Navigation 6.1 differs from pinfo's 6.0, which is enough to enable the APK button.
        write(SD, "Polnav6/APK/Polnav6_6.1.apk", "navi");
        File updater = write(SD, "Polnav6/APK/mapupdater_1.1.apk", "updater");
        MainActivity main = startMain();
        assertTrue(enabled(main, R.id.button_Main_APK));

        main.findViewById(R.id.button_Main_APK).performClick();
        ApkActivity apk = next(main, ApkActivity.class);
        assertTrue(enabled(apk, R.id.button_APK_navi));
        assertTrue(enabled(apk, R.id.button_APK_mapupdater));

        apk.findViewById(R.id.button_APK_navi).performClick();
        Intent install = shadowOf(apk).getNextStartedActivity();
        // The installer is asked through ACTION_VIEW with the APK MIME type and the file's path.
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(install.getData().getPath().endsWith("Polnav6_6.1.apk"));

        // The file is deleted after the screen offered it, so the click shows an error and starts
        // nothing.
        updater.delete();
        apk.findViewById(R.id.button_APK_mapupdater).performClick();
        assertTrue(text(apk, R.id.tv_APK_1).startsWith("Error (APK File not found)"));
        assertNull(shadowOf(apk).getNextStartedActivity());
    }

    @Test
    public void sameVersionsLeaveSoftwareUpgradeOff() throws Exception {
        write(SD, "Polnav6/package.lst", "M1,20260101,V2\nmap1+a\n");
        // Versions equal to pinfo's 6.0 and to the app's own APP_VERSION give nothing to upgrade.
        write(SD, "Polnav6/APK/Polnav6_6.0.apk", "navi");
        write(SD, "Polnav6/APK/mapupdater_" + string(R.string.APP_VERSION) + ".apk", "updater");
        assertFalse(enabled(startMain(), R.id.button_Main_APK));
    }

    @Test
    public void screenChangeAsksBoundNavigationToExitUnlessConfigSaysNo() throws Exception {
        write(SD, "Polnav6/package.lst", "M1,20260101,V2\nmap1+a\n");
        startMain().findViewById(R.id.button_Main_UpdateMap).performClick();
        // Leaving the main screen for another one asks the navigation service to exit once.
        assertEquals(1, navi.exitNaviCalls);

        freshCardAndApp();
        // AIDL_EXITNAVI = 0 turns that request off.
        config("AIDL_EXITNAVI = 0\r\n");
        write(SD, "Polnav6/package.lst", "M1,20260101,V2\nmap1+a\n");
        startMain().findViewById(R.id.button_Main_UpdateMap).performClick();
        assertEquals(0, navi.exitNaviCalls);
    }

    @Test
    public void closeStartsMainWithExitWhichFinishesWithoutTimer() throws Exception {
        write(SD, "Polnav6/package.lst", "M1,20260101,V2\nmap1+a\n");
        write(SD, "Polnav6/APK/Polnav6_6.1.apk", "navi");
        MainActivity main = startMain();
        main.findViewById(R.id.button_Main_APK).performClick();
        ApkActivity apk = next(main, ApkActivity.class);
        apk.findViewById(R.id.button_APK_Close).performClick();

        // Close starts MainActivity with EXIT set and finishes itself.
        Intent exit = shadowOf(apk).getNextStartedActivity();
        assertTrue(exit.getBooleanExtra("EXIT", false));
        assertTrue(apk.isFinishing());
        MainActivity exiting = Robolectric.buildActivity(MainActivity.class, exit).setup().get();
        // The exiting MainActivity finishes within 3 s of looper time and never fills the card
        // status, which shows its timer never ran.
        tick(3000);
        assertTrue(exiting.isFinishing());
        assertEquals("", text(exiting, R.id.tv_Main_SdStatus));
    }
}
