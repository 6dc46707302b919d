/*
 * Main screen of the map updater: it polls once a second for removable storage and, each time
 * storage appears, asks the shared MyUtility instance for the map and key status to decide which
 * action buttons to enable. onCreate runs init, which wires the buttons, starts the polling
 * Runnable and binds the remote navigation service. Every button starts disabled; ExtSdInsert and
 * ExtSdRemove then enable or disable them as storage comes and goes. Before moving to another
 * screen, the change methods ask the bound service to exit navigation when configuration allows
 * it. Storage root, map status and font sizes all live in the MyUtility singleton, which this
 * activity reads and updates.
 */
package com.prileren.mapupdater;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.prileren.polnav6.IPolnavELService;

import java.io.File;

public class MainActivity extends AppCompatActivity {

	String TAG = "main";
	/**
	 * Gates the per-tick log in updateTimer; when false the timer logs nothing.
	 */
	Boolean mDebug = false;
	
	private TextView textViewTitle;
	private TextView textViewInfo;
	private TextView textViewSdStatus;
	private TextView textViewDbg;
	private Button	 getInfoBtn;
	private Button	 closeBtn;
	private Button   mapUpdateBtn;
	private Button   licenseBtn;
	private Button   apkBtn;
	private Button   testBtn;

	/**
	 * Runs updateTimer on the main thread, so the timer's UI updates need no extra thread
	 * switching.
	 */
	private Handler m_handler = new Handler();
	/**
	 * Set in InitTimer and read only by the debug log, which prints how many milliseconds have
	 * passed since the timer started.
	 */
	private Long m_startTime;
	
	/**
	 * Stays null until the service connection delivers the expected binder, and goes back to null
	 * on disconnect; ExitNavi checks it before every remote call.
	 */
	private IPolnavELService mService = null;
    private RemoteServiceConnection m_conn = null;

    private String m_indication = "";
    /**
     * Filled from the APP_VERSION resource; it is shown as "v" plus the version and also used as
     * the current version in the apk comparison in ExtSdInsert.
     */
    private String m_version = "";

    /**
     * Refreshed from MyUtility.SameMap() on every storage insertion; when true, a map update click
     * asks for confirmation before moving on.
     */
    private Boolean m_sameMapVersion = false;

    /**
     * Must run before setContentView, because requestWindowFeature is rejected once content has
     * been added.
     */
    private void RemoveTitleBar(){
    	this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    	this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
    			WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RemoveTitleBar();
        setContentView(R.layout.activity_main);
        Log.v(TAG, "onCreate()");

	    Intent intent = getIntent();
	    // A caller can start this activity with EXIT=true to close it at once, before any views,
	    // timer or service binding are set up.
	    boolean exit = intent.getBooleanExtra("EXIT", false);
	    if (exit)
		    finish();
	    else {
		    init();
		    changeBgImage();
	    }
    }

	private void changeBgImage() {
		RelativeLayout layout = findViewById(R.id.bg);
		// The default background is replaced only when MyUtility's model check returns true.
		if (MyUtility.getInstance().isLuxgen275())
			layout.setBackgroundResource(R.drawable.prileren_bg_1);
	}
    
	@Override
	public void onDestroy() {
		// Removing the posted callback stops updateTimer from rescheduling itself after the
		// activity is gone.
		m_handler.removeCallbacks(updateTimer);
		unbindAIDL();
		super.onDestroy();
		Log.v(TAG, "onDestroy()");
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Log.v(TAG, "onResume()");
	}

    /**
     * Does not call super, so the back key never closes this screen; only the close button calls
     * finish().
     */
    @Override
    public void onBackPressed() {
		Log.v(TAG, "onBackPressed");
    }    

    private void init(){
    	Log.v(TAG, "init()");
    	InitComponents();
		// Font sizes are only scaled when MyUtility asks for it; otherwise the layout's sizes
		// stay.
		if (MyUtility.getInstance().GetAdjustFont())
	    	AdjustFontSize();
		
        InitTimer();
		showSize();

		// Binding starts here, so mService may still be null when a button is first pressed;
		// ExitNavi handles that case.
		initAIDL();
    }

