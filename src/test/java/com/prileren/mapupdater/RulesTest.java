/*
 * Checks the rules underneath the main screen's jobs directly on MyUtility and MyFile, without
 * going through activities: how the UTF-16 config is parsed and which flag values count, the
 * activation checksum, font sizes per screen, how APK versions are read from file names, line
 * merging for key and activation files, and emptying the log folder. Each test starts from the
 * fresh folders and singleton that AppTestBase sets up.
 */
package com.prileren.mapupdater;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules that the main screen's jobs rest on. */
public class RulesTest extends AppTestBase {

    @Test
    public void configReaderTakesTrimmedUtf16ValuesAndOnlyExactFlags() throws Exception {
        // The config mixes padded keys and values, a value containing '=', and flag values "00"
        // and "yes".
        config("  SERVER =  127.0.0.1:8080 \r\nNAVI_APK_NAME = Navi=2\r\nADJUST_FONT = 00\r\n"
                + "DEBUG_MODE = 1\r\nBTN_DOWNLOAD_VISIBLE = yes\r\nBTN_SOFTWARE_VISIBLE = 0\r\n");
        MyUtility utility = MyUtility.getInstance();
        utility.SetExtSdRoot(SD.getPath());

        assertEquals(AVN.getPath(), utility.GetAvnPolnavFolder());
        assertEquals("127.0.0.1:8080", utility.GetKeyServer());
        assertTrue(utility.GetAdjustFont());
        assertTrue(utility.GetDebugMode());
        // "yes" is not accepted for BTN_DOWNLOAD_VISIBLE, so download mode stays off; "0" turns
        // software upgrade off.
        assertFalse(utility.OnlineDownloadMode());
        assertFalse(utility.CanUpgradeSoftware());
        // The config has no line for key installing, and it is still allowed.
        assertTrue(utility.CanInstallKey());
        // a line with two '=' is skipped, so the default name stays
        write(SD, "Polnav6/APK/Polnav6_6.1.apk", "");
        utility.FindApkFileAndVersion();
        // The default navigation prefix still finds Polnav6_6.1.apk.
        assertEquals("6.1", utility.NaviApkNewVersion());
        // A missing config file gives "" and does not throw.
        assertEquals("", utility.GetAttribute(new File(SD, "none.cfg").getPath(), "SERVER", "UTF-16"));
    }

    @Test
    public void checksumIsLastDigitOfCharacterSum() {
        MyUtility utility = MyUtility.getInstance();
        // The character codes of "1" to "7" are 49 to 55, summing to 364, whose last digit 4
        // matches the last character; "12345675" fails that match, a 7-character code fails the
        // required length 8, and null is refused.
        assertTrue(utility.ChecksumValid("12345674", 8));
        assertFalse(utility.ChecksumValid("12345675", 8));
        assertFalse(utility.ChecksumValid("1234567", 8));
        assertFalse(utility.ChecksumValid(null, 8));
    }

    @Test
    public void fontSizesFollowListedScreensOnly() {
        MyUtility utility = MyUtility.getInstance();
        // The same 1280x720 size gives title 80 or 40 depending on the third argument, so that
        // argument takes part in choosing the sizes.
        utility.SetWidthPixels(1280, 720, 160);
        assertEquals(80, utility.TitleFontSize());
        utility.SetWidthPixels(1280, 720, 240);
        assertEquals(40, utility.TitleFontSize());
        assertEquals(24, utility.ButtonFontSize());
        utility.SetWidthPixels(800, 480, 240);
        assertEquals(32, utility.ButtonFontSize());
        utility.SetWidthPixels(1024, 600, 160);
        assertEquals(18, utility.VersionFontSize());
        utility.SetWidthPixels(1920, 1080, 160);
        assertEquals(16, utility.TextFontSize());
    }

    @Test
    public void apkVersionsComeFromFileNamesWithNaviPrefixInAnyCase() throws Exception {
        config("NAVI_APK_NAME = Navi\r\n");
        // With prefix "Navi", "NAVI_7.2.apk" matches regardless of case, ".APK" is accepted as an
        // extension, and Polnav6_6.1.apk no longer counts as the navigation APK.
        write(SD, "Polnav6/APK/NAVI_7.2.apk", "");
        write(SD, "Polnav6/APK/mapupdater_1.3.APK", "");
        write(SD, "Polnav6/APK/Polnav6_6.1.apk", "");
        MyUtility utility = MyUtility.getInstance();
        utility.SetExtSdRoot(SD.getPath());
        utility.FindApkFileAndVersion();

        assertEquals("7.2", utility.NaviApkNewVersion());
        assertTrue(utility.NaviApkFile().endsWith("NAVI_7.2.apk"));
        assertEquals("1.3", utility.MapUpdaterApkNewVersion());
        // The installed navigation version still comes from pinfo.txt's Version line.
        assertEquals("6.0", utility.NaviApkVersion());
    }

    @Test
    public void mergesAddOnlyMissingLines() throws Exception {
        MyFile file = new MyFile();
        File src = write(SD, "src.key", "a+1\nb+2\n");
        File dst = new File(SD, "dst.key");
        // The first merge creates dst with both lines; the second appends only c+3, keeping the
        // order.
        assertTrue(file.MergeFile(src.getPath(), dst.getPath()));
        write(SD, "src.key", "b+2\nc+3\n");
        assertTrue(file.MergeFile(src.getPath(), dst.getPath()));
        assertEquals("a+1\nb+2\nc+3\n", read(dst));
        // A missing source returns false.
        assertFalse(file.MergeFile(new File(SD, "none").getPath(), dst.getPath()));

        File act = new File(SD, "dev.act");
        // The third call repeats CODE1 and returns true without writing it again.
        assertTrue(file.MergeActivatioFile("CODE1", act.getPath()));
        assertTrue(file.MergeActivatioFile("CODE2", act.getPath()));
        assertTrue(file.MergeActivatioFile("CODE1", act.getPath()));
        assertEquals("CODE1\nCODE2\n", read(act));
    }

    @Test
    public void logFolderIsEmptiedPastTenFiles() throws Exception {
        // The log folder is not under SD, so clearing the card does not clear it; it is emptied
        // here by hand.
        File log = new File(MyUtility.getInstance().GetLogPath());
        delete(log);
        for (int i = 0; i < 10; i++) {
            write(log, "old" + i + ".txt", "x");
        }
        freshCardAndApp();
        // The cleanup runs when MyUtility is built, which is why the singleton is reset before
        // each getInstance; ten files are left alone.
        MyUtility.getInstance();
        assertEquals(10, log.listFiles().length);

        write(log, "old10.txt", "x");
        freshCardAndApp();
        MyUtility.getInstance();
        // An eleventh file makes the next build empty the folder, old and new files alike.
        assertFalse(new File(log, "old0.txt").exists());
        assertFalse(new File(log, "old10.txt").exists());
    }
}
