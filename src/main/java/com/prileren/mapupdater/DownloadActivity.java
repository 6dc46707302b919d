/*
 * Runs the map update: it asks a web API for the map archive's URL, downloads the archive on a
 * worker thread with resume support, extracts it into a fresh folder, and then opens
 * UpdatingActivity. Control is a small state machine. updateTimer runs on the main thread about
 * every 200 ms, takes any pending event from m_myEvent, and passes it to DoEvent, which acts on it
 * and posts the next event. The download and extraction threads report through the volatile state
 * and length fields, which DoEvent polls to refresh the screen. A failed request or download ends
 * in ST_TIMEOUT, which stops the chain.
 */
package com.prileren.mapupdater;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class DownloadActivity extends AppCompatActivity {

    private String      TAG="DownloadActivity";

    private ProgressBar proBar ;


    /**
     * Cancelled in onDestroy when non-null; the download that DoEvent drives runs through
     * myDownloadMap's own thread.
     */
    private DownloadFileTask m_dlTask = null;
    /**
     * Created for ST_REQUEST_DOWNLOAD_MAP in DoEvent and cancelled in onDestroy.
     */
    private WebApiTask       m_webApiTask = null;

    /**
     * Set true by the download thread once an attempt ends, whether it succeeded or failed, so it
     * is not a success flag.
     */
    Boolean m_downloadCompleted = false;
    /**
     * Set true by the extraction thread when it is done, or by ST_TIMEOUT; onBackPressed reads it.
     */
    Boolean m_unrarCompleted = false;

    private TextView    textViewResult;
    private TextView    textViewTitle;
    private TextView    textViewElapsedTime;

    private Long        m_startTime;

    /**
     * The no-argument constructor binds the handler to the looper of the thread that builds the
     * activity, which is the main thread. Every updateTimer run therefore touches views safely,
     * even though it is first posted from a worker thread.
     */
    private Handler     m_handler = new Handler();

    private Boolean     m_finish = false;

    private Long        m_spentTime = 0L;

    /**
     * Carries the next event number from one step to the next; updateTimer drains it.
     */
    private MyEvent     m_myEvent = new MyEvent();

    MyFile  m_myFile = new MyFile();

    /**
     * Volatile because worker threads write these states while DoEvent reads them on the main
     * thread.
     */
    volatile DownloadState m_downloadState = DownloadState.IDLE;
    volatile UnrarState    m_unrarState    = UnrarState.IDLE;

    /**
     * Empty means the URL has to be fetched from the web API first (see Start). WebApiTask fills
     * it in from the response.
     */
    String      m_downloadURL = "";

    String      DOWNLOAD_SAVE_DIR;
    String      m_saveFilePath = "";
    /**
     * Written by the download thread for each chunk. m_fileLength is -1 or 0 when the server gives
     * no usable length, so percentages are computed only when it is positive.
     */
    volatile long m_downloadLength = 0;
    volatile long m_fileLength = 0;

    /**
     * When true, the automatic flow does not start and the test button stays visible.
     */
    Boolean m_testMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature must run before setContentView; calling it afterwards makes Android
        // throw.
        RemoveTitleBar();

        setContentView(R.layout.activity_download);

        Log.d(TAG, "onCreate()");
        Init();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        Log.d(TAG, "onDestroy()");
        // Stopping the repost loop first keeps DoEvent from running against a destroyed activity.
        // cancel(true) also asks any running task to interrupt.
        m_handler.removeCallbacks(updateTimer);

        if(m_dlTask!= null) {
            m_dlTask.cancel(true);
        }

        if(m_webApiTask!= null) {
            m_webApiTask.cancel(true);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        Log.d(TAG, "onResume()");
    }

    @Override
    public void onBackPressed() {
        // Both branches end in the default back behaviour. The flag only changes which message is
        // logged.
        if(m_unrarCompleted) {
            Log.d(TAG, "onBackPressed");
            super.onBackPressed();
        } else {
            Log.d(TAG, "onBackPressed ==> disable");
            super.onBackPressed();
        }
    }

    private void Init()
    {
        // Must be resolved before Start, because the download and extraction steps build their
        // paths from it.
        DOWNLOAD_SAVE_DIR = getResources().getString(R.string.DOWNLOAD_SAVE_DIR);
        InitComponents();

        if(MyUtility.getInstance().GetAdjustFont())
        {
            AdjustFontSize();
        }

        // Blocks for one second and then schedules the poll loop. Start, which comes after it,
        // only queues the first event for that loop.
        InitTimerThread();

        if(!m_testMode) {
            Start();
        }
    }

    Button testButton;
    private void InitComponents(){
        testButton = findViewById(R.id.button_DOWNLOAD_Test);
        if(!m_testMode) {
            testButton.setVisibility(View.INVISIBLE);
        }
        testButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "onClick(), testButton");
                test();
                Log.d(TAG, "onClick(), exit");
            }
        });

        textViewTitle = findViewById(R.id.tv_DOWNLOAD_Title);
        textViewTitle.setText(getResources().getString(R.string.title_DOWNLOAD));

        textViewResult = findViewById(R.id.tv_DOWNLOAD_result);
        textViewResult.setText("");

        textViewElapsedTime = findViewById(R.id.tv_DOWNLOAD_elapsedTime);
        textViewElapsedTime.setText("");

        proBar = findViewById(R.id.progressBar_DOWNLOAD_1);
        // Later code uses proBar without this null check.
        if(proBar!= null) {
            proBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * "yes" only shows a toast, while "No" closes the activity.
     */
    public void open_dialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage("Are you sure,You wanted to make decision");

        alertDialogBuilder.setPositiveButton("yes",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        Toast.makeText(DownloadActivity.this, "You clicked yes button", Toast.LENGTH_LONG).show();
                    }
                });

        alertDialogBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Looks for an APK at a fixed removable-storage path. If it exists, it hands the file to the
     * package installer through an ACTION_VIEW intent with the APK MIME type.
     */
    void test(){
        String dir = "/Removable/MicroSD/APK/";
        File file = new File(dir, "map_updater.apk");
        if(file.exists()){
            textViewResult.setText("APK found 2: "+dir + "map_updater.apk");
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
            startActivity(intent);
        }else {
            textViewResult.setText("APK File not found: "+dir + "map_updater.apk");
        }
    }

    /**
     * Picks the first step. With no URL yet it asks the web API, which posts ST_DOWNLOAD_MAP
     * itself. With a URL already set it goes straight to the download.
     */
    private void Start()
    {
        if(m_downloadURL.length() == 0) {
            m_myEvent.Send(ST_REQUEST_DOWNLOAD_MAP, 1000);
        } else {
            m_myEvent.Send(ST_DOWNLOAD_MAP, 1000);
        }
    }

    /**
     * Reposts itself after every run, so polling never stops on its own; only removeCallbacks in
     * onDestroy ends it. Events below zero are skipped, and the tick length is passed to Fire.
     */
    private Runnable updateTimer = new Runnable() {
        public void run() {
            int delay = 200;
            int event = m_myEvent.Fire(delay);
            if(event >= 0) {
                DoEvent(event);
            }

            m_handler.postDelayed(this, delay);
        }
    };

    /**
     * The sleep runs on the calling thread, which is the main thread during onCreate. The extra
     * thread only posts to m_handler, so updateTimer still first runs on the main thread, 1000 ms
     * later.
     */
    private void InitTimerThread() {
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        resetStartTime();

        new Thread(new Runnable() {
            @Override
            public void run () {
                m_handler.postDelayed(updateTimer, 1000);
            }
        }).start();

        Log.v(TAG, "start timer thread");

    }

    /**
     * Event numbers that pass through m_myEvent. The ST_TIMEOUT and ST_BACKTO_MAIN cases post
     * nothing further, so the chain ends there.
     */
    private final int ST_REQUEST_DOWNLOAD_MAP    = 1;
    private final int ST_DOWNLOAD_MAP            = 2;
    private final int ST_UNRAR_MAP               = 3;
    private final int ST_BACKTO_MAIN             = 5;
    private final int ST_TIMEOUT                 = 999;

    /**
     * ST_DOWNLOAD_MAP and ST_UNRAR_MAP always repost an event, either themselves or the next step,
     * so they act as polling loops over the worker states. ST_REQUEST_DOWNLOAD_MAP posts nothing
     * itself; WebApiTask.onPostExecute sends the follow-up event.
     */
    private void DoEvent(int event) {
        int next_event;
        switch (event)
        {
            case ST_REQUEST_DOWNLOAD_MAP :
                String map_url = "http://"+MyUtility.getInstance().GetKeyServer()+"/WEBAPI/KAP6?api=downloadmap&model="+MyUtility.getInstance().GetModelName();

                m_webApiTask = new WebApiTask();
                // The second argument carries the event to post once the request succeeds.
                // doInBackground parses it back into m_nextEvent.
                m_webApiTask.execute(map_url, Integer.toString(ST_DOWNLOAD_MAP));
                break;

            case ST_DOWNLOAD_MAP :
                // Reposting the same event by default keeps polling every 100 ms while the
                // download runs.
                next_event = ST_DOWNLOAD_MAP;
                switch (m_downloadState)
                {
                    case IDLE    :
                        if(!m_myFile.DirectoryExists(DOWNLOAD_SAVE_DIR)) {
                            m_myFile.CreateDirectory(DOWNLOAD_SAVE_DIR);
                        }
                        proBar.setVisibility(View.VISIBLE);
                        // myDownloadMap sets PROGRESSING before it starts its thread. The next
                        // tick therefore takes the PROGRESSING branch and does not start a second
                        // download.
                        myDownloadMap();
                        break;

                    case PROGRESSING :

                        long percent = 0;
                        // For example, 512000 of 2048000 bytes gives 51200000 / 2048000 = 25. With
                        // an unknown length the display stays at 0%.
                        if(m_fileLength> 0) {
                            percent = m_downloadLength * 100 / m_fileLength;
                        }

                        String txt = "Download file: "+ MyUtility.getInstance().DownloadFile() + "\nProgress: " +m_downloadLength + "/" + m_fileLength+ " ( " + percent + "% )";

                        textViewElapsedTime.setText(elapsedTime());
                        textViewResult.setText(txt);
                        break;

                    case FAILED :
                        // Any exception in the download thread leads here.
                        next_event = ST_TIMEOUT;
                        break;

                    case FINISH :
                        // Extraction starts only after the thread has read to the end of the
                        // stream, or found the file already complete.
                        next_event = ST_UNRAR_MAP;
                        break;
                    default:
                        break;
                }

                m_myEvent.Send(next_event, 100);
                break;

            case ST_UNRAR_MAP :
                next_event = ST_UNRAR_MAP;
                switch (m_unrarState)
                {
                    case IDLE    :
                        proBar.setVisibility(View.VISIBLE);
                        // unRar sets PROGRESSING before its thread starts, which guards against a
                        // second extraction in the same way as the download.
                        unRar();
                        break;

                    case PROGRESSING :
                        // This can be null, in which case only the prefix is shown.
                        File file = ExtractArchive.ExtractingFile();
                        String showMsg = "Decompressing file: ";
                        if (file != null) {
                            showMsg += ExtractArchive.ExtractingFile().getAbsolutePath();
                        }
                        textViewResult.setText(showMsg);

                        textViewElapsedTime.setText(elapsedTime());
                        break;

                    case FINISH :
                        // Polling continues at 800 ms until ST_BACKTO_MAIN opens the next screen.
                        next_event = ST_BACKTO_MAIN;

                        textViewTitle.setText(getResources().getString(R.string.title_DOWNLOAD_COMPETE));
                        break;
                    default:
                        break;
                }

                m_myEvent.Send(next_event, 800);
                break;

            case ST_BACKTO_MAIN :
                {
                    // finish() removes this screen, so pressing back from UpdatingActivity does
                    // not return to it.
                    Intent intent = new Intent(this, UpdatingActivity.class);
                    startActivity(intent);
                    finish();
                }
                break;

            case ST_TIMEOUT :
                {
                    // Posts no new event, so the poll loop keeps ticking but does nothing more.
                    // The flag is set so that back handling sees the flow as over.
                    textViewTitle.setText(getResources().getString(R.string.title_DOWNLOAD) + " (TIMEOUT)");
                    m_unrarCompleted = true;
                    proBar.setVisibility(View.INVISIBLE);
                }
                break;

            default:
                break;
        }
    }

    private void resetStartTime() {
        m_startTime = System.currentTimeMillis();
        // Holds the start timestamp only until the next elapsedTime call replaces it with a
        // duration.
        m_spentTime = m_startTime;
    }

    /**
     * Counts milliseconds since resetStartTime. For example, 3725000 ms is 3725 s, which gives
     * hours 1, minutes 62 % 60 = 2 and seconds 5, formatted as "01:02:05". Hours do not wrap, so
     * 100 or more hours print as three digits.
     */
    private String elapsedTime() {
        m_spentTime = System.currentTimeMillis() - m_startTime;
        Long hours = m_spentTime/1000/3600;
        Long minutes = (m_spentTime/1000/60%60);
        Long seconds = m_spentTime/1000%60;
        String elapsedTime = String.format("Elapsed time: %02d:%02d:%02d", hours,minutes,seconds);
        return elapsedTime;
    }

    private void RemoveTitleBar() {
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Together with FEATURE_NO_TITLE, the fullscreen flag also hides the status bar.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    private void AdjustFontSize() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int pixelsWidth = dm.widthPixels;

        TextView textViewTitle = findViewById(R.id.tv_DOWNLOAD_Title);
        // Title and body sizes come from the shared MyUtility settings.
        textViewTitle.setTextSize(MyUtility.getInstance().TitleFontSize());

        textViewResult.setTextSize(MyUtility.getInstance().TextFontSize());
        textViewElapsedTime.setTextSize(MyUtility.getInstance().TextFontSize());
    }

    /**
     * An AsyncTask form of the download. Its parameters are the URL, the save directory and the
     * next event as a string. Progress arrives as (downloaded, total) pairs. An empty result turns
     * the next event into ST_TIMEOUT.
     */
    private class DownloadFileTask extends AsyncTask<String, Long, String> {
        int     m_nextEvent = 0;
        String  m_progressmsg = "";
        int     m_updateUI = 0;

        @Override
        protected String doInBackground(String... params) {
            String ans = "";
            Log.d(TAG, "DownloadFileTask");
            try {
                // When the third parameter is non-null, it becomes the event posted on success.
                if(params[2] != null) {
                    m_nextEvent = Integer.parseInt(params[2]);
                }

                // An IOException leaves ans empty, which onPostExecute treats as a timeout.
                ans = DownloadZip(params[0], params[1]);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return ans;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.d(TAG, "DownloadFileTask::onPreExecute: ");
            textViewResult.setText("Downloading map ...");
            // Restarts the clock so the elapsed time counts from the start of the download.
            resetStartTime();
            proBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onProgressUpdate(Long...progress) {
            long downloadLen = 0;
            long fileLen = 0;
            long percent = 0;

            downloadLen = progress[0];
            fileLen     = progress[1];

            if(fileLen> 0) {
                percent = 100 * downloadLen / fileLen;
            }
            m_progressmsg = "Download file: "+ MyUtility.getInstance().DownloadFile() + "\nProgress: " +downloadLen + "/" + fileLen+ " ( " + percent + "% )";

            // For example, (2048000, 2048000) reports completion. A count past the total, such as
            // (2049000, 2048000), is reported as failed. Both cases set the same flag.
            if(fileLen > 0) {
                if(downloadLen == fileLen) {
                    Toast.makeText(DownloadActivity.this, "Download completed", Toast.LENGTH_LONG).show();
                    m_downloadCompleted = true;
                }

                if(downloadLen > fileLen) {
                    Toast.makeText(DownloadActivity.this, "Download failed", Toast.LENGTH_LONG).show();
                    m_downloadCompleted = true;
                }
            }

            {
                textViewElapsedTime.setText(elapsedTime());
                textViewResult.setText(m_progressmsg);
                Log.d(TAG, "DownloadFileTask::onProgressUpdate: " + m_progressmsg);
            }
        }

        public String ProgressMsg() {
            Log.d(TAG, "ProgressMsg(): " + m_progressmsg);
            return m_progressmsg;
        }

        @Override
        protected void onPostExecute(String result) {
            Log.d(TAG, "DownloadFileTask::onPostExecute: " + result);

            // Any non-empty message, including the "already exists" text, counts as success.
            if(result.length() == 0) {
                m_nextEvent = ST_TIMEOUT;
            }
            proBar.setVisibility(View.INVISIBLE);

            m_myEvent.Send(m_nextEvent, 1000);
        }

        private  String DownloadZip(String fileURL, String saveDir)
                throws IOException {
            int BUFFER_SIZE = 100*1024;
            Log.d(TAG, "m_fileURL=" + fileURL);
            Log.d(TAG, "m_saveDir=" + saveDir);
            // Takes the text after the last '/'; for example, ".../maps/a.rar" is saved as "a.rar"
            // in saveDir.
            String fileName = fileURL.substring(fileURL.lastIndexOf("/") + 1, fileURL.length());

            String saveFilePath = saveDir + File.separator + fileName;

            MyUtility.getInstance().SetDownloadFile(saveFilePath);

            Log.d(TAG, "filename=" + saveFilePath);

            File file = new File(saveFilePath);
            long startPosition = 0;
            if(file.exists()) {
                startPosition = file.length();
            }

            long fileLength = GetContentLength(fileURL);
            MyUtility.getInstance().SetDownloadTotalLength(fileLength);

            // A file on disk that is as long as the server's length is taken as complete, and only
            // the final progress is published.
            if((startPosition > 0) && (fileLength == startPosition))
            {
                publishProgress(new Long[]{fileLength, fileLength});
                return "File exitsed already";
            }

            URL url = new URL(fileURL);
            HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
            httpConn.setAllowUserInteraction(true);
            httpConn.setRequestMethod("GET");
            httpConn.setReadTimeout(5000);

            httpConn.setRequestProperty("User-Agent", "NetFox");
            // resume from the size of the partly downloaded file
            httpConn.setRequestProperty("Range", "bytes=" + startPosition + "-");

            InputStream inputStream = httpConn.getInputStream();
            Log.d(TAG, "download from position=" + startPosition);

            httpConn.getResponseCode();

            File outFile = new File(saveFilePath);
            // "rw" mode keeps the bytes already on disk, and the seek makes new data continue
            // after them.
            RandomAccessFile outputStream = new RandomAccessFile(outFile, "rw");
            outputStream.seek(startPosition);

            long downloadLength = startPosition;

            int update_freq = 0;
            byte[] buffer = new byte[BUFFER_SIZE];
            int bytesRead = -1;

            while ((bytesRead = inputStream.read(buffer)) != -1) {

                outputStream.write(buffer, 0, bytesRead);

                downloadLength += bytesRead;
                MyUtility.getInstance().SetDownloadLength(downloadLength);

                // Publishes on the first read and then on every 200th. With a 100 KiB buffer, that
                // is at most about 20 MB between screen updates.
                if((update_freq++ % 200) == 0) {
                    publishProgress(new Long[]{downloadLength, fileLength});
                }
            }

            // This last publish lets onProgressUpdate see the final count and run its completion
            // check.
            publishProgress(new Long[]{downloadLength, fileLength});

            outputStream.close();
            inputStream.close();

            httpConn.disconnect();
            return "File downloaded";


        }

        /**
         * Returns -1 when the server sends no length or the length does not fit in an int, and 0
         * when opening the connection throws.
         */
        private int GetContentLength(String urlString) {
            try {
                URL url = new URL(urlString);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                return connection.getContentLength();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return 0;
        }
    }


    /**
     * The state is set to PROGRESSING on the calling thread before the worker starts, so DoEvent
     * sees it on the very next tick. From then on the worker alone moves the state to FINISH or
     * FAILED.
     */
    private void  myDownloadMap()
    {
        m_downloadState = DownloadState.PROGRESSING;
        new Thread(new Runnable() {
            public void run() {
                String      fileURL;
                String      saveDir;
                int     BUFFER_SIZE = 100*1024;

                fileURL     = m_downloadURL;
                saveDir     = DOWNLOAD_SAVE_DIR;

                Log.d(TAG, "m_fileURL=" + fileURL);
                Log.d(TAG, "m_saveDir=" + saveDir);
                String fileName = fileURL.substring(fileURL.lastIndexOf("/") + 1, fileURL.length());

                m_saveFilePath = saveDir + File.separator + fileName;

                MyUtility.getInstance().SetDownloadFile(m_saveFilePath);

                Log.d(TAG, "filename=" + m_saveFilePath);

                File file = new File(m_saveFilePath);
                long startPosition = 0;
                if(file.exists()) {
                    startPosition = file.length();
                }

                // The value is -1 or 0 when the length is unknown. The resume check below then
                // cannot match, and a full transfer is tried.
                m_fileLength = myGetContentLength(fileURL);
                MyUtility.getInstance().SetDownloadTotalLength(m_fileLength);

                m_downloadCompleted = false;

                // For example, 2048000 bytes already on disk and a server length of 2048000 skip
                // the transfer and go straight to FINISH.
                if((startPosition > 0) && (m_fileLength == startPosition))
                {
                    m_downloadState = DownloadState.FINISH;
                    m_downloadCompleted = true;
                }
                else
                {
                    try {
                        URL url = new URL(fileURL);
                        HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
                        httpConn.setAllowUserInteraction(true);
                        httpConn.setRequestMethod("GET");
                        httpConn.setReadTimeout(5000);

                        httpConn.setRequestProperty("User-Agent", "NetFox");
                        // resume from the size of the partly downloaded file
                        httpConn.setRequestProperty("Range", "bytes=" + startPosition + "-");

                        InputStream inputStream = httpConn.getInputStream();
                        Log.d(TAG, "download from position=" + startPosition);

                        // a server that ignores the Range answers 200 with the whole file
                        if(httpConn.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
                            startPosition = 0;
                        }

                        File outFile = new File(m_saveFilePath);
                        RandomAccessFile outputStream = new RandomAccessFile(outFile, "rw");
                        // When the reset above sets startPosition to 0, the seek makes the full
                        // response overwrite the file from its first byte.
                        outputStream.seek(startPosition);

                        // Counting starts at the resume offset, so the percentage includes bytes
                        // that were already on disk.
                        m_downloadLength = startPosition;

                        byte[] buffer = new byte[BUFFER_SIZE];
                        int bytesRead;

                        while ((bytesRead = inputStream.read(buffer)) != -1) {

                            outputStream.write(buffer, 0, bytesRead);

                            m_downloadLength += bytesRead;
                            MyUtility.getInstance().SetDownloadLength(m_downloadLength);
                        }

                        outputStream.close();
                        inputStream.close();

                        httpConn.disconnect();
                        // FINISH is set only after the stream ends without an exception; any
                        // exception gives FAILED, which DoEvent maps to ST_TIMEOUT.
                        m_downloadState = DownloadState.FINISH;
                    } catch (Exception ex) {
                        m_downloadState = DownloadState.FAILED;
                        ex.printStackTrace();
                    }

                    // This is set in both outcomes, after the state has already been written.
                    m_downloadCompleted = true;
                }
            }
        }).start();
    }


    /**
     * Returns -1 when no length is known, or 0 when opening the connection throws. The connection
     * is closed once the header has been read.
     */
    private int myGetContentLength(String urlString) {
        try {
            URL url = new URL(urlString);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            int length = connection.getContentLength();
            connection.disconnect();
            return length;
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return 0;
    }


    /**
     * Performs the GET to the web API off the main thread. It takes the second line of the body as
     * m_downloadURL and then posts the event it was given, or ST_TIMEOUT if the body is empty.
     */
    private class WebApiTask extends AsyncTask<String, Integer, String> {
        int     m_nextEvent = 0;
        String  m_result = "";

        @Override
        protected String doInBackground(String... params)  {
            String ans      = "";
            // params comes from the execute() call: params[0] is the url.
            Log.d(TAG, "WebApiTask parameters: " + params[0]);

            try {
                if(params[1] != null) {
                    // The second parameter becomes the event to post on success.
                    m_nextEvent = Integer.parseInt(params[1]);
                }

                ans = DownloadContent(params[0]);
            } catch (IOException e) {
                e.printStackTrace();
            }

            return ans;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.d(TAG, "WebApiTask::onPreExecute: ");
            // Clearing the URL first means a failed or short response leaves it empty, never
            // pointing at an earlier URL.
            m_downloadURL ="";
            m_result = "";
            textViewResult.setText("Start Web request ...");
            proBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(String result) {
            Log.d(TAG, "WebApiTask::onPostExecute response: " + result);

            if(result.length()> 0)
            {
                // the second line of the response is the download url
                String[] lines = result.split("\n");

                int x = 0;
                for (String  line : lines) {

                    x++;

                    if(x == 2) {
                        m_downloadURL = line;
                        break;
                    }
                }
            }
            else
            {
                m_nextEvent = ST_TIMEOUT;
            }

            // Mirrors the chosen URL for result().
            m_result = m_downloadURL;

            proBar.setVisibility(View.INVISIBLE);

            m_myEvent.Send(m_nextEvent, 1000);
        }

        /**
         * Uses a 15 s connect timeout and a 10 s read timeout. HttpURLConnection.getInputStream
         * throws for error status codes, so those end in an empty result and ST_TIMEOUT.
         */
        private  String DownloadContent(String myurl) throws IOException {
            InputStream is = null;

            URL url = new URL(myurl);
            HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
            httpConn.setReadTimeout(10000); //milliseconds
            httpConn.setConnectTimeout(15000); //milliseconds
            httpConn.setRequestMethod("GET");
            httpConn.setDoInput(true);

            // Starts the query
            httpConn.connect();

            httpConn.getContentLength();

            httpConn.getResponseCode();


            is = httpConn.getInputStream();

            // Convert the InputStream into a string
            String contentAsString = ConvertInputStreamToString(is);


            if (is != null) {
                is.close();
            }

            httpConn.disconnect();
            return contentAsString;

        }

        // Reads an InputStream and converts it to a String.
        private  String ConvertInputStreamToString(InputStream stream) throws IOException, UnsupportedEncodingException {
            // readLine drops each line ending and the code appends "\n" again. CRLF bodies
            // therefore come back with "\n" endings and a trailing newline, and only an empty body
            // gives "".
            StringBuilder sb = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream,"UTF-8"));

            String line = reader.readLine();
            while(line != null){
                sb.append(line+"\n");
                line = reader.readLine();
            }

            return sb.toString();
        }

        public  String result() {
            return m_result;
        }


    }

    private void unRar()
    {
        Log.d(TAG, "unRar SetExtSdRoot => "+ DOWNLOAD_SAVE_DIR);
        // Records the save directory as the external SD root before the extraction thread asks
        // MyUtility for its target folder.
        MyUtility.getInstance().SetExtSdRoot(DOWNLOAD_SAVE_DIR);

        m_unrarCompleted = false;

        proBar.setVisibility(View.VISIBLE);

        Log.d(TAG, "unRar from =" + MyUtility.getInstance().DownloadFile());

        // PROGRESSING is set before the thread starts, for the same reason as in myDownloadMap.
        m_unrarState = UnrarState.PROGRESSING;
        new Thread(new Runnable() {
            public void run() {
                String  dest = MyUtility.getInstance().GetExtSdPolnavFolder();
                if(m_myFile.DirectoryExists(dest)) {
                    // The target folder is removed if it exists and then recreated before
                    // extraction.
                    m_myFile.DeleteDirectory(dest);
                }
                m_myFile.CreateDirectory(dest);

                // The source is the path that the download recorded through SetDownloadFile.
                ExtractArchive.extractArchive(MyUtility.getInstance().DownloadFile(), dest);

                // The archive is removed only when the delete-download setting is on; otherwise it
                // stays for the next run's resume check.
                if(MyUtility.getInstance().GetDeleteDownloadFileMode()) {
                    Log.d(TAG, "delete download file(rar) => " + MyUtility.getInstance().DownloadFile());
                    m_myFile.DeleteFile(MyUtility.getInstance().DownloadFile());
                } else {
                    Log.d(TAG, "delete download file(rar) => no " );
                }

                // The flag is set before FINISH, so by the time DoEvent sees FINISH the back-press
                // flag is already true.
                m_unrarCompleted = true;

                m_unrarState = UnrarState.FINISH;

                Log.d(TAG, "unRar done at  =" + dest);
            }
        }).start();

    }


}
