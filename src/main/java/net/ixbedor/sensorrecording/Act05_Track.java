/*
 * Shows a track screen in a GeoView and keeps it fed from SensorService and FileHandler. On resume
 * it draws the current location and compass values, then installs eventHandler0 as the handler
 * both of them post to and sets FileHandler.consumerId. On pause it drops their queued messages,
 * clears those handler references and consumerId, then writes the settings. Each message is
 * handled while holding FileHandler.mutex1: location (id 0) updates provider and distance, other
 * sensors update heading and histogram. Between onStart and onStop a local broadcast receiver
 * shows snackbar texts through MyMessage.
 */
package net.ixbedor.sensorrecording;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import net.ixbedor.sensorrecording.functions.Headline;
import net.ixbedor.sensorrecording.functions.MySharedPreferences;
import net.ixbedor.sensorrecording.functions.TimeFunctions;
import net.ixbedor.sensorrecording.handlers.CustomHorizontalScrollView;
import net.ixbedor.sensorrecording.handlers.FileHandler;
import net.ixbedor.sensorrecording.handlers.MenuLine;
import net.ixbedor.sensorrecording.handlers.VolumeControl;
import net.ixbedor.sensorrecording.views.GeoView;
import net.ixbedor.sensorrecording.views.MyMessage;

public class Act05_Track extends Activity implements View.OnClickListener{

	static final String TAG = "A05;";
	private GeoView geoView;
	private ImageButton buttonReset;
	private TextView gtext;
	private View myView;
    private MyMessage myMessage;
	private float textSize;
	private FileHandler fhand;
	private static TimeFunctions timeFunctions=new TimeFunctions();

