/*
 * Shows two histogram views whose content is picked with two spinners; the picks live in the
 * static FileHandler.histoFlag array and are saved through fhand.writeSettings on every pause.
 * While the activity is resumed, eventHandler0 receives the SensorService and FileHandler events,
 * and gps location events refresh the geo data of both views. Snackbar broadcasts are shown only
 * between onStart and onStop, and volume keys go to VolumeControl.
 */
package net.ixbedor.sensorrecording;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import net.ixbedor.sensorrecording.functions.Headline;
import net.ixbedor.sensorrecording.functions.MySharedPreferences;
import net.ixbedor.sensorrecording.functions.TimeFunctions;
import net.ixbedor.sensorrecording.handlers.CustomHorizontalScrollView;
import net.ixbedor.sensorrecording.handlers.FileHandler;
import net.ixbedor.sensorrecording.handlers.MenuLine;
import net.ixbedor.sensorrecording.handlers.VolumeControl;
import net.ixbedor.sensorrecording.views.HistoView;
import net.ixbedor.sensorrecording.views.MyMessage;

public class Act10_Histo extends Activity implements View.OnClickListener, AdapterView.OnItemSelectedListener {
  final static String TAG= "A10;";

  private static TimeFunctions tf= new TimeFunctions();
  private FileHandler fhand;

  private  HistoView hview0, hview1;  
  private  TextView tText;  
  private  Spinner spinnerhi0, spinnerhi1;
  private  float textSize;
  /**
   * Counts spinner selections since the last reset; onCreate, onResume and onPause each set it
   * back to zero.
   */
  private int flagsChanged= 0;

  private MyMessage myMessage;

  /**
   * Registered in onStart and removed in onStop, so broadcast texts appear only while the activity
   * is visible; a missing duration extra arrives as -1.
   */
  private final BroadcastReceiver snackbarReceiver= new BroadcastReceiver() {
    @Override public void onReceive (Context context, Intent intent) {
      String text1= intent.getStringExtra("text1");
      String text2= intent.getStringExtra("text2");
      int duration= intent.getIntExtra("duration", -1);
      myMessage.showMessage(text1, text2, duration);
    }
  };

  @Override protected void onStart() {
    super.onStart();
    LocalBroadcastManager.getInstance(this).registerReceiver(snackbarReceiver,
        new IntentFilter("net.ixbedor.sensorrecording.ACTION_SNACKBAR"));
  }

  @Override protected void onStop() {
    super.onStop();
    LocalBroadcastManager.getInstance(this).unregisterReceiver(snackbarReceiver);
  }

  /**
   * Runs on the main thread while this activity is resumed; arg1 carries the sensor id and arg2 an
   * index. FileHandler.mutex1 is held for the whole step and given back in the finally block, and
   * returning false also passes the message on to the Handler's own handleMessage.
   */
  private final Handler eventHandler0= new Handler(new Handler.Callback() {
    public boolean handleMessage(Message msg) {
      if (msg != null) {
        try {
          FileHandler.mutex1.acquire();
          int snsId= msg.arg1;
          int lastIndex= msg.arg2;
          int idx= Act01_Sensors.seStack.getIndex(snsId);
          // Only sensor id 0, the location, changes the views here.
          if (snsId == 0) {
            msgLocationChanged(snsId, lastIndex);
          } else if (idx > 0) {
            Act01_Sensors.seStack.getSize();
          }
        } catch (InterruptedException e) {
          e.printStackTrace();
        } finally {
          FileHandler.mutex1.release();
        }
      }  
      return false;
    }
  });

/** Replay: Flag to control adaptation of speed for replay. */
  private boolean replaySpeedChanged= false;

  private final VolumeControl volumeControl= new VolumeControl();

  /**
   * Returns an empty string when the package manager does not know this package, so the headline
   * is still built.
   */
  private String getVersionName() {
    String versionname= "";
    try {
      versionname= getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
    } catch (PackageManager.NameNotFoundException e) { e.printStackTrace(); }
    return versionname;
  }

  @Override public void onCreate (Bundle savedInstanceState) {
    FileHandler.logEntry(TAG+"onCreate");
    super.onCreate (savedInstanceState);
    setContentView(R.layout.act10_histo);

    // Set up snackbar
    View root= findViewById(android.R.id.content);
    myMessage= new MyMessage(this,root);

    /// Put headline
    Headline hl= new Headline(this);
    hl.waitForHeadline((TextView)findViewById(R.id.headline),
        getString(R.string.app_name)+" "+MySharedPreferences.flavorHeadline[MySharedPreferences.getAppFlavor()]+" "+getVersionName(),
        getResources());

    /// Put buttons
    MenuLine menuline= new MenuLine(this);
    CustomHorizontalScrollView hsv= (CustomHorizontalScrollView) findViewById(R.id.hsv);
    menuline.setMenuLine(this, getLayoutInflater (), hsv, R.id.button10);

    fhand= new FileHandler(this,root);

    flagsChanged= 0;

    spinnerhi0= (Spinner) findViewById(R.id.spinnerhi0);
    ArrayAdapter<CharSequence> adapter0= ArrayAdapter.createFromResource(
        this, R.array.spinner_histo0, R.layout.spinner_format);
    adapter0.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    spinnerhi0.setAdapter(adapter0);
    // Clamps the stored choice to the last entry of the list so setSelection stays in range; with
    // 4 entries a stored 6 becomes 3.
    FileHandler.histoFlag[0]= Math.min(FileHandler.histoFlag[0], adapter0.getCount()-1);
    spinnerhi0.setSelection(FileHandler.histoFlag[0]); 
    spinnerhi0.setOnItemSelectedListener(this);

    spinnerhi1= (Spinner) findViewById(R.id.spinnerhi1);
    ArrayAdapter<CharSequence> adapter1= ArrayAdapter.createFromResource(
        this, R.array.spinner_histo1, R.layout.spinner_format);
    adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    spinnerhi1.setAdapter(adapter1);
    FileHandler.histoFlag[1]= Math.min(FileHandler.histoFlag[1], adapter1.getCount()-1);
    spinnerhi1.setSelection(FileHandler.histoFlag[1]); 
    spinnerhi1.setOnItemSelectedListener(this);

    hview0= (HistoView) findViewById(R.id.aHistoView0);
    hview1= (HistoView) findViewById(R.id.aHistoView1);
    tText= (TextView) findViewById(R.id.grafText);
    textSize = tText.getTextSize();
    // Both views start empty, showing the no-data text in the size of the grafText label.
    hview0.clearValues(0);
    hview1.clearValues(1);
    hview0.setDefaults(getString(R.string.noData), textSize);
    hview1.setDefaults(getString(R.string.noData), textSize);

    // An Act01_Sensors object is made only to call keepScreenOn, which is told whether the sensor
    // service is running.
    Act01_Sensors ar= new Act01_Sensors();
    ar.keepScreenOn(getWindow(), SensorService.serviceIsRunning);
  }

