/*
 * Runs the map copy to the AVN on a background thread and shows its progress and outcome. init
 * starts the copy thread, which stores its boolean result in m_ans, and then arms updateTimer.
 * That runnable runs once a second on the handler created with the activity. Until MyUtility
 * reports the update finished, each tick shows elapsed time and the current file's index, count,
 * size and paths. After that, the close button appears, the progress bar hides, and the title and
 * alert show success or failure by m_ans. The copying text also turns into a remove-SD prompt, and
 * the alert blinks by toggling each tick.
 */
package com.prileren.mapupdater;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class UpdatingActivity extends AppCompatActivity {
    private TextView textViewTitle;
    private TextView textViewAlert;
    private TextView textViewCopyingFiles;
    private TextView textViewElapsedTime;
    /**
     * Wall-clock start in milliseconds, set by resetStartTime; elapsedTime subtracts it from the
     * current time on each tick.
     */
    private Long m_startTime;
    private Button closeBtn;
    ProgressBar proBar;

    String TAG = "Updating";
    private Handler m_handler = new Handler();
    /**
     * Set true by the first tick that sees the update finished; later ticks show the remove-SD
     * prompt instead of copy details and stop refreshing the elapsed time.
     */
    private Boolean m_finish = false;
    private Long m_spentTime = 0L;
    /**
     * Holds CopyMapToAVN's result once the copy thread returns, and is false before that; the
     * timer reads it only after MyUtility reports the update finished.
     */
    private Boolean m_ans = false;
    private int progressDialogStatus = 0;
    private Handler progressDialogHandler = new Handler();
    /**
     * Posted to m_handler, so it runs on the thread that created the activity. It reposts itself
     * every 1000 ms until the activity is destroyed, so ticks continue after the update is done.
     */
    private Runnable updateTimer = new Runnable() {
        public void run() {
            String msg;

            // On the tick that first sees completion this branch still runs, because m_finish is
            // set further down. The last copy details and elapsed time therefore show once more
            // before the prompt replaces them.
            if (m_finish == false) {
                msg = getResources().getString(R.string.copying_file) + String.format(" (%d/%d) %d bytes\n[From] %s\n[To] %s",
                        MyUtility.getInstance().GetCopyingIndex(),
                        MyUtility.getInstance().GetCopyingTotalCount(),
                        MyUtility.getInstance().GetCopyingFileLen(),
                        MyUtility.getInstance().GetCopyingSrcFile(),
                        MyUtility.getInstance().GetCopyingDstFile());

                showMsg(textViewElapsedTime, elapsedTime());
                showMsg(textViewCopyingFiles, msg);
            }
            else {
                showMsg(textViewCopyingFiles, getResources().getString(R.string.ind_remove_sd));
            }

            // Runs on every tick after completion, not just once, so the result texts and colours
            // are set again each second.
            if (MyUtility.getInstance().IsMapUpdateFinish()) {
                m_finish = true;

                closeBtn.setVisibility(View.VISIBLE);
                proBar.setVisibility(ProgressBar.INVISIBLE);

                if (m_ans == true) {
                    showMsg (textViewAlert, getResources().getString(R.string.map_updating_success));
                    textViewTitle.setText(getResources().getString(R.string.title_map_update_success));
                    textViewTitle.setTextColor(Color.GREEN);
                }
                else {
                    showMsg (textViewAlert, getResources().getString(R.string.map_updating_failed));
                    textViewTitle.setText(getResources().getString(R.string.title_map_update_failed));
                    textViewTitle.setTextColor(Color.RED);
                }

                flashResult();
            }
            else {
                // Both branches toggle the alert, so it blinks during the copy as well as after
                // the result is shown.
                flashResult();
            }


            m_handler.postDelayed(this, 1000);
        }
    };

    /**
     * Clears back to an existing MainActivity with an EXIT extra of true, then finishes this
     * screen.
     */
    private void CloseApp() {
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("EXIT", true);
        startActivity(intent);
        finish();
    }

    private void RemoveTitleBar(){
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RemoveTitleBar();
        setContentView(R.layout.activity_updating);
        Log.v(TAG, "onCreate()");
        init();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.v(TAG, "onDestroy()");
        // Removing the callback stops the self-reposting timer, which would otherwise keep running
        // after the activity is gone.
        m_handler.removeCallbacks(updateTimer);
    }

    @Override
    public void onResume () {
        super.onResume();
        Log.v(TAG, "onResume()");
    }

    @Override
    public void onBackPressed() {
        Log.v(TAG, "onBackPressed()");
    }

    private void init() {
        Log.v(TAG, "init()");
        InitComponents();

        if (MyUtility.getInstance().GetAdjustFont()) {
            AdjustFontSize();
        }

        // The copy thread starts before the timer is armed, and the first tick comes 1000 ms after
        // InitTimerThread.
        StartMapUpdateThread();
        InitTimerThread();
    }

    private void InitComponents() {
        textViewTitle = findViewById(R.id.tv_UPDATE_Title);
        textViewAlert = findViewById(R.id.tv_UPDATE_Alert);
        textViewCopyingFiles = findViewById(R.id.tv_UPDATE_CopyingFile);
        textViewElapsedTime = findViewById(R.id.tv_UPDATE_ElspedTime);
        proBar = findViewById(R.id.progressBar_MU);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        closeBtn = findViewById(R.id.button_UPDATE_Close);
        closeBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    closeBtn.setBackgroundResource(R.drawable.button_bg);
                }
                else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    closeBtn.setBackgroundResource(R.drawable.button_down);
                }
                return false;
            }
        });
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v(TAG, "closeBtn.click");
                CloseApp();
            }
        });
        // Stays hidden until the timer sees the update finished, and since Back is also ignored,
        // the screen cannot be left during the copy.
        closeBtn.setVisibility(View.INVISIBLE);

        changeBgImage();
    }

    private void changeBgImage() {
        RelativeLayout layout = findViewById(R.id.bg);
        if (MyUtility.getInstance().isLuxgen275()) {
            layout.setBackgroundResource(R.drawable.prileren_bg_1);
        }
    }

    private void AdjustFontSize()
    {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int widthPixels = metrics.widthPixels;

        textViewTitle.setTextSize(MyUtility.getInstance().TitleFontSize());
        textViewAlert.setTextSize(MyUtility.getInstance().TextFontSize());
        textViewCopyingFiles.setTextSize(MyUtility.getInstance().TextFontSize());
        textViewElapsedTime.setTextSize(MyUtility.getInstance().TextFontSize());
        closeBtn.setTextSize(MyUtility.getInstance().ButtonFontSize());
    }

    private void resetStartTime() {
        m_startTime = System.currentTimeMillis();
        m_spentTime = m_startTime;
    }

    /**
     * Splits the milliseconds since m_startTime into hours, minutes and seconds. For example,
     * 3,725,000 ms is 3725 s, which gives hours 1, minutes 62 % 60 = 2 and seconds 5, shown as
     * "01:02:05". Hours are not wrapped, so 25 hours shows as 25.
     */
    private String elapsedTime() {
        String elapsedTime;
        Long hours, minutes, seconds;

        m_spentTime = System.currentTimeMillis() - m_startTime;
        hours = (m_spentTime / 1000) / 3600;
        minutes = (m_spentTime / 1000) / 60 % 60;
        seconds = (m_spentTime / 1000) % 60;

        elapsedTime = getResources().getString(R.string.elapsedTime) + String.format(" %02d:%02d:%02d", hours, minutes, seconds);

        return elapsedTime;
    }

    /**
     * The new thread only posts updateTimer. Because m_handler was created on the activity's
     * thread, the runnable itself runs there and may update views.
     */
    private void InitTimerThread() {
        m_finish = false;
        resetStartTime();
        new Thread(new Runnable() {
            public void run() {
                m_handler.postDelayed(updateTimer, 1000);
            }
        }).start();
        Log.v(TAG, "start timer thread");
    }

    ProgressDialog progressDialog;
    private void ShowProgress() {
        Log.v(TAG, "ShowProgress()");
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(true);
        progressDialog.setMessage("Copying file:");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setProgress(0);
        progressDialog.setMax(100);
        progressDialog.show();
        progressDialogStatus = 0;

        new Thread(new Runnable() {
            @Override
            public void run() {
                while (progressDialogStatus < 100) {
                    // Update the progress status
                    if (MyUtility.getInstance().GetCopyingTotalCount() > 0) {
                        progressDialogStatus = (MyUtility.getInstance().GetCopyingIndex() * 100) / MyUtility.getInstance().GetCopyingTotalCount();
                        Log.v(TAG, "progress 1 = " + MyUtility.getInstance().GetCopyingIndex());
                        Log.v(TAG, "progress 2 = " + MyUtility.getInstance().GetCopyingTotalCount());
                        Log.v(TAG, "progress = " + progressDialogStatus);
                    }

                    // Try to sleep the thread for 1 seconds
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    progressDialogHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.setProgress(progressDialogStatus);
                        }
                    });
                }


                if (progressDialogStatus >= 100) {
                    // Try to sleep the thread for 2 seconds
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    progressDialog.dismiss();
                }
            }
        }).start();
    }

    Boolean m_flash = true;
    /**
     * Alternates visibility on each call. Starting from m_flash true, calls 1, 3 and 5 show the
     * alert and calls 2, 4 and 6 hide it, so at one call per tick it blinks with a two-second
     * period.
     */
    private void flashResult() {
        if (m_flash) {
            textViewAlert.setVisibility  (View.VISIBLE);
        }
        else {
            textViewAlert.setVisibility  (View.INVISIBLE);
        }

        m_flash = !m_flash;
    }

    /**
     * CopyMapToAVN runs off the UI thread with the argument false. Its result goes to m_ans and is
     * only displayed once MyUtility also reports the update finished.
     */
    private void StartMapUpdateThread() {
        new Thread(new Runnable() {
            public void run() {
                m_ans = MyUtility.getInstance().CopyMapToAVN(false);
            }
        }).start();
        Log.v(TAG, "start updating map thread");
    }


    private void showMsg(TextView tv, String msg) {
        tv.setText(msg);
    }

}
