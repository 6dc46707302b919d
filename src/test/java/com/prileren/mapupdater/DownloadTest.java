/*
 * Drives the online download path against a KeyServer that serves the MAPS folder on a free local
 * port, with the card's config naming that port as SERVER. Some tests replace the server's /maps/
 * handler, either to record each request's Range header or to ignore Range. The cases cover
 * resuming a partial archive, a full restart when the server sends the whole file, a screen
 * destroyed before the download starts, a model with no archive, no network, and HttpActivity's
 * own download.
 */
package com.prileren.mapupdater;

import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.Button;

import com.sun.net.httpserver.HttpServer;

import keyserver.KeyServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Online map download and the HTTP test screen, against the stand-in key server. */
public class DownloadTest extends AppTestBase {
    /**
     * MAPS is the server's folder; DOWNLOADS is the fixed folder that these tests expect the app
     * to download into, and it is cleared before every test.
     */
    static final File MAPS = new File(SD.getParentFile(), "maps");
    static final File DOWNLOADS = new File("/sdcard/mapupdater_download");

    HttpServer server;

    @Before
    public void startKeyServer() throws Exception {
        delete(MAPS);
        delete(DOWNLOADS);
        MAPS.mkdirs();
        // Port 0 lets the system choose a free port, which is read back from getAddress() for the
        // config line.
        server = KeyServer.start(MAPS, 0);
        // BTN_DOWNLOAD_VISIBLE = 1 makes the main screen's download button shown; download()
        // asserts this.
        config("BTN_DOWNLOAD_VISIBLE = 1\r\nSERVER = 127.0.0.1:" + server.getAddress().getPort() + "\r\n");
    }

    @After
    public void stopKeyServer() {
        // A delay of 0 stops the server at once and frees its port before the next test.
        server.stop(0);
    }

    static File archive() throws Exception {
        File archive = new File(MAPS, "M1.rar");
        // The archive holds a package.lst naming model M1 with one map line, a Map directory entry
        // whose null content is never read, and a 16-byte Map\data.bin.
        RarWriter.write(archive, "package.lst", "M1,20260101,V2\nmap1+a\n", "Map/", null,
                "Map\\data.bin", "0123456789abcdef");
        return archive;
    }

    static DownloadActivity download() {
        MainActivity main = startMain();
        Button test = main.findViewById(R.id.button_Main_Test);
        assertTrue(test.isShown());
        // button_Main_Test is the button that opens DownloadActivity; next() then fails unless
        // that activity was started.
        test.performClick();
        return next(main, DownloadActivity.class);
    }

    /** Serves the archive at /maps/ and lists the Range header (null when none) of each request. */
    List<String> serveRecordingRanges(File archive) {
        // The server's handler thread adds to the list while the test thread reads it, hence a
        // copy-on-write list.
        List<String> ranges = new CopyOnWriteArrayList<>();
        // HttpServer refuses a second context on the same path, so KeyServer's own /maps/ handler
        // is removed first.
        server.removeContext("/maps/");
        server.createContext("/maps/", exchange -> {
            // getFirst gives null when a request has no Range header, so a full request is
            // recorded as null.
            ranges.add(exchange.getRequestHeaders().getFirst("Range"));
            KeyServer.serveFile(exchange, archive);
        });
        return ranges;
    }

    @Test
    public void downloadResumesExtractsAndUpdatesHeadUnit() throws Exception {
        File archive = archive();
        List<String> ranges = serveRecordingRanges(archive);
        // the download folder becomes the card root: its config names the head unit folder
        write(DOWNLOADS, "mapupdater/mapupdater.cfg", "NAVI_PATH = " + AVN + "\r\n", StandardCharsets.UTF_16);
        // Only the first 20 bytes are written, so a resumed download must ask for the rest
        // starting at byte 20.
        Files.write(new File(DOWNLOADS, "M1.rar").toPath(), Arrays.copyOf(Files.readAllBytes(archive.toPath()), 20));

        DownloadActivity download = download();
        // peek keeps the started intent in place for next() below, which then consumes it.
        await(() -> shadowOf(download).peekNextStartedActivity() != null);
        assertEquals(string(R.string.title_DOWNLOAD_COMPETE), text(download, R.id.tv_DOWNLOAD_Title));
        // The archive was requested from byte 20 and never from byte 0, so the partial file was
        // kept and completed.
        assertTrue(ranges.contains("bytes=20-"));
        assertFalse(ranges.contains("bytes=0-"));
        // The archive is gone after extraction.
        assertFalse(new File(DOWNLOADS, "M1.rar").exists());

        UpdatingActivity updating = next(download, UpdatingActivity.class);
        await(() -> updating.findViewById(R.id.button_UPDATE_Close).isShown());
        // Both the extracted file and the archive's package.lst, which replaces the head unit's
        // two-map list, show that the update ran.
        assertEquals("0123456789abcdef", read(new File(AVN, "Map/data.bin")));
        assertEquals("M1,20260101,V2\nmap1+a\n", read(new File(AVN, "package.lst")));
    }

