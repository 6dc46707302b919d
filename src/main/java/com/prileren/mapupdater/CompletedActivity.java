/*
 * Shows the completion screen with a Close button and a diagnostic Test button. A Test click calls
 * myTest, which writes the external SD root, the log path and whether that path is writable into
 * one text view; showSize then immediately replaces that text with display metrics, so only the
 * metrics stay on screen. Close returns to MainActivity with an EXIT extra and finishes this
 * activity.
 */
package com.prileren.mapupdater;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

public class CompletedActivity extends AppCompatActivity {

    /**
     * Tag used by the showSize logs; the click handlers log under a literal "CompletedActivity"
     * tag instead.
     */
    String TAG = "test";
    Button testBtn, closeBtn;
    TextView textView, textView5;
    TextView textViewTitle;
    int times = 0;

    /**
     * CLEAR_TOP plus the EXIT extra hands control back to MainActivity, and finish closes this
     * screen.
     */
    private void CloseApp(){
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("EXIT", true);
        startActivity(intent);
        finish();
    }

    private void RemoveTitleBar()
    {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RemoveTitleBar();
        setContentView(R.layout.activity_completed);
        init();
    }


    /**
     * Views are looked up before the listeners are set and before AdjustFontSize runs, since both
     * dereference these fields.
     */
    private void init(){
        textViewTitle = findViewById(R.id.tv_title_completed);
        textView = findViewById(R.id.textViewComp1) ;
        textView5 = findViewById(R.id.textView5);

        testBtn = findViewById(R.id.button_Completed_Test);
        testBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v("CompletedActivity", "test()" );
                myTest();
                // Order matters: showSize runs second, and because showMsg replaces the text, its
                // output is what stays visible.
                showSize();
            }
        });

        closeBtn = findViewById(R.id.button_Updating_Close);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v("CompletedActivity", "close button()" );
                CloseApp();
            }
        });

        if (MyUtility.getInstance().GetAdjustFont())
            AdjustFontSize();
    }

    private void AdjustFontSize()
    {
        textViewTitle.setTextSize( MyUtility.getInstance().TitleFontSize() );
        textView.setTextSize( MyUtility.getInstance().TextFontSize() );


        testBtn.setTextSize( MyUtility.getInstance().ButtonFontSize() );
        closeBtn.setTextSize( MyUtility.getInstance().ButtonFontSize() );
    }


    /**
     * Replaces the text view's whole content rather than appending to it.
     */
    private void showMsg(String msg){
        textView.setText(msg);
    }

    /**
     * Checks whether MyUtility's log path is writable and shows it together with the external SD
     * root.
     */
    private void myTest(){
        String logpath = MyUtility.getInstance().GetLogPath();
        Boolean ans = MyUtility.getInstance().IsWritable(logpath);
        showMsg("extsd=" + MyUtility.getInstance().GetExtSdRoot() +
                "\nlogpath=" + logpath +
                "\nwritable=" + Boolean.toString(ans));
    }


    /**
     * Builds a multi-line report, logging each line at info level as it is added, then shows the
     * whole report at once.
     */
    private void showSize()
    {
        String msg = "";
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int heightPixels = metrics.heightPixels;
        int widthPixels	 = metrics.widthPixels;
        int densityDpi = metrics.densityDpi;
        float xdpi= metrics.xdpi;
        float ydpi =metrics.ydpi;

        Log.i(TAG, "widthPixels  = " + widthPixels);
        msg = msg + "widthPixels  = " + widthPixels + "\n";
        Log.i(TAG, "heightPixels = " + heightPixels);
        msg = msg + "heightPixels = " + heightPixels + "\n";
        Log.i(TAG, "densityDpi   = " + densityDpi);
        msg = msg + "densityDpi   = " + densityDpi + "\n";
        Log.i(TAG, "xdpi         = " + xdpi);
        msg = msg + "xdpi         = " + xdpi + "\n";
        Log.i(TAG, "ydpi         = " + ydpi);
        msg = msg + "ydpi         = " + ydpi + "\n";

        // These Display getters give a second reading of the size next to the DisplayMetrics
        // values.
        int screenHeight = display.getHeight();
        int screenWidth = display.getWidth();
        Log.i(TAG, "screenHeight = " + screenHeight);
        msg = msg + "screenHeight = " + screenHeight + "\n";
        Log.i(TAG, "screenWidth  = " + screenWidth);
        msg = msg + "screenWidth  = " + screenWidth + "\n";

        // The orientation is the raw Configuration constant: 1 for portrait and 2 for landscape.
        int orientation = this.getResources().getConfiguration().orientation;
        Log.i(TAG, "orientation  = " + orientation);
        msg = msg + "orientation  = " + orientation + "\n";

        showMsg(msg);
    }



}