  /**
   * Updates the geo data of both histograms only when the location sensor's stack entry has modus
   * 1 or more, the provider cut to three letters reads gps and SensorService reports no gps
   * timeout; network fixes and timeouts leave the views as they are.
   */
  private void msgLocationChanged(int sensorId, int lastIdx) {
    String provider= tf.limitString(Act01_Sensors.globalLoc.getProvider(), 3);
    int index= Act01_Sensors.seStack.getIndex(sensorId);
    if (Act01_Sensors.seStack.getEntry(index).modus >= 1) {
      if (sensorId == 0 && provider.equals("gps") && ! SensorService.gpsTimeout) {
        hview0.updateGeoData(0);
        hview1.updateGeoData(1);
      }
    }
  }

  /**
   * Stores the position in the shared histoFlag and compares it with histoOld, the choice the
   * views were last cleared for. A new first choice clears both views, a new second choice only
   * the second; e.g. histoFlag[0] going from 2 to 1 while histoOld[0] is 2 sets histoOld[0] to 1
   * and clears both. Picking the same entry again clears nothing.
   */
  @Override
  public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    if (parent == spinnerhi0) {
      FileHandler.histoFlag[0]= position;
    }
    if (parent == spinnerhi1) {
      FileHandler.histoFlag[1]= position;
    }
    flagsChanged++;
    if (FileHandler.histoFlag[0] != FileHandler.histoOld[0]) {
      FileHandler.histoOld[0]= FileHandler.histoFlag[0];
      hview0.clearValues(0); hview1.clearValues(1);
    }   
    if (FileHandler.histoFlag[1] != FileHandler.histoOld[1]) {
      FileHandler.histoOld[1]= FileHandler.histoFlag[1];
      hview1.clearValues(1);
    }   
  } /// spinner

  @Override
  public void onNothingSelected(AdapterView<?> parent) { 
  } /// spinner

  /**
   * Pending messages are dropped from both handlers before the static slots are emptied and
   * consumerId set to 0, so no further events reach this activity. The spinner choices are then
   * saved, with a snackbar for success or failure.
   */
  @Override protected void onPause() {
    super.onPause();
    SensorService.eventHandler.removeCallbacksAndMessages(null);
    FileHandler.eventHandler3.removeCallbacksAndMessages(null);
    SensorService.eventHandler= null;
    FileHandler.eventHandler3=  null;
    FileHandler.consumerId= 0;
    // writing flags into settings file
    try {
      flagsChanged= 0;
      fhand.writeSettings(this);
      myMessage.showMessage(getString(R.string.writeFlags), -1);
    } catch (Exception e) {
      myMessage.showMessage(getString(R.string.writeFailed), 0);
      e.printStackTrace();
    }
  }

  /**
   * Installs eventHandler0 as receiver for both SensorService and FileHandler events and marks
   * this activity as the current consumer; onPause undoes all three.
   */
  @Override protected void onResume() {
    super.onResume();
    SensorService.eventHandler= eventHandler0;
    FileHandler.eventHandler3=  eventHandler0;
    FileHandler.consumerId= FileHandler.Act10_Consumer;
    flagsChanged= 0;
  }  

  @Override protected void onDestroy() {
    super.onDestroy();
  }

  @Override protected void onRestart() {
    super.onRestart();
  }

  /** Responds to change of sound volume (mostly used for replay speed). */
  @Override public boolean onKeyDown (int keyCode, KeyEvent event) {
    // The base class sees the key first, then VolumeControl; the key counts as consumed when
    // either used it, and any change VolumeControl reports stays recorded in replaySpeedChanged.
    boolean handled= super.onKeyDown(keyCode, event);
    boolean chg= volumeControl.handleKeyCode(this,myMessage,keyCode);
    replaySpeedChanged |= chg;
    return chg || handled;
  }

  public void onProviderDisabled (String provider) {
  }
  public void onProviderEnabled (String provider) {
  }
  public void onStatusChanged (String provider, int status, Bundle extras) {
  }
  @Override
  public void onClick(View v) {
  }
}