    @Test
    public void serverIgnoringRangeGetsWholeFileWrittenFromStart() throws Exception {
        File archive = archive();
        server.removeContext("/maps/");
        // This handler always answers 200 with the whole body, whatever Range the request carries.
        server.createContext("/maps/", exchange -> {
            byte[] body = Files.readAllBytes(archive.toPath());
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        write(DOWNLOADS, "mapupdater/mapupdater.cfg", "NAVI_PATH = " + AVN + "\r\n", StandardCharsets.UTF_16);
        // A 30-byte partial file: if the full body were appended to it, the archive would be
        // corrupt, so a readable data.bin below shows the file was written from its start.
        Files.write(new File(DOWNLOADS, "M1.rar").toPath(), Arrays.copyOf(Files.readAllBytes(archive.toPath()), 30));

        DownloadActivity download = download();
        await(() -> shadowOf(download).peekNextStartedActivity() != null);
        // The assertion expects extraction into a Polnav6 folder under DOWNLOADS.
        assertEquals("0123456789abcdef", read(new File(DOWNLOADS, "Polnav6/Map/data.bin")));
    }

    @Test
    public void destroyedDownloadScreenStartsNoDownload() throws Exception {
        List<String> requests = serveRecordingRanges(archive());
        // The card root is set by hand because this test opens DownloadActivity without
        // MainActivity.
        MyUtility.getInstance().SetExtSdRoot(SD.getPath());
        ActivityController<DownloadActivity> controller = Robolectric.buildActivity(DownloadActivity.class).setup();
        // A non-empty m_downloadURL shows the screen has looked up what to fetch; destroying it
        // only then checks the path between lookup and download.
        await(() -> !controller.get().m_downloadURL.isEmpty());

        controller.destroy();
        // Three seconds of looper time and one real second give any pending start a chance to run;
        // an empty request list shows none did.
        tick(3000);
        Thread.sleep(1000);
        assertTrue(requests.isEmpty());
    }

    @Test
    public void noArchiveForModelShowsTimeout() throws Exception {
        // No archive() call here, so MAPS is empty and the server has nothing for model M1.
        DownloadActivity download = download();
        String timeout = string(R.string.title_DOWNLOAD) + " (TIMEOUT)";
        await(() -> text(download, R.id.tv_DOWNLOAD_Title).equals(timeout));
        assertNull(shadowOf(download).getNextStartedActivity());
    }

    @Test
    public void noNetworkShowsToastAndOpensNothing() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network NetworkUtil reports TYPE_NOT_CONNECTED, and the click only shows
        // a toast.
        shadowOf(cm).setActiveNetworkInfo(null);
        MainActivity main = startMain();
        main.findViewById(R.id.button_Main_Test).performClick();
        assertEquals("Not connected to Internet", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void httpScreenAsksServerSettingAndDownloadsAnswer() throws Exception {
        File archive = archive();
        MyUtility.getInstance().SetExtSdRoot(SD.getPath());
        // HttpActivity saves into /sdcard/Polnav6, so a file left by an earlier run is removed
        // first.
        File saved = new File("/sdcard/Polnav6/M1.rar");
        saved.delete();

        HttpActivity http = Robolectric.buildActivity(HttpActivity.class).setup().get();
        // The progress text reaches "length/length" when the whole archive has been read, and the
        // saved bytes must then equal the archive's bytes.
        await(() -> text(http, R.id.tv_HTTP_result).contains("Progress: " + archive.length() + "/" + archive.length()));
        assertArrayEquals(Files.readAllBytes(archive.toPath()), Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void httpScreenWithoutMapStaysResponsiveAndLetsBackLeave() throws Exception {
        MyUtility.getInstance().SetExtSdRoot(SD.getPath());   // no archive: the web API answers empty
        long start = System.currentTimeMillis();
        HttpActivity http = Robolectric.buildActivity(HttpActivity.class).setup().get();
        // Setup must return within 10 s, so the activity must not block its creation on the
        // network.
        assertTrue(System.currentTimeMillis() - start < 10000);

        await(() -> {
            // Back is pressed again on each round until the activity is finishing, and the
            // progress bar must then be hidden.
            http.onBackPressed();
            return http.isFinishing();
        });
        assertFalse(http.findViewById(R.id.progressBar_HTTP_1).isShown());
    }
}