	/**
	 * Passes the extras text1, text2 and duration to MyMessage, with duration -1 when the extra is
	 * absent.
	 */
	private final BroadcastReceiver snackbarReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String tex1 = intent.getStringExtra("text1");
			String tex2 = intent.getStringExtra("text2");
			int duration = intent.getIntExtra("duration", -1);
			myMessage.showMessage(tex1, tex2, duration);
		}
	};

	@Override
	public void onClick(View v){ // all Button-Events
		if(v == buttonReset) {
			geoView.reset();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Paired with the unregister in onStop, so snackbar broadcasts reach this screen only
		// while it is started.
		LocalBroadcastManager.getInstance(this).registerReceiver(snackbarReceiver, new IntentFilter("net.ixbedor.sensorrecording.ACTION_SNACKBAR"));
	}

	@Override
	protected void onStop() {
		super.onStop();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(snackbarReceiver);
	}

	/**
	 * Returns an empty string if the package lookup fails, so the headline then just ends in a
	 * space.
	 */
	private String getVersionName(){ // Get my Version-Name (to show in Headline)
		String version="";
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			version = (pInfo.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FileHandler.logEntry(TAG+"onCreate");
		setContentView(R.layout.act05_track);
		myView= findViewById(android.R.id.content); // needed for snackbar
        myMessage=new MyMessage(this,myView);
		buttonReset = (ImageButton) findViewById(R.id.buttonReset);
		buttonReset.setOnClickListener(this);
        Headline head=new Headline(this);
		TextView headline = (TextView) findViewById(R.id.headline);
		// The headline is the app name, the flavor text picked by index getAppFlavor() from
		// flavorHeadline, and the version name.
		head.waitForHeadline(headline, getString(R.string.app_name)+" "
				+MySharedPreferences.flavorHeadline[MySharedPreferences.getAppFlavor()]
				+" "+getVersionName(),getResources());
		MenuLine menuLine = new MenuLine(this);
		CustomHorizontalScrollView scrollView = (CustomHorizontalScrollView)findViewById(R.id.hsv);
		menuLine.setMenuLine(this,getLayoutInflater(),scrollView,R.id.button05);
		fhand=new FileHandler(this,myView);
		geoView = (GeoView) findViewById(R.id.aGeoView);
		gtext= (TextView)findViewById(R.id.grafText);
		// The pixel text size of the grafText label is handed to the GeoView so its drawn text
		// matches that label.
		textSize= gtext.getTextSize();
		geoView.clearValues();
		geoView.setDefaults(5,getString(R.string.noData),getString(R.string.grid), textSize, buttonReset,this);
		geoView.setReScale();
		Act01_Sensors act01=new Act01_Sensors();
		// An Act01_Sensors instance is created here only to apply its keepScreenOn rule, using
		// whether SensorService is running.
		act01.keepScreenOn(getWindow(),SensorService.serviceIsRunning);
	} // onCreate

	private void msgLocationChanged(int id, int len){ // a location-changed Message was received
		// Only id 0 is treated as a location; getIndex returns -999 when the id has no stack
		// entry, and values are only shown while that entry's modus is at least 1.
		if(id==0){
            String provider= timeFunctions.limitString(Act01_Sensors.globalLoc.getProvider(),3);
			int pos=Act01_Sensors.seStack.getIndex(id);
			if(pos != -999){
				if(Act01_Sensors.seStack.getEntry(pos).modus>=1){
				    histoCheck5(pos);
                    geoView.setValues3(provider, SensorService.distanceTravelled);
				}
			}
		}
		// Runs for every call, whichever id was passed.
		geoView.setValues11(0,0,false);
	} // msgLocationChanged

    private void msgSensorChanged(int id,int len){ // a sensor-changed Message was received
	    // compass
        int pos=Act01_Sensors.seStack.getIndex(id);
        if(pos!=-999){
            float azimuth=Act01_Sensors.sensorValue[pos][0];
            boolean azimuthValid= Act01_Sensors.sensorValid[pos][0];
            // The heading is only set for id 3 with a valid first value and while no replay runs,
            // but the histogram check runs for any sensor found on the stack.
            if(id==3 && azimuthValid && ! FileHandler.replayActive){
                boolean modus= Act01_Sensors.seStack.getEntry(pos).modus>=1;
                geoView.setHeading(azimuth,modus);
            }
            histoCheck5(pos);
        } // if pos
	} // msgSensorChanged

	private void histoCheck5(int pos){ // update histogram
        // Only the sensor currently chosen as color source feeds the histogram.
        if(pos==FileHandler.getColorSource()){
            geoView.updateHisto(pos);
        }
	} // histoCheck5


	@Override
	protected void onPause() {
		super.onPause();
		FileHandler.logEntry(TAG+"onPause");
		// Queued messages are removed before the references are cleared, so none reaches this
		// activity after it is paused.
		SensorService.eventHandler.removeCallbacksAndMessages(null);
		FileHandler.eventHandler3.removeCallbacksAndMessages(null);
		SensorService.eventHandler=null;
		FileHandler.eventHandler3=null;
		// Zero stands for no consuming activity, undoing the Act05_Consumer set in onResume.
		FileHandler.consumerId=0;
		doWriteSettings(); // write preferences
    } // onPause

	private void doWriteSettings(){ // write settings (preferences)
		try{
			fhand.writeSettings(this);
		} catch (Exception e){
			// A failed write shows a message instead of ending the activity.
			myMessage.showMessage(getString(R.string.writeFailed),0);
			e.printStackTrace();
		}
	} // doWriteSettings

	@Override
	protected void onResume() {
		super.onResume();
		FileHandler.logEntry(TAG+"onResume");
		// Draws the latest location and compass state directly, before the handler is installed,
		// so the view is filled without waiting for the next event.
		msgLocationChanged(0,6);
		msgSensorChanged(3,1);
		// Both producers post to the same handler, so all updates run through its callback.
		SensorService.eventHandler= eventHandler0;
		FileHandler.eventHandler3= eventHandler0;
		FileHandler.consumerId=FileHandler.Act05_Consumer; // Activity-Number shown to Service
		geoView.setReScale();
	} // onResume

	@Override
	protected void onDestroy() {
		super.onDestroy();
		FileHandler.logEntry(TAG+"onDestroy");
	} // onDestroy

	@Override
	protected void onRestart() {
		FileHandler.logEntry(TAG+"onRestart");
		super.onRestart();
	} // onRestart

	/**
	 * Only logs; no location logic runs here.
	 */
	public void onProviderDisabled(String provider) {
		FileHandler.logEntry(TAG+"onProviderDisabled");
	}

	public void onProviderEnabled(String provider) {
		FileHandler.logEntry(TAG+"onProviderEnabled");
	} // onProviderEnabled

	public void onStatusChanged(String provider, int status,
								Bundle extras) {
		FileHandler.logEntry(TAG+"onStatusChanged");
	} // onStatusChanged

	private final VolumeControl volumeControl=new VolumeControl();

	private boolean replaySpeedChanged=false;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) { // Volume-change --> change replaying-speed
		// Keys that VolumeControl handles count as consumed, as do keys that super consumes.
		boolean superHandled=super.onKeyDown(keyCode, event);
		// Any key VolumeControl handles sets replaySpeedChanged, and the |= keeps it true once
		// set.
		boolean handled=volumeControl.handleKeyCode(this,myMessage,keyCode);
		replaySpeedChanged|=handled;
		return handled || superHandled;
	}

	/**
	 * Created during construction on the main thread, so its callback runs on that thread's
	 * looper, where touching the views is allowed.
	 */
	private final Handler eventHandler0=new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) { // inter-Thread-Message
			if(msg!=null){
				try{
					// Holds the mutex shared through FileHandler for the whole update, keeping it
					// from interleaving with other holders.
					FileHandler.mutex1.acquire();
					int id= msg.arg1;
					int len = msg.arg2;
					int index=Act01_Sensors.seStack.getIndex(id);
					// Location is taken by id alone, while sensors need a stack index above 0 and
					// below the size, which also excludes -999, and no active replay.
					if(id==0) { // location
						msgLocationChanged(id,len);
					} else if(index>0 && index < Act01_Sensors.seStack.getSize()
							&& !FileHandler.replayActive){
						msgSensorChanged(id,len);
					}
				} catch (InterruptedException e){
					e.printStackTrace();
				} finally {
					FileHandler.mutex1.release();
				}
			}
			// Returning false lets the Handler also run its own handleMessage, which a plain
			// Handler leaves empty.
			return false;
		}
	}); // eventHandler0


} // Class Act05_Track
