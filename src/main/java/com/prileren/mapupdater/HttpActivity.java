/*
 * Fetches a map for the current model and shows its download progress. onCreate starts
 * m_requestThread, which runs WebApiTask against the key server and polls for its answer for up to
 * 30 seconds. It then switches to the UI thread and starts DownloadFileTask with the first line of
 * that answer. That task starts a plain thread that saves the file under saveDir, and it polls the
 * MyUtility download counters each second to show file, bytes and percent until they match.
 * m_downloadCompleted blocks back presses while this runs, and onDestroy cancels both tasks and
 * interrupts both threads.
 */
package com.prileren.mapupdater;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

public class HttpActivity extends AppCompatActivity {

    private String TAG = "HttpActivity";
    private TextView textViewResult;

    private DownloadFileTask m_dlTask  = null;
    private WebApiTask       m_webApiTask = null;

    Button testButton;
    ProgressBar proBar;
    /**
     * Written by WebApiTask on its worker thread and polled by the request thread, hence volatile.
     * Null means no answer yet, and an empty string means the request produced nothing.
     */
    private volatile String m_webApiResult;
    private Thread m_requestThread = null;
    /**
     * Set on the DownloadFileTask worker thread by downloadZip and read by onDestroy on the UI
     * thread, hence volatile. It stays null until a download starts.
     */
    private volatile Thread m_zipThread = null;

