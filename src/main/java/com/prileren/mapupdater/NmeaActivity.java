/*
 * Shows a full-screen page whose buttons call MyUtility to enable, disable, delete or copy an NMEA
 * log, and prints each call's boolean result in a message view. onCreate removes the title bar
 * before setContentView, then init wires the buttons, resizes fonts if asked and may swap the
 * background. Enable and disable never both stay active: RefreshButton rebuilds their state from
 * two existence tests after every toggle. Delete takes two presses, counted in mPressTimes. Close
 * returns to MainActivity with an EXIT extra and finishes, while Back is ignored.
 */
package com.prileren.mapupdater;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class NmeaActivity extends AppCompatActivity {

    String TAG = "NMEA";
    private TextView titleTv, msgTv;
    private Button enableBtn, disableBtn, closeBtn, deleteCommandBtn, copyCommandBtn;
    /**
     * Counts presses of the delete button, and its parity decides whether a press only prompts or
     * really deletes. init resets it to 0, so a newly created screen always starts with a prompt.
     */
    private int mPressTimes = 0;

    /**
     * Must run before setContentView, since requestWindowFeature is only accepted before content
     * is set; it drops the title bar and makes the window full screen.
     */
    private void RemoveTitleBar(){
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RemoveTitleBar();
        setContentView(R.layout.activity_nmea);
        Log.v(TAG, "onCreate()");
        init();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.v(TAG, "onDestroy()");
    }

    @Override
    public void onResume () {
        super.onResume();
        Log.v(TAG, "onResume()");
    }

    @Override
    public void onBackPressed() {
        // Does not call super, so the Back key leaves this screen open and the close button is the
        // way out.
        Log.v(TAG, "onBackPressed()");
    }

    private void init() {
        Log.v(TAG, "init()");
        mPressTimes = 0;
        InitComponents();

        // Font resizing depends on a MyUtility flag; when it is off, the layout's own text sizes
        // stay.
        if (MyUtility.getInstance().GetAdjustFont()) {
            AdjustFontSize();
        }

        changeBgImage();
    }

    private void InitComponents() {
        titleTv = findViewById(R.id.tv_Nmea_Tiltle);
        msgTv = findViewById(R.id.tv_nmea_msg);

        closeBtn = findViewById(R.id.btn_nmea_close);
        // The touch listener only swaps the pressed and released backgrounds, and returning false
        // leaves the event unconsumed so the click listener below still fires. The other four
        // buttons repeat this pattern.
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
                Log.v(TAG, "closeBtn click()");
                CloseApp();
            }
        });

        enableBtn = findViewById(R.id.btn_nmea_enable);
        enableBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    enableBtn.setBackgroundResource(R.drawable.button_bg);
                }
                else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    enableBtn.setBackgroundResource(R.drawable.button_down);
                }
                return false;
            }
        });
        enableBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After enabling, RefreshButton re-runs the existence tests so the enable/disable
                // pair reflects whatever EnableNmeaLog changed on storage; the result shows as
                // true or false.
                Boolean ans = MyUtility.getInstance().EnableNmeaLog();
                RefreshButton();
                msgTv.setText("Enable NMEA: " + ans.toString());
            }
        });

        disableBtn = findViewById(R.id.btn_nmea_disable);
        disableBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    disableBtn.setBackgroundResource(R.drawable.button_bg);
                }
                else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    disableBtn.setBackgroundResource(R.drawable.button_down);
                }
                return false;
            }
        });
        disableBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Boolean ans = MyUtility.getInstance().DisableNmeaLog();
                RefreshButton();
                msgTv.setText("Disable NMEA: " + ans.toString());
            }
        });

        deleteCommandBtn = findViewById(R.id.btn_delete_command);
        deleteCommandBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    deleteCommandBtn.setBackgroundResource(R.drawable.button_bg);
                }
                else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    deleteCommandBtn.setBackgroundResource(R.drawable.button_down);
                }
                return false;
            }
        });
        deleteCommandBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // first press asks for confirmation, second press deletes
                if (mPressTimes++ % 2 == 1) {
                    Boolean ans = MyUtility.getInstance().DelNmeaLog();
                    msgTv.setText("Delete Comamnd (NMEA) of AVN: " + ans.toString());
                } else {
                    msgTv.setText("Press again to Delete Comamnd (NMEA) of AVN");
                }
            }
        });

        copyCommandBtn = findViewById(R.id.btn_copy_command);
        copyCommandBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    copyCommandBtn.setBackgroundResource(R.drawable.button_bg);
                }
                else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    copyCommandBtn.setBackgroundResource(R.drawable.button_down);
                }
                return false;
            }
        });
        copyCommandBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copy is not gated by RefreshButton and can run in any state; only its boolean
                // result is shown.
                Boolean ans = MyUtility.getInstance().CopyNmeaLog();
                msgTv.setText("Copy Comamnd (NMEA) to USB: " + ans.toString());
            }
        });

        // Must come after all buttons are assigned, since RefreshButton uses enableBtn and
        // disableBtn.
        RefreshButton();
    }

    /**
     * Both buttons start disabled, and exactly one is enabled only if the external SD root test
     * passes: disable when the AVN Polnav test also passes, enable otherwise. If the first test
     * fails, both stay disabled.
     */
    private void RefreshButton() {
        SetButtonEnable(enableBtn, false);
        SetButtonEnable(disableBtn, false);

        if (MyUtility.getInstance().TestingExistedAtExtSdRoot()) {
            if (MyUtility.getInstance().TestingExistedAtAvnPolnav()) {
                SetButtonEnable(enableBtn, false);
                SetButtonEnable(disableBtn, true);

            } else {
                SetButtonEnable(enableBtn, true);
                SetButtonEnable(disableBtn, false);

            }
        }
    }


    /**
     * Keeps the enabled flag and the look in step: disabled buttons get the disable background
     * with grey text, enabled ones the normal background with white text. This also overwrites any
     * pressed background left by a touch listener.
     */
    private void SetButtonEnable(Button btn, Boolean enable) {
        btn.setEnabled(enable);
        if (enable == false) {
            btn.setBackgroundResource(R.drawable.button_disable);
            btn.setTextColor(Color.GRAY);
        } else {
            btn.setBackgroundResource(R.drawable.button_bg);
            btn.setTextColor(Color.WHITE);
        }
    }

    /**
     * Replaces the root layout's background only when MyUtility's model check returns true;
     * otherwise the layout's default stays.
     */
    private void changeBgImage() {
        RelativeLayout layout = findViewById(R.id.bg);
        if (MyUtility.getInstance().isLuxgen275()) {
            layout.setBackgroundResource(R.drawable.prileren_bg_1);
        }
    }

    private void AdjustFontSize() {
        Log.v(TAG, "AdjustFontSize()");
        // Body text and the four action buttons share one size, while the title and the close
        // button each get their own size from MyUtility.
        int textSize = MyUtility.getInstance().TextFontSize();
        titleTv.setTextSize(MyUtility.getInstance().TitleFontSize());
        msgTv.setTextSize(textSize);

        enableBtn.setTextSize(textSize);
        disableBtn.setTextSize(textSize);
        deleteCommandBtn.setTextSize(textSize);
        copyCommandBtn.setTextSize(textSize);
        closeBtn.setTextSize(MyUtility.getInstance().ButtonFontSize());
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP removes the activities above an existing MainActivity in the task,
     * and the EXIT extra is set to true; finish() then ends this screen as well.
     */
    private void CloseApp() {
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("EXIT", true);
        startActivity(intent);
        finish();
    }

}