	private void InitComponents() {
		
		textViewTitle   = findViewById(R.id.tv_Main_Tiltle);
		textViewSdStatus = findViewById(R.id.tv_Main_SdStatus);
		textViewInfo    = findViewById(R.id.tv_Main_Info);
		textViewDbg      = findViewById(R.id.tv_Main_DebugInfo);
		textViewDbg.setText("");
		TextView tv_version = findViewById(R.id.tv_Main_Version);
		m_version  = getResources().getString(R.string.APP_VERSION);
		tv_version.setText("v" + m_version);

		getInfoBtn       = findViewById(R.id.button_Main_GetInfo);
		getInfoBtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {	//get information
				// Success is judged only by whether carinfo/pinfo.txt exists under the storage
				// root after the copy, not by a return value. On success the button disables
				// itself so the copy is not repeated; on failure it stays enabled for another try.
				MyUtility.getInstance().CopyDeviceInfoToSD();	//copy deviceinfo to carinfo\pinfo.txt
				String pinfo = MyUtility.getInstance().GetExtSdRoot() + "/carinfo/pinfo.txt";
				if (new File(pinfo).exists()) {
					textViewTitle.setText(getResources().getString(R.string.title_get_info_ok));
					textViewInfo.setText(getResources().getString(R.string.ind_get_key));
					SetButtonEnable(getInfoBtn, false);
				}
				else {
					textViewInfo.setText(getResources().getString(R.string.ind_pinfo_txt_not_found));
					SetButtonEnable(getInfoBtn, true);
				}
			}				
		});

		getInfoBtn.setOnTouchListener(new View.OnTouchListener() {
		    @Override
		    public boolean onTouch(View v, MotionEvent event) {
		        if(event.getAction()==MotionEvent.ACTION_UP) 
		        	getInfoBtn.setBackgroundResource(R.drawable.button_bg);
		        else if(event.getAction()==MotionEvent.ACTION_DOWN) 
		        	getInfoBtn.setBackgroundResource(R.drawable.button_down);
		        // Returning false leaves the event unconsumed, so the click listener still fires
		        // after the background swap.
		        return false;
		    }
		});
		
		// The button starts disabled; ExtSdInsert enables it only for the no-key or no-map
		// statuses.
		SetButtonEnable(getInfoBtn, false);

		closeBtn = findViewById(R.id.button_Updating_Close);
		closeBtn.setOnTouchListener(new View.OnTouchListener() {
		    @Override
		    public boolean onTouch(View v, MotionEvent event) {
		        if(event.getAction()==MotionEvent.ACTION_UP) 
		        	closeBtn.setBackgroundResource(R.drawable.button_bg);
		        else if(event.getAction()==MotionEvent.ACTION_DOWN) 
		        	closeBtn.setBackgroundResource(R.drawable.button_down);
		        return false;
		    }
		});
		
		closeBtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Log.v(TAG, "closeBtn click()");
				finish();
			}				
		});

		mapUpdateBtn     = findViewById(R.id.button_Main_UpdateMap);
		mapUpdateBtn.setOnTouchListener(new View.OnTouchListener() {
		    @Override
		    public boolean onTouch(View v, MotionEvent event) {
		        if(event.getAction()==MotionEvent.ACTION_UP) 
		        	mapUpdateBtn.setBackgroundResource(R.drawable.button_bg);
		        else if(event.getAction()==MotionEvent.ACTION_DOWN) 
		        	mapUpdateBtn.setBackgroundResource(R.drawable.button_down);
		        return false;
		    }
		});

		mapUpdateBtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Activation mode takes priority over the map check; next, a same-version map asks
				// for confirmation, and any other case goes straight to the updating screen.
				if( MyUtility.getInstance().ActivationMode()) {
					Log.v(TAG, "Activation Mode => change page to activation");
					MyUtility.getInstance().WriteLog("Activation Mode");
					changeToActivationActivity();
				}
				else if (m_sameMapVersion)
					showUpdateDialog();
				else {
					changeToUpdatingActivity();
				}
				Log.v(TAG, "mapUpdateBtn click");
			}				
		});
		SetButtonEnable(mapUpdateBtn, false);    

		licenseBtn       = findViewById(R.id.button_Main_License);
		licenseBtn.setOnTouchListener(new View.OnTouchListener() {
		    @Override
		    public boolean onTouch(View v, MotionEvent event) {
		        if(event.getAction()==MotionEvent.ACTION_UP) 
		        	licenseBtn.setBackgroundResource(R.drawable.button_bg);
		        else if(event.getAction()==MotionEvent.ACTION_DOWN) 
		        	licenseBtn.setBackgroundResource(R.drawable.button_down);
		        return false;
		    }
		});
		licenseBtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Only a successful install moves on; a failed one leaves the screen and buttons
				// unchanged.
				Boolean ans = MyUtility.getInstance().InstallLicense();
				Log.v(TAG, "licenseBtn click => " + ans);
				if (ans)
					changeToCompletedActivity();
			}				
		});
		
		apkBtn           = findViewById(R.id.button_Main_APK);
		apkBtn.setOnTouchListener(new View.OnTouchListener() {
		    @Override
		    public boolean onTouch(View v, MotionEvent event) {
		        if(event.getAction()==MotionEvent.ACTION_UP) 
		        	apkBtn.setBackgroundResource(R.drawable.button_bg);
		        else if(event.getAction()==MotionEvent.ACTION_DOWN) 
		        	apkBtn.setBackgroundResource(R.drawable.button_down);
		        return false;
		    }
		});		
		
		apkBtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Log.v(TAG, "apkBtn click");
				changeToApkActivity();
			}				
		});
		
    	testBtn  = findViewById(R.id.button_Main_Test);
    	testBtn.setOnTouchListener(new View.OnTouchListener() {
		    @Override
		    public boolean onTouch(View v, MotionEvent event) {
		        if(event.getAction()==MotionEvent.ACTION_UP) 
		        	testBtn.setBackgroundResource(R.drawable.button_bg);
		        else if(event.getAction()==MotionEvent.ACTION_DOWN) 
		        	testBtn.setBackgroundResource(R.drawable.button_down);
		        return false;
		    }
		}); 	
    	
    	testBtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Log.v(TAG, "testBtn click");
				// With no network only a toast is shown. Otherwise the presence of
				// mapupdater/test.txt on the storage root picks the screen: the test screen if the
				// file exists, the download screen if it does not.
				if (NetworkUtil.getConnectivityStatus(getApplicationContext()) == NetworkUtil.TYPE_NOT_CONNECTED) {
					String status = "Not connected to Internet";
		            Toast.makeText(getApplicationContext(), status, Toast.LENGTH_LONG).show();
		        }
				else {
					String testTxt = MyUtility.getInstance().GetExtSdRoot() + "/mapupdater/test.txt";
            		if (!new File(testTxt).exists()    ) 
            			changeToDownloadActivity();
            		else
            			changeToTestActivity();					
				}				
			}				
		});
    	Log.v(TAG, "GetDebugMode()=" + MyUtility.getInstance().GetDebugMode());
		if (MyUtility.getInstance().GetDebugMode())
		 	textViewDbg.setText("SD_USB ROOT=" +MyUtility.getInstance().GetExtSdRoot());

    	// DisableAllButtons leaves closeBtn and testBtn alone, so those two stay usable whatever
    	// the storage state.
    	DisableAllButtons();
    	
    	VisibleButtonsByConfig();

    	myNDK ndk = new myNDK();
    	// The native result is only written to the log; nothing else in this class depends on it.
    	String jnivalue = ndk.getMycstring("my_map_version", "p2", "md5");
    	if (jnivalue == null)
    		MyUtility.getInstance().WriteLog("My JNI return null");
    	else {
    		MyUtility.getInstance().WriteLog("My JNI=" + jnivalue);
        	Log.v(TAG, "My JNI=" + jnivalue);
    	}
	}

    private void changeToTestActivity() {
    	// Each change method that leaves for an update-related screen first asks navigation to
    	// exit through the bound service, when configuration allows it.
    	ExitNavi();
		Intent intent = new Intent(this, TestActivity.class);
		startActivity(intent);
		// Resets the shared finish flag after starting the new screen; the download and updating
		// changes do the same.
		MyUtility.getInstance().SetMapUpdateFinish(false);
    }

	private void changeToNmeaActivity() {
		ExitNavi();
		Intent intent = new Intent(this, NmeaActivity.class);
		startActivity(intent);
	}

    private void changeToDownloadActivity() {
    	ExitNavi();
		Intent intent = new Intent(this, DownloadActivity.class);
		startActivity(intent);
		MyUtility.getInstance().SetMapUpdateFinish(false);
    }
    
    private void changeToUpdatingActivity() {
    	ExitNavi();
		Intent intent = new Intent(this, UpdatingActivity.class);
		startActivity(intent);
		MyUtility.getInstance().SetMapUpdateFinish(false);
    }

    /**
     * No new screen is started here: the license result is shown on this screen and every action
     * button is disabled, leaving only close and test.
     */
    private void changeToCompletedActivity() {
    	ExitNavi();
    	showMsg(textViewTitle, getResources().getString(R.string.title_license_success));
    	textViewInfo.setText(getResources().getString(R.string.ind_license_success));
		DisableAllButtons();

    }

    /**
     * This is the only change method that does not call ExitNavi before starting its screen.
     */
    private void changeToApkActivity() {
		Intent intent = new Intent(this, ApkActivity.class);
		startActivity(intent);
    }

	private void changeToActivationActivity() {
    	ExitNavi();
		Intent intent = new Intent(this, ActivationActivity.class);
		startActivity(intent);
    }

    /**
     * Offers Yes to continue to the updating screen; No has an empty handler, so the dialog just
     * closes.
     */
    public void showUpdateDialog() {
    	// show alert dialog
    	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        // set dialog message
        alertDialogBuilder.setMessage(getResources().getString(R.string.same_map_version));
        alertDialogBuilder.setPositiveButton(getResources().getString(R.string.btn_yes),new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
            	changeToUpdatingActivity();
            }
        });          
        alertDialogBuilder.setNegativeButton(getResources().getString(R.string.btn_no),new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        // create alert dialog
        final android.support.v7.app.AlertDialog alertDialog = alertDialogBuilder.create();
        // show it
        alertDialog.show();
        
        // The font changes come after show() because the message and button views are only created
        // when the dialog is shown; before that, findViewById on the dialog would find nothing.
        if (MyUtility.getInstance().GetAdjustFont()) {
        	TextView textView = alertDialog.findViewById(android.R.id.message);
        	textView.setTextSize(MyUtility.getInstance().TextFontSize());
        	
        	Button button = alertDialog.findViewById(android.R.id.button1);
        	button.setTextSize(MyUtility.getInstance().TextFontSize());
        	
        	Button button1 = alertDialog.findViewById(android.R.id.button2);
        	button1.setTextSize(MyUtility.getInstance().TextFontSize());	
        }     
    }

	/**
	 * Keeps the enabled state and the look in step: disabled means the grey background and grey
	 * text, enabled means the normal background and white text.
	 */
	private void SetButtonEnable(Button btn, Boolean enable) {
		btn.setEnabled(enable);
		if (!enable) {
    		btn.setBackgroundResource(R.drawable.button_disable);
    		btn.setTextColor(Color.GRAY);
    	}
    	else {
    		btn.setBackgroundResource(R.drawable.button_bg);
    		btn.setTextColor(Color.WHITE);
    	}    
	}

	int m_extsdExist = 0;	//1:exist; -1:removed; 0:unknown
    
    private void InitTimer() {    	
    	// Starting from 0 (unknown) means the first tick always runs either ExtSdInsert or
    	// ExtSdRemove, since neither 1 nor -1 matches.
    	m_extsdExist = 0;	// reset details
    	
		//check every 1 second
        m_startTime = System.currentTimeMillis();
		// Removing any pending callback first keeps a second call from running two timer chains at
		// once.
		m_handler.removeCallbacks(updateTimer);
		m_handler.postDelayed(updateTimer, 1000);    	
    }
    
    /**
     * Each tick finds a storage root if none is known, runs the insert or remove handler only when
     * presence changes, updates the blinking status and posts itself again one second later.
     * Trace: the first tick with storage present runs ExtSdInsert and sets 1, and later ticks skip
     * it. A removal then runs ExtSdRemove once and sets -1, and clearing the root makes the next
     * ticks search with FindExtSD again.
     */
    private Runnable updateTimer = new Runnable() {
		  public void run() {
			  if( mDebug ) Log.v(TAG, "updateTimer(), diff=" + (System.currentTimeMillis()-m_startTime));
				String findroot = "";
				// Searching only while the root is empty avoids scanning the candidate paths every
				// second once a root is known.
				if( MyUtility.getInstance().GetExtSdRoot().isEmpty() ) {
					findroot = FindExtSD();
					if( !findroot.isEmpty() )
						MyUtility.getInstance().SetExtSdRoot(findroot);
				}

				if(! MyUtility.getInstance().ExtSdExisted()) {							
					if (-1 != m_extsdExist) 
						ExtSdRemove();
					m_extsdExist =  -1;
				}
				else {
					if (1 != m_extsdExist)
						ExtSdInsert();
					m_extsdExist =  1;
				}				
				
				flashResult();
			  
			  m_handler.postDelayed(this, 1000);
		  }
    };

    /**
     * Toggled on every tick, so while storage is missing or unknown the status text is visible for
     * one second and hidden the next.
     */
    Boolean m_flash = true;

	private void flashResult() {
    	if (m_extsdExist != 1)	{	//sd_removed or unknown
    		if (m_flash)
    			textViewSdStatus.setVisibility(View.VISIBLE);
			else
				textViewSdStatus.setVisibility(View.INVISIBLE);
    	}
    	else
			textViewSdStatus.setVisibility(View.VISIBLE);
    	
    	m_flash = !m_flash;
    }

	private void ExtSdRemove() {
		MyUtility.getInstance().WriteLog("ExtSd Remove");
		// ext sd removed
		String msg = getResources().getString(R.string.sd_removed);		
		showMsg(textViewSdStatus, msg);
		textViewInfo.setText(getResources().getString(R.string.ind_insert_sd));
		
		DisableAllButtons();
		
		// Clearing the root makes updateTimer search for a new root on its following ticks.
		MyUtility.getInstance().SetExtSdRoot("");
	}
	
	/**
	 * Null checks let this run even when the button fields have not been looked up yet.
	 */
	private void DisableAllButtons(){
		if( null != getInfoBtn ) SetButtonEnable(getInfoBtn, false);
		if( null != mapUpdateBtn ) SetButtonEnable(mapUpdateBtn, false);
		if( null != licenseBtn ) SetButtonEnable(licenseBtn, false);
		if( null != apkBtn ) SetButtonEnable(apkBtn, false);
		
	}
	
	/**
	 * Uses INVISIBLE rather than GONE, so hidden buttons still take up their space in the layout.
	 */
	private void VisibleButtonsByConfig() {
		if( null != apkBtn ) {
			if( MyUtility.getInstance().CanUpgradeSoftware() )
				apkBtn.setVisibility(View.VISIBLE);
			else
				apkBtn.setVisibility(View.INVISIBLE);
		}
		
		if( null != licenseBtn ) {
			if( MyUtility.getInstance().CanInstallKey() )
				licenseBtn.setVisibility(View.VISIBLE);
			else
				licenseBtn.setVisibility(View.INVISIBLE);
		}

		if( null != testBtn ) {
			if( MyUtility.getInstance().OnlineDownloadMode() )
				testBtn.setVisibility(View.VISIBLE);
			else
				testBtn.setVisibility(View.INVISIBLE);
		}
	}
	
	private void ExtSdInsert() {  
		
		// ext sd inserted
    	MyUtility.getInstance().WriteLog("ExtSd Insert");
		// Button visibility is set again on each insertion from the MyUtility checks for software
		// upgrade, key install and online download.
		VisibleButtonsByConfig();
    	String msg = getResources().getString(R.string.sd_inserted);
        showMsg(textViewSdStatus, msg);
        Log.v(TAG, msg);

        // Clearing every button first means only the one button chosen by the map status below
        // ends up enabled.
        DisableAllButtons();	//disable all button before judgement
        
        m_sameMapVersion = MyUtility.getInstance().SameMap();
        
        showMsg(textViewTitle, getResources().getString(R.string.title_welcome_to_map_update));
        
        Boolean firstLicense = false;
        Boolean bCanInstallKey = MyUtility.getInstance().CanInstallKey();
        // A device counts as licensed for the first time when keys can be installed, the storage
        // holds a key and the device has none; only then do the two storage-key statuses offer the
        // license button instead of map update.
        if( bCanInstallKey && MyUtility.getInstance().ExtSdKeyExisted() && ! MyUtility.getInstance().AvnKeyExisted() ) {
			firstLicense = true;
        	MyUtility.getInstance().WriteLog("The device is first time licensed");
		}
        
        switch( MyUtility.getInstance().MapStatus() ) {
        	case SameMapWithAvnKey: // avn key existed, 
        		showMsg(textViewTitle, getResources().getString(R.string.title_no_need_update));
        		textViewInfo.setText(getResources().getString(R.string.ind_same_map));
        		SetButtonEnable(mapUpdateBtn, true);
        		break;
          	// A model mismatch enables no button and shows the model name in the storage status
          	// line.
          	case DiffModel:	// model mismatch
          		showMsg(textViewTitle, getResources().getString(R.string.title_map_incorrect));
          		showMsg(textViewSdStatus, "Model: " + MyUtility.getInstance().GetModelName());
          		showMsg(textViewInfo, getResources().getString(R.string.ind_diff_model));
          		break;
          	case DiffMapWithAvnKey: // map version mismatch
          		textViewInfo.setText(getResources().getString(R.string.ind_press_map_update));
          		SetButtonEnable(mapUpdateBtn, true);
          		break;
          	case SameMapWithExtSdKey:
          		if( firstLicense ) {	// first time
          			textViewInfo.setText(getResources().getString(R.string.ind_press_map_update_license));
              		SetButtonEnable(licenseBtn, true);
          		}
          		else {
	          		textViewInfo.setText(getResources().getString(R.string.ind_press_map_update));
	          		SetButtonEnable(mapUpdateBtn, true);
          		}
          		break;
          	case DiffMapWithExtSdKey:
          		if( firstLicense ) {	// first time
          			textViewInfo.setText(getResources().getString(R.string.ind_press_map_update_license));
              		SetButtonEnable(licenseBtn, true);
          		}
          		else {
	          		textViewInfo.setText(getResources().getString(R.string.ind_press_map_update));
	          		SetButtonEnable(mapUpdateBtn, true);
          		}
          		break;
        	case ExtSdNoMap:
        		textViewInfo.setText(getResources().getString(R.string.ind_press_get_info));
        		SetButtonEnable(getInfoBtn, true);
        		break;
        	case SameMapNoKey:
        		textViewInfo.setText(getResources().getString(R.string.ind_press_get_info));
        		SetButtonEnable(getInfoBtn, true);
        		break;
         	case DiffMapNoKey:
         		textViewInfo.setText(getResources().getString(R.string.ind_press_get_info));
        		SetButtonEnable(getInfoBtn, true);
        		break;     		        		
        	default:
        		showMsg(textViewInfo, "unknown map status ! ");
        		break;
        }
    	
    	MyUtility.getInstance().FindApkFileAndVersion();
    	String naviNew = MyUtility.getInstance().NaviApkNewVersion();
        String naviOld = MyUtility.getInstance().NaviApkVersion();
        String mapUpdaterNew = MyUtility.getInstance().MapUpdaterApkNewVersion();
        String mapUpdaterOld = m_version;
        
        // The apk button turns on when either new version string is non-empty and differs from the
        // current one. This is an inequality test, not an ordering: a new version of "1.2" against
        // a current "1.3" still enables it.
        if( ( !naviNew.isEmpty() && ( (naviNew.compareTo(naviOld) != 0)) )
        		||
        	( !mapUpdaterNew.isEmpty() && ( ( mapUpdaterNew.compareTo(mapUpdaterOld) != 0) ) ) )
        		SetButtonEnable(apkBtn, true);

        	MyUtility.getInstance().WriteLog("Navi New APK=" + MyUtility.getInstance().NaviApkNewVersion() + ", Old=" + MyUtility.getInstance().NaviApkVersion());
        
        // In NMEA mode the insert handling ends by moving straight to the NMEA screen, after the
        // buttons are set.
        if(MyUtility.getInstance().isNmeaMode())
        	changeToNmeaActivity();
    }

	/**
	 * Returns the first candidate path that exists and lists at least one entry. For example, if
	 * "/udisk" exists but is empty and "/mnt/extsd" holds files, the result is "/mnt/extsd". If no
	 * candidate qualifies, it falls back to the SECONDARY_STORAGE environment variable and returns
	 * "" when that is unset.
	 */
	private String FindExtSD() {
		String extsd = "";
		String[] extsdArray = {"/udsik/single", "/udisk", "/mnt/extsd", "/mnt/usb4", "/storage/extSdCard", "/extsd0",
				"/storage/MicroSD", "/storage/extsd", "/storage/extsd1", "/Removable/MicroSD"};
		for( int x = 0; x < extsdArray.length; x++ ) {
			if( new File(extsdArray[x]).exists() ) {
				File file = new File(extsdArray[x]);
				try {
					// listFiles returns null for a path it cannot read; the resulting
					// NullPointerException is caught, so that path is skipped.
					File[] list = file.listFiles();
					if( list.length > 0 ) {
						extsd = extsdArray[x];
					}
				}
				catch( NullPointerException e ) {
					
				}
				
				if( !extsd.isEmpty() )
					break;
			}
		}
		
		if( extsd.isEmpty() ) {	// can't find extsd, use the system function to find
			extsd = System.getenv("SECONDARY_STORAGE");
			if( null == extsd )	extsd = "";		
		}
		
		return extsd;
	}
    
    private void AdjustFontSize() {
    	Log.v(TAG, "AdjustFontSize()");
    	DisplayMetrics metrics = new DisplayMetrics();
    	getWindowManager().getDefaultDisplay().getMetrics(metrics);

    	int widthPixels  = metrics.widthPixels;
    	int heightPixels = metrics.heightPixels;
    	int density      = metrics.densityDpi;
    	// The metrics must reach MyUtility before the font sizes are read, because the size
    	// getters that follow come from the same instance.
    	MyUtility.getInstance().SetWidthPixels(widthPixels, heightPixels, density);
    	
		textViewTitle.setTextSize(MyUtility.getInstance().TitleFontSize());
		textViewSdStatus.setTextSize(MyUtility.getInstance().TextFontSize());
		textViewInfo.setTextSize(MyUtility.getInstance().TextFontSize());
		textViewDbg.setTextSize(MyUtility.getInstance().TextFontSize());
		getInfoBtn.setTextSize(MyUtility.getInstance().ButtonFontSize());
		closeBtn.setTextSize(MyUtility.getInstance().ButtonFontSize());
		mapUpdateBtn.setTextSize(MyUtility.getInstance().ButtonFontSize());
		licenseBtn.setTextSize(MyUtility.getInstance().ButtonFontSize());
		apkBtn.setTextSize(MyUtility.getInstance().ButtonFontSize());
		
		TextView textViewVersion = findViewById(R.id.tv_Main_Version);			
		textViewVersion.setTextSize(MyUtility.getInstance().VersionFontSize());
		MyUtility.getInstance().WriteLog("AdjustFontSize()");
	}  
    
    private void showMsg(TextView tv, String msg) {
    	tv.setText(msg);
    }

	class RemoteServiceConnection implements ServiceConnection {  

        @Override
        public void onServiceConnected(ComponentName className, IBinder boundService ) {  
            Log.v(TAG,"onServiceConnected()");  
            Log.v(TAG, className.getClassName());
            // The binder is accepted only when the connected component's class name matches the
            // expected service exactly; otherwise mService stays null.
            if( className.getClassName().compareTo("com.prileren.polnav6.PolnavELService") == 0 ) {
	            mService = IPolnavELService.Stub.asInterface(boundService);  
	            Log.v(TAG,"onServiceConnected() ==> success");  
            }
            else
                Log.v(TAG,"onServiceConnected() => failed"); 
        }  
        @Override
        public void onServiceDisconnected(ComponentName className) { 
            mService = null;  
            updateServiceStatus();  
            Log.d(getClass().getSimpleName(), "onServiceDisconnected");  
        }          
    }

	private void initAIDL(){
    	Log.v(TAG, "initAIDL()");
    	m_conn = new RemoteServiceConnection();
        Intent intent = new Intent();  
        // An explicit package and class name picks the target service; BIND_AUTO_CREATE starts it
        // if it is not running.
        intent.setClassName("com.prileren.polnav6", "com.prileren.polnav6.PolnavELService");  
        Log.v(TAG,"bindService");  
        try {
        	// The boolean result of bindService is not checked; only a thrown exception is logged.
        	bindService(intent, m_conn, Context.BIND_AUTO_CREATE);  
        } catch (Exception e) {
            Log.v(TAG,"bind Failed"); 
        }        
	}
	
    private void unbindAIDL() {  
		Intent intent = new Intent(this, IPolnavELService.class);
        Log.v(TAG,"unbindAIDL");
        stopService(intent);
        // Clearing m_conn after unbinding means a second call skips the unbind.
        if(m_conn != null){  
            unbindService(m_conn);  
            m_conn = null;  
        }
    }
    
    private void updateServiceStatus(){

    }  
    
    private void ExitNavi(){
    	// The remote call is made only when MyUtility's ExitNavi check returns true and the
    	// service is connected; a RemoteException is printed and the screen change goes on anyway.
    	if(MyUtility.getInstance().ExitNavi()) {
    		if( mService == null ) {
    			Log.v(TAG, "call ExitNavi() ==> no service");
    		}
    		else {
		    	Log.v(TAG, "call ExitNavi()");
		        try{ 
		        	Log.i("Polnav_Client_JAVA","exitNavi()!"); 
		        	int ans = mService.exitNavi();
		        	Log.v(TAG, "call ExitNavi() ==> " + ans);
		        }catch(RemoteException e){  
		        	e.printStackTrace();  
		        }
    		}
    	}    		
    }
    
    /**
     * Builds a diagnostic text with the storage root, the log path, whether that path is writable,
     * and which of two mount points hold files, then shows it in the info view.
     */
    private void myTest(){
    	String logpath = MyUtility.getInstance().GetLogPath();
    	Boolean ans = MyUtility.getInstance().IsWritable(logpath);
    	
    	String msg = "";
		if( MyUtility.getInstance().FolderWithFiles("/mnt/usb4") )
			msg = "/mnt/usb4 existed";
    	if( MyUtility.getInstance().FolderWithFiles("/mnt/extsd") )
			msg += "/mnt/extsd existed";    	
		
		showMsg(textViewInfo, 
					"extsd=" + MyUtility.getInstance().GetExtSdRoot()
					+ "\nlogpath=" + logpath + "\nwritable=" + Boolean.toString(ans)
					+ "\n" + msg
				);
    }
    
    /**
     * Copies test1.txt from the application path into SampleFile.txt inside the app's
     * MyFileStorage external files folder and logs whether the copy succeeded.
     */
    private void myCopy(){
    	MyFile myfile = new MyFile();
    	String filename = "SampleFile.txt";
    	String filepath = "MyFileStorage";    	
    	File myExternalFile = new File(getExternalFilesDir(filepath), filename);
    	String src = MyUtility.getInstance().GetApplicationPath() + "/test1.txt";
    	String dst = myExternalFile.getAbsolutePath();
    	
    	Boolean ans = myfile.CopyFile(src, dst);

    	Log.v("CopyFile 1", Boolean.toString(ans));
    }
    
    public boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /* Checks if external storage is available to at least read */
    public boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        // Read-only media counts as readable here, while isExternalStorageWritable accepts only
        // the fully mounted state.
        if (Environment.MEDIA_MOUNTED.equals(state) ||
            Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return true;
        }
        return false;
    }
    
    /**
     * Writes the display size, density and orientation to the log only; nothing on screen changes.
     */
    private void showSize() {
    	String msg = "";
    	Display display = getWindowManager().getDefaultDisplay();
    	DisplayMetrics metrics = new DisplayMetrics();
    	getWindowManager().getDefaultDisplay().getMetrics(metrics);

    	int heightPixels = metrics.heightPixels;
    	int widthPixels = metrics.widthPixels;
    	int densityDpi = metrics.densityDpi;
    	float xdpi = metrics.xdpi;
    	float ydpi = metrics.ydpi;
    	msg += "widthPixels  = " + widthPixels + "\n";
    	msg += "heightPixels = " + heightPixels + "\n";
    	msg += "densityDpi   = " + densityDpi + "\n";
    	msg += "xdpi         = " + xdpi + "\n";
    	msg += "ydpi         = " + ydpi + "\n";

    	int screenHeight = display.getHeight();
    	int screenWidth = display.getWidth();
    	msg += "screenHeight = " + screenHeight + "\n";
    	msg += "screenWidth  = " + screenWidth + "\n";
    	int orientation = this.getResources().getConfiguration().orientation;		
    	msg += "orientation  = " + orientation + "\n";
		MyUtility.getInstance().WriteLog(msg);
    }
    
    @Override
    public void onStart() {
        super.onStart();  
        // The activity is about to become visible.  
    }  
    @Override
    public void onStop() {
        super.onStop();  
        // The activity is no longer visible  
    }   
}