    /**
     * True while idle. It is false from the start of makeRequest until the wait gives up or
     * DownloadFileTask reports completion.
     */
    volatile Boolean m_downloadCompleted = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_http);

        Log.v(TAG, "onCreate()");

        /// Initialization
        Init();
    }

    public void onDestroy() {
        super.onDestroy();
        Log.v(TAG, "onDestroy()");

        if(m_dlTask != null)
            m_dlTask.cancel(true);

        if(m_webApiTask != null)
            m_webApiTask.cancel(true);

        // Interrupting this thread makes Thread.sleep in makeRequest throw, and the runnable
        // catches it, so a wait still in progress ends without starting a download.
        m_requestThread.interrupt();
        if(m_zipThread != null)
            m_zipThread.interrupt();
    }

    public void onResume() {
        super.onResume();
        Log.v(TAG, "onResume()");
    }

    public void onBackPressed() {
        // While a request or download is running, back is only logged and does not close the
        // activity.
        if(m_downloadCompleted) {
            Log.v(TAG, "onBackPressed");
            super.onBackPressed();
        }
        else {
            Log.v(TAG, "onBackPressed ==> disable");
        }
    }

    private void Init() {
        InitComponents();

        /// the request waits for the web API answer, so it runs off the UI thread
        m_requestThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    makeRequest();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
        m_requestThread.start();
    }

    private void InitComponents() {
        testButton = findViewById(R.id.button_HTTP_Test);
        testButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.v(TAG, "onClick(), testButton");

            }
        });

        textViewResult = findViewById(R.id.tv_HTTP_result);
        proBar = findViewById(R.id.progressBar_HTTP_1);
        proBar.setVisibility(View.INVISIBLE);
    }


    private void makeRequest() throws InterruptedException {

        this.m_downloadCompleted = false;

        // Host and model come from the MyUtility singleton. The answer is expected to carry the
        // map download URL on its first line.
        String map_url = "http://" + MyUtility.getInstance().GetKeyServer() + "/WEBAPI/KAP6?api=downloadmap&model=" + MyUtility.getInstance().GetModelName();

        m_webApiResult = null; /// null until the web API task ends
        Log.v(TAG, "WEB API => " + map_url);

        m_webApiTask = new WebApiTask();
        m_webApiTask.execute(map_url);

        /// wait for the web API answer, then download the map from its first line
        final int WAIT_SEC=30;
        // Polls once a second, at most WAIT_SEC times. Null keeps waiting, an empty answer stops
        // polling, and any other answer starts the download and returns. With no answer after 30
        // polls the loop ends and falls through.
        for(int x=0; x<WAIT_SEC; x++) {
            Thread.sleep(1000);

            if(m_webApiResult == null)
                continue;
            if(m_webApiResult.length() == 0)
                break; /// the request failed or found no map

            String map_dl_url = "";
            String[] lines = m_webApiResult.split("\n");
            // Keeps only the first line. For an answer of A, newline, B, the loop sets map_dl_url
            // to A when y is 1 and breaks when y is 2.
            int y=0;
            for(String line : lines) {
                y++;
                if(y==1)
                    map_dl_url = line;
                else
                    break;
            }

            Log.v(TAG, "download map url: " + map_dl_url);

            final String dlUrl = map_dl_url;
            // Switches to the UI thread, because onPreExecute of DownloadFileTask runs on the
            // thread that calls execute and it sets a view's text, and the progress bar is shown
            // here too.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    m_dlTask = new DownloadFileTask();
                    m_dlTask.execute(dlUrl);

                    /// show progress bar
                    proBar.setVisibility(View.VISIBLE);
                }
            });
            // Returning here leaves m_downloadCompleted false; DownloadFileTask sets it true when
            // it finishes.
            return;
        }

        m_downloadCompleted = true; /// nothing to download
    }

    ////////////////////////////////////////////////////////////////////////////////////////
    ////  Single Thread Task
    ////////////////////////////////////////////////////////////////////////////////////////
    String saveDir = "/sdcard/Polnav6/";

    private String downloadZip(final String fileURL) {
        // The download runs on its own thread and the method returns "ok" at once without waiting.
        // Progress is visible only through the MyUtility counters that DownloadFileTask polls.
        m_zipThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpDownloadUtility http = new HttpDownloadUtility();
                    http.downloadFile(fileURL, saveDir);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        m_zipThread.start();

        Log.v(TAG, "start downloadZip thread");

        return "ok";
    }

    private String downloadContent(String url) {
        String ans = "";

        try {
            HttpDownloadUtility http = new HttpDownloadUtility();
            ans = http.downloadContent(url);
        } catch (IOException e) {
            e.printStackTrace();
        }

        Log.v(TAG, "downloadContent response: " + ans);
        return ans;
    }


    /**
     * Async Task to access the web
     */
    private class DownloadFileTask extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... params) {
            Log.v(TAG, "DownloadFileTask");

            downloadZip(params[0]);

            // Each second it publishes a tick count. It returns "Task Completed." once the
            // downloaded length equals the total from MyUtility. An interrupt during the sleep, as
            // from cancel(true), returns "Task cancelled." instead.
            for(int x=0; ; ) {

                try {
                    Thread.sleep(1000);
                    publishProgress(x++);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return "Task cancelled.";
                }

                long downloadLength = MyUtility.getInstance().DownloadLength();
                long totalLength = MyUtility.getInstance().DownloadTotalLength();

                if(downloadLength == totalLength) {
                    return "Task Completed.";
                }

            }
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            textViewResult.setText("starting download ...");
            Log.d(TAG, "onPreExecute: " );
        }
        @Override
        protected void onProgressUpdate(Integer... values) {
            Log.d(TAG, "onProgressUpdate: " + values[0] );

            long percent = 0;
            // The total is checked before dividing, so a zero total shows 0%. Multiplying first
            // keeps integer precision: 2500 of 10000 bytes gives 250000 / 10000 = 25.
            if(MyUtility.getInstance().DownloadTotalLength() > 0)
                percent = (MyUtility.getInstance().DownloadLength() * 100) / MyUtility.getInstance().DownloadTotalLength();

            String showMsg = "Download file: " + MyUtility.getInstance().DownloadFile() + "\n" +
                             "Progress: " + MyUtility.getInstance().DownloadLength() + "/" + MyUtility.getInstance().DownloadTotalLength() +
                                    " ( " + percent + "% )";
            textViewResult.setText(showMsg);

            // Requiring a positive total keeps an all-zero state from being reported as finished.
            if(MyUtility.getInstance().DownloadTotalLength() > 0 &&
                    MyUtility.getInstance().DownloadLength() == MyUtility.getInstance().DownloadTotalLength()) {
                Toast.makeText(HttpActivity.this, "Download completed", Toast.LENGTH_LONG).show();
                m_downloadCompleted = true; /// finish downloading
            }

        }
        @Override
        protected void onPostExecute(String s) {
            Log.d(TAG, "onPostExecute: " + s );

            Toast.makeText(HttpActivity.this, s, Toast.LENGTH_LONG).show();
            proBar.setVisibility(View.INVISIBLE);
            m_downloadCompleted = true;
        }
    }

    /**
     * Async Task to access the web
     */
    private class WebApiTask extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... params) {
            // Starts empty, so an IOException yields an empty result, which stops the polling in
            // makeRequest.
            String ans = "";

            try {
                Log.v(TAG, "WebApiTask parameters: " + params[0]);

                HttpDownloadUtility http = new HttpDownloadUtility();
                ans = http.downloadContent(params[0]);
            } catch (IOException e) {
                e.printStackTrace();
            }

            Log.v(TAG, "downloadContent response: " + ans);

            // Set before returning, so makeRequest sees the answer without waiting for
            // onPostExecute on the UI thread.
            m_webApiResult = ans;
            return ans;
        }
        @Override
        protected void onPostExecute(String s) {
            Log.d(TAG, "onPostExecute: " + s );

            Toast.makeText(HttpActivity.this, s, Toast.LENGTH_LONG).show();
        }
    }


}
