/*
 * Shows an activation screen that checks a typed code against one computed from the device id and
 * a package id, and opens UpdatingActivity on a match. onCreate strips the title bar before
 * inflating the layout, then init wires the views through InitComponents and optionally rescales
 * fonts. The device id comes from MyUtility and the package id from the native helper, given the
 * model name and external-SD map version. Both values are shown in non-focusable fields, and the
 * click handler reads them back from those fields as the inputs for the expected code. A matching
 * code is stored through MyUtility before the next screen starts.
 */
package com.prileren.mapupdater;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ActivationActivity extends AppCompatActivity {

    String TAG = "Activation";
    /**
     * The native helper is used twice: once in InitComponents to derive the package id, and again
     * in the update-button handler to compute the expected activation code.
     */
    private myNDK m_ndk = new myNDK();

    private TextView titleTv;
    private Button closeBtn;
    private Button mapUpdateBtn;
    private EditText deviceIdEt,mapVersionEt,activationCodeEt;
    private TextView deviceIdTv,mapVersionTv,activationCodeTv;

    /**
     * requestWindowFeature must run before setContentView, so onCreate calls this first; after
     * content is set, Android throws instead of applying the feature.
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
        setContentView(R.layout.activity_activation);
        Log.v(TAG, "onCreate()");
        init();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.v(TAG, "onDestroy()" );
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.v(TAG, "onResume()" );
    }

    /**
     * super is not called, so Back is swallowed here; the user can leave only through Close or a
     * successful activation.
     */
    @Override
    public void onBackPressed()
    {
        Log.v(TAG, "onBackPressed()" );
        // do nothing
    }

    /**
     * InitComponents must run before AdjustFontSize, because the font code dereferences view
     * fields that are assigned there.
     */
    private void init(){
        Log.v(TAG, "init()" );
        InitComponents();
        if (MyUtility.getInstance().GetAdjustFont())
            AdjustFontSize();
    }

    private void InitComponents()
    {
        changeBgImage();
        titleTv = (TextView)findViewById(R.id.tv_Activation_Tiltle);

        deviceIdTv = (TextView)findViewById(R.id.tv_activation_deviceId);
        mapVersionTv = (TextView)findViewById(R.id.tv_activation_mapVersion);
        activationCodeTv = (TextView)findViewById(R.id.tv_activation_key);

        deviceIdEt = (EditText)findViewById(R.id.editText_activation_deviceId);
        mapVersionEt = (EditText)findViewById(R.id.editText_activation_mapVersion);
        activationCodeEt = (EditText)findViewById(R.id.editText_activation_key);

        // The device-id and package-id fields are display-only, since their text is later read
        // back as the inputs for the expected code.
        deviceIdEt.setFocusable(false);
        mapVersionEt.setFocusable(false);

        deviceIdEt.setText(MyUtility.getInstance().GetDeviceId());
        String model = MyUtility.getInstance().GetModelName();
        String map_version = MyUtility.getInstance().GetExtSdMapVersion();
        // The second field therefore holds the upper-cased package id, not the raw map version,
        // and that text is what activationCode receives on click.
        String packageId = m_ndk.packageId(model, map_version);
        packageId = packageId.toUpperCase();
        mapVersionEt.setText(packageId);

        Log.v(TAG, "model=" + model );
        Log.v(TAG, "map_version=" + map_version );
        Log.v(TAG, "==> packageId=" + packageId );

        // Tapping the code field restores the normal title, which clears an earlier "incorrect
        // code" message before the user retypes.
        activationCodeEt.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                titleTv.setText(getResources().getString(R.string.title_activation));
            }
        });

        closeBtn = (Button)findViewById(R.id.button_activation_close);
        // Swaps the background on press and release for visual feedback; returning false lets the
        // event continue, so the click listener below still fires.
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

        mapUpdateBtn= (Button)findViewById(R.id.button_activation_start);
        mapUpdateBtn.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent event)
            {
                if (event.getAction() == MotionEvent.ACTION_UP)
                {
                    mapUpdateBtn.setBackgroundResource(R.drawable.button_bg);
                } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mapUpdateBtn.setBackgroundResource(R.drawable.button_down);
                }
                return false;
            }
        });

        // Validation runs in two stages: a format check through ChecksumValid first, and only if
        // that passes, a comparison with the code computed from the two displayed fields.
        mapUpdateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Upper-casing makes the comparison case-insensitive against the upper-cased
                // computed code; for example "ab12cd34" is compared as "AB12CD34".
                String inputActCode = activationCodeEt.getText().toString().toUpperCase();

                if (!MyUtility.getInstance().ChecksumValid( inputActCode,  8) ){
                    titleTv.setText(getResources().getString(R.string.ind_incorrect_activationCode));
                    MyUtility.getInstance().WriteLog("inputActCode=" + inputActCode + " (format error)");
                    Log.v(TAG, "mapUpdateBtn click => inputActCode=" + inputActCode + " (format error)");
                }
                else
                {
                    Log.v(TAG, "mapUpdateBtn click => inputActCode=" + inputActCode + " (format ok)");
                    String actCode = m_ndk.activationCode(deviceIdEt.getText().toString(), mapVersionEt.getText().toString() );
                    actCode = actCode.toUpperCase();
                    MyUtility.getInstance().WriteLog("My JNI actCode computed");
                    Log.v(TAG, "device_id: " + deviceIdEt.getText().toString());
                    Log.v(TAG, "map_version: " + mapVersionEt.getText().toString());
                    Log.v(TAG, "mapUpdateBtn click=> actCode computed");
                    // On a match, the code goes to both SetActivationCode and WriteActivationCode
                    // before switching screens; on a mismatch, the stored code is reset to an
                    // empty string so that no earlier value survives.
                    if ( (actCode != null) && actCode.equals(inputActCode) ){
                        MyUtility.getInstance().SetActivationCode( actCode );
                        MyUtility.getInstance().WriteActivationCode( actCode );
                        changeToUpdatingActivity();
                    }
                    else
                    {
                        MyUtility.getInstance().SetActivationCode( "" );
                        titleTv.setText(getResources().getString(R.string.ind_incorrect_activationCode));
                    }
                }
            }
        });

    }

    /**
     * The alternate background applies only when isLuxgen275 is true; otherwise the layout's own
     * background stays.
     */
    private void changeBgImage(){
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.bg);
        if ( MyUtility.getInstance().isLuxgen275() )
            layout.setBackgroundResource(R.drawable.prileren_bg_1);
    }

    /**
     * Three size tiers come from MyUtility: title size for the heading, text size for labels and
     * fields, and button size for both buttons.
     */
    private void AdjustFontSize(){
        Log.v(TAG, "AdjustFontSize()");
        titleTv.setTextSize( MyUtility.getInstance().TitleFontSize() );
        deviceIdTv.setTextSize( MyUtility.getInstance().TextFontSize());
        mapVersionTv.setTextSize( MyUtility.getInstance().TextFontSize());
        activationCodeTv.setTextSize( MyUtility.getInstance().TextFontSize());
        deviceIdEt.setTextSize( MyUtility.getInstance().TextFontSize());
        mapVersionEt.setTextSize( MyUtility.getInstance().TextFontSize());
        activationCodeEt.setTextSize( MyUtility.getInstance().TextFontSize());
        mapUpdateBtn.setTextSize( MyUtility.getInstance().ButtonFontSize());
        closeBtn.setTextSize( MyUtility.getInstance().ButtonFontSize());
    }

    /**
     * startActivity returns before the new activity is created, so the map-update-finished flag is
     * already false when UpdatingActivity starts; this activity is not finished and stays on the
     * back stack.
     */
    private void changeToUpdatingActivity(){
        Intent toy = new Intent(this, UpdatingActivity.class);
        startActivity(toy);
        MyUtility.getInstance().SetMapUpdateFinish( false );
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP brings an existing MainActivity to the front and removes the
     * activities above it, and the intent passes an EXIT extra of true; finish then ends this
     * screen too.
     */
    private void CloseApp(){
        Intent intent1 = new Intent(getApplicationContext(), MainActivity.class);
        intent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent1.putExtra("EXIT", true);
        startActivity(intent1);
        finish();
    }


}
