/*
 * Offers installation of two APK files, one for navigation and one for this updater, each button
 * enabled only when MyUtility reports a non-empty new version string that differs from the
 * installed one. onCreate removes the title bar before inflating the layout, then InitComponents
 * wires touch feedback and click listeners, sets each install button's state through
 * SetButtonEnable, and applies the background. A click calls installAPP with 0 for navigation or 1
 * for the updater; installAPP looks up the file path in MyUtility and hands it to the system
 * installer through an ACTION_VIEW intent. Close returns to MainActivity with an EXIT extra.
 */
package com.prileren.mapupdater;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

public class ApkActivity extends AppCompatActivity {

    String TAG = "APK";

    private TextView textViewTitle;
    private TextView textViewInfo;
    private Button naviApkBtn;
    private Button mapUpdaterApkBtn;
    private Button closeBtn;


    /**
     * CLEAR_TOP removes the activities above MainActivity and passes EXIT set to true, then this
     * activity finishes.
     */
    private void CloseApp(){
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("EXIT", true);
        startActivity(intent);
        finish();
    }

    /**
     * Must run before setContentView, which is why onCreate calls it first.
     */
    private void RemoveTitleBar()
    {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RemoveTitleBar();
        setContentView(R.layout.activity_apk);
        init();
    }

    /**
     * Unlike the activation screen, Back here is handled by super, so the activity finishes
     * normally.
     */
    @Override
    public void onBackPressed()
    {
        Log.v(TAG, "onBackPressed()" );
        super.onBackPressed();
    }

    /**
     * Components are created first because AdjustFontSize uses the view fields assigned in
     * InitComponents.
     */
    private void init(){
        InitComponents();
        if (MyUtility.getInstance().GetAdjustFont())
            AdjustFontSize();
    }

    private void InitComponents()
    {
        textViewTitle = findViewById(R.id.tv_APK_Tiltle);
        textViewInfo = findViewById(R.id.tv_APK_1);
        textViewInfo.setText( getResources().getString(R.string.ind_upgrade_apk) );

        naviApkBtn = findViewById(R.id.button_APK_navi);
        naviApkBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v(TAG, "naviApkBtn onClick()");
                // 0 selects the navigation APK in installAPP.
                installAPP( 0 );
            }
        });

        naviApkBtn.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent event)
            {
                if (event.getAction() == MotionEvent.ACTION_UP)
                {
                    naviApkBtn.setBackgroundResource(R.drawable.button_bg);
                } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    naviApkBtn.setBackgroundResource(R.drawable.button_down);
                }
                return false;
            }
        });

        mapUpdaterApkBtn = findViewById(R.id.button_APK_mapupdater);
        mapUpdaterApkBtn.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent event)
            {
                if (event.getAction() == MotionEvent.ACTION_UP)
                {
                    mapUpdaterApkBtn.setBackgroundResource(R.drawable.button_bg);
                } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mapUpdaterApkBtn.setBackgroundResource(R.drawable.button_down);
                }
                return false;
            }
        });

        mapUpdaterApkBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v(TAG, "mapUpdaterApkBtn click");
                // Any value other than 0 selects the updater APK, because installAPP routes it
                // through the default branch.
                installAPP( 1 );
            }
        });

        closeBtn = findViewById(R.id.button_APK_Close);
        closeBtn.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent event)
            {
                if (event.getAction() == MotionEvent.ACTION_UP)
                {
                    closeBtn.setBackgroundResource(R.drawable.button_bg);
                } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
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


        Log.v(TAG, "navi ver: new = " + MyUtility.getInstance().NaviApkNewVersion() + " old=" + MyUtility.getInstance().NaviApkVersion());
        // compareTo != 0 only tests whether the strings differ, not whether one is newer; for
        // example, a new "1.9" against an installed "2.0" still enables the button, while an empty
        // new version always disables it.
        if ( !MyUtility.getInstance().NaviApkNewVersion().isEmpty() &&
             ( MyUtility.getInstance().NaviApkNewVersion().compareTo( MyUtility.getInstance().NaviApkVersion() )  != 0 ) )
            SetButtonEnable(naviApkBtn, true);
        else
            SetButtonEnable(naviApkBtn, false);

        // The installed updater version is the APP_VERSION string resource, not a value read from
        // the package manager.
        String version = getResources().getString( R.string.APP_VERSION );
        Log.v(TAG, "mapupdater ver: new = " + MyUtility.getInstance().MapUpdaterApkNewVersion() + " old=" + version );
        if ( !MyUtility.getInstance().MapUpdaterApkNewVersion().isEmpty() &&
             (MyUtility.getInstance().MapUpdaterApkNewVersion().compareTo( version ) != 0 ) )
            SetButtonEnable(mapUpdaterApkBtn, true);
        else
            SetButtonEnable(mapUpdaterApkBtn, false);

        changeBgImage();
    }

    /**
     * Sets both the enabled state and the look: a disabled button gets the disabled drawable with
     * gray text, and an enabled one gets the normal drawable with white text. The Boolean is
     * unboxed here, so callers pass literals.
     */
    private void SetButtonEnable(Button btn, Boolean enable){
        btn.setEnabled(enable);
            if (!enable){
                btn.setBackgroundResource(R.drawable.button_disable);
                btn.setTextColor(Color.GRAY);
            }else {
                btn.setBackgroundResource(R.drawable.button_bg);
                btn.setTextColor(Color.WHITE);
            }
    }

    private void changeBgImage(){
        RelativeLayout layout = findViewById(R.id.bg);
        if ( MyUtility.getInstance().isLuxgen275() )
            layout.setBackgroundResource(R.drawable.prileren_bg_1);
    }

    /**
     * Applies the three MyUtility size tiers (title, body text, buttons) and records the
     * adjustment in the MyUtility log.
     */
    private void AdjustFontSize()
    {
        Log.v(TAG, "AdjustFontSize()" );
        // get the width of window
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int screenWidthPixel  = displayMetrics.widthPixels;

        textViewTitle.setTextSize( MyUtility.getInstance().TitleFontSize() );
        textViewInfo.setTextSize( MyUtility.getInstance().TextFontSize() );

        naviApkBtn.setTextSize( MyUtility.getInstance().ButtonFontSize() );
        closeBtn.setTextSize( MyUtility.getInstance().ButtonFontSize() );
        mapUpdaterApkBtn.setTextSize( MyUtility.getInstance().ButtonFontSize() );
        MyUtility.getInstance().WriteLog("AdjustFontSize()");
    }

    /**
     * Maps the button number to a path in MyUtility, then either launches the installer or reports
     * the missing file on screen and in a toast.
     */
    private void installAPP( int apk_no )
    {
        String apkfile;
        Log.d(TAG, "installAPP("+apk_no+")" );
        switch (apk_no){
            case 0:
                apkfile = MyUtility.getInstance().NaviApkFile();
                break;
            default:
                apkfile = MyUtility.getInstance().MapUpdaterApkFile();
                break;
        }

        File file = new File(apkfile);
        // The existence check runs before any intent is built, so a missing path shows the error
        // text and a long toast instead of starting an activity.
        if ( file.exists() ) {
            textViewInfo.setText("APK File: " + apkfile + "\nStarting installaltion ...");
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The APK MIME type directs the ACTION_VIEW intent to the system package installer.
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
            startActivity(intent);
        }
        else
        {
            textViewInfo.setText("Error (APK File not found) " + apkfile );
            Toast.makeText(getApplicationContext(), "APK File not found: "+apkfile, Toast.LENGTH_LONG).show();
        }
    }

}
