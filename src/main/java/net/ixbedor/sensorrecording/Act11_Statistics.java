/*
 * Gathers running statistics over gps fixes (latitude, longitude, altitude, accuracy) and shows
 * their mean and standard deviation next to a GeoView with position and heading. The public static
 * setValues adds each fix to static accumulators while isStarted is true; the start and stop
 * buttons toggle that flag, and a restart clears the sums. While the activity is resumed,
 * eventHandler0 receives SensorService and FileHandler messages: location messages recompute and
 * display the statistics, messages for sensor 3 turn the GeoView. Settings are written when the
 * activity pauses.
 */
package net.ixbedor.sensorrecording;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Locale;

import net.ixbedor.sensorrecording.functions.Headline;
import net.ixbedor.sensorrecording.functions.MySharedPreferences;
import net.ixbedor.sensorrecording.functions.TimeFunctions;
import net.ixbedor.sensorrecording.handlers.CustomHorizontalScrollView;
import net.ixbedor.sensorrecording.handlers.FileHandler;
import net.ixbedor.sensorrecording.handlers.MenuLine;
import net.ixbedor.sensorrecording.handlers.VolumeControl;
import net.ixbedor.sensorrecording.stacks.TgValues;
import net.ixbedor.sensorrecording.views.GeoView;
import net.ixbedor.sensorrecording.views.MyMessage;

public class Act11_Statistics extends Activity implements View.OnClickListener {
  final static String TAG= "A11;";

  private FileHandler fhand;

  private GeoView gview;
  private TextView tText;
  private float textSize;

  // From here down: Definitions for statistics
  public static final int indexLat= 0, indexLon= 1, indexAlt= 2, indexAcc= 3;
  /**
   * Number of tracked quantities, addressed by indexLat, indexLon, indexAlt and indexAcc.
   */
  private static final int noStat= 4;
  /**
   * Static, so the running state and the sums survive when this activity is recreated; gathering
   * starts switched on.
   */
  public static boolean isStarted= true;
  public static int startStopCounter= 0;
  public static int sumCounter;
  /**
   * x0 holds the first fix of a run; delta, sum0 and sumSqr work on the difference to it, while
   * sum keeps raw values for the mean. Subtracting the first fix keeps the squared terms small, so
   * the variance formula loses less precision than with raw coordinates.
   */
  private static final double [] x0= new double[noStat];
  private static final double [] delta= new double[noStat];
  private static final double [] sum= new double[noStat];
  private static final double [] sum0= new double[noStat];
  private static final double [] sumSqr= new double[noStat];
  public static double [] average= new double[noStat];
  public static double [] stdDev= new double[noStat];
  private static TimeFunctions tf= new TimeFunctions();
  /**
   * Adds one fix, but only while started and only from the gps provider. The first fix of a run
   * becomes x0, so its deltas are 0; e.g. latitudes 48.0, 48.2, 48.1 give sum0 0.3, sumSqr 0.05 (0
   * + 0.04 + 0.01) and sumCounter 3.
   */
  public static void setValues (Location loc) {
    if (isStarted) {
      if (loc.getProvider().equals("gps")) {
        double wa= loc.getLatitude(), wo= loc.getLongitude(), wd= loc.getAltitude(), wp= loc.getAccuracy();
        int counter= sumCounter;
        if (0 == counter) {
          x0[indexLat]= wa; x0[indexLon]= wo; x0[indexAlt]= wd; x0[indexAcc]= wp; 
        }
        sum[indexLat]+= wa;   sum[indexLon]+= wo;   sum[indexAlt]+= wd;   sum[indexAcc]+= wp;
        delta[indexLat]= wa-x0[indexLat]; delta[indexLon]= wo-x0[indexLon]; 
        delta[indexAlt]= wd-x0[indexAlt]; delta[indexAcc]= wp-x0[indexAcc]; 
        sum0[indexLat]+= delta[indexLat]; sum0[indexLon]+= delta[indexLon]; 
        sum0[indexAlt]+= delta[indexAlt]; sum0[indexAcc]+= delta[indexAcc]; 
        sumSqr[indexLat]+= (delta[indexLat]*delta[indexLat]); sumSqr[indexLon]+= (delta[indexLon]*delta[indexLon]); 
        sumSqr[indexAlt]+= (delta[indexAlt]*delta[indexAlt]); sumSqr[indexAcc]+= (delta[indexAcc]*delta[indexAcc]); 
        sumCounter= counter+1;
      }
    }
  }
  /**
   * Zeroes the sums and the counter so the next fix becomes the new x0; average and stdDev keep
   * their last values until recomputed. With complete set, the gps and network data held by
   * SensorService is cleared as well.
   */
  public static void resetStatistics (boolean complete) {
    for (int i=0; i<noStat; i++) {
      x0[i]= 0.0; sum[i]= 0.0; sum0[i]= 0.0; sumSqr[i]= 0.0;
    }
    sumCounter= 0;
    if (complete) {
      SensorService.gpsData.clearValues();
      SensorService.netData.clearValues();
    }
  }
  // End statistics definitions

  private TextView aalt1,aalt2,aacc1,aacc2,acnt2;
  private TextView alat1,alat2,alon1,alon2;
  private ImageButton buttonReset;
  private Button startButton, stopButton;
  private TextView startStatus, stopStatus;

  private MyMessage myMessage;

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

  // Handler to deal with messages from SensorService
  private final Handler eventHandler0= new Handler(new Handler.Callback() {
    // Location messages (sensor 0) are always handled; other sensors need a stack index above 0
    // and below the stack size, and are ignored while a replay runs. mutex1 is held for the whole
    // step and returned in finally.
    public boolean handleMessage(Message msg) {
      if (msg != null) {
        try {
          FileHandler.mutex1.acquire();
          int snsId= msg.arg1;
          int lastIndex= msg.arg2;
          int idx= Act01_Sensors.seStack.getIndex(snsId);
          if (snsId == 0) {
            msgLocationChanged(snsId, lastIndex);
          } else if (idx > 0 && idx < Act01_Sensors.seStack.getSize() && !FileHandler.replayActive) {
            msgSensorChanged(snsId, lastIndex);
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

  /** Shows the actual values of latitude and longitude. */
  private void showValues (TgValues dg) {
    // Values from the gps provider are drawn in the valid colour, all others in the invalid one.
    int color;
    alat2.setText(Act07_Panel.adaptUnitPos(dg.latitude, 0, indexLat));
    alon2.setText(Act07_Panel.adaptUnitPos(dg.longitude, 0, indexLon));
    if (dg.providerGPS) {
      color= Act01_Sensors.colorValid;
    } else {
      color= Act01_Sensors.colorInvalid;
    }
    alat2.setTextColor(color);
    alon2.setTextColor(color);
  } 

  private String getVersionName() {
    String versionname= "";
    try {
      versionname= getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
    } catch (PackageManager.NameNotFoundException e) { e.printStackTrace(); }
    return versionname;
  }

  @Override public void onCreate (Bundle savedInstanceState) {
    super.onCreate (savedInstanceState);
    setContentView(R.layout.act11_statistics);

    // Set up snackbar
    View root= findViewById(android.R.id.content);
    myMessage= new MyMessage(this,root);

    /// Put buttons
    startButton= (Button) findViewById(R.id.buttonStart);
    startButton.setOnClickListener(this);
    stopButton= (Button) findViewById(R.id.buttonStop);
    stopButton.setOnClickListener(this);
    startStatus= (TextView) findViewById(R.id.statusStart);
    stopStatus= (TextView) findViewById(R.id.statusStop);
    // isStarted is static and may be false from an earlier visit, so the status underline is set
    // from it as soon as the views exist.
    updateRunningStatus(isStarted);
    buttonReset= (ImageButton) findViewById(R.id.buttonReset);
    buttonReset.setOnClickListener(this);

    /// Put headline
    Headline hl= new Headline(this);
    hl.waitForHeadline((TextView)findViewById(R.id.headline),
        getString(R.string.app_name)+" "+MySharedPreferences.flavorHeadline[MySharedPreferences.getAppFlavor()]+" "+getVersionName(),
        getResources());

    /// Put buttons
    MenuLine menuline= new MenuLine(this);
    CustomHorizontalScrollView hsv= (CustomHorizontalScrollView) findViewById(R.id.hsv);
    menuline.setMenuLine(this, getLayoutInflater (), hsv, R.id.button11);

    fhand= new FileHandler(this,root);

    alat1= (TextView) findViewById(R.id.f22value);
    alon1= (TextView) findViewById(R.id.f32value);
    aalt1= (TextView) findViewById(R.id.f42value);
    aacc1= (TextView) findViewById(R.id.f52value);
    alat2= (TextView) findViewById(R.id.f72value);
    alon2= (TextView) findViewById(R.id.f82value);
    aalt2= (TextView) findViewById(R.id.f92value);
    aacc2= (TextView) findViewById(R.id.f102value);
    acnt2= (TextView) findViewById(R.id.f112value);

    final TableRow rowa1= (TableRow) findViewById(R.id.rowAcc1);
    final TableRow rowa2= (TableRow) findViewById(R.id.rowAcc2);
    // The accuracy rows are hidden; accuracy statistics are still computed and written to aacc1
    // and aacc2.
    rowa1.setVisibility(View.GONE);
    rowa2.setVisibility(View.GONE);

    gview= (GeoView) findViewById(R.id.aGeoView);
    tText= (TextView) findViewById(R.id.grafText11);
    // The label stays hidden and only supplies the text size for the GeoView.
    tText.setVisibility(View.GONE);
    textSize = tText.getTextSize();
    gview.setDefaults(11, getString(R.string.noData), getString(R.string.grid),
                textSize, this.buttonReset, this);
    gview.invalidate();

    Act01_Sensors ar= new Act01_Sensors();
    ar.keepScreenOn(getWindow(), SensorService.serviceIsRunning);
  }

  /**
   * Turns the GeoView to the first value of sensor 3 when it is valid and no replay runs; -999
   * from getIndex means the sensor has no stack entry. The second argument of setHeading tells
   * whether that sensor is being recorded, i.e. its modus is 1 or more.
   */
  private void msgSensorChanged (int sensorId, int lastIdx) {
    int index= Act01_Sensors.seStack.getIndex(sensorId);
    if (index != -999) {
      float mDegrees= Act01_Sensors.sensorValue[index][0];
      boolean isValid= Act01_Sensors.sensorValid[index][0];
      if (sensorId == 3 && isValid && !FileHandler.replayActive) {
        int recording= 0;
        recording= (Act01_Sensors.seStack.getEntry(index).modus >= 1 ? 1 : 0);
        // adjust the direction
        gview.setHeading(mDegrees, recording == 1);
      }
    }
  }

  /**
   * Sample standard deviation from the sum of deltas y0 and the sum of their squares y2: sqrt((y2
   * - y0*y0/n)/(n-1)), with Math.max stopping rounding from giving a negative root argument. For
   * the example above, (0.05 - 0.09/3)/2 = 0.01, giving 0.1 degree; one or no sample gives 0.
   */
  private double standardDeviation (double y0, double y2, int length) {
    if (length > 1) {
      return Math.sqrt(Math.max(y2 - y0*y0/length, 0.0)/(length-1));
    } else {
      return 0.0;
    }
  }

  /**
   * The mean comes from the raw sums; deviations need at least two fixes and otherwise keep their
   * previous values.
   */
  private void  calculateStatistics () {
    if (sumCounter > 0) {
      for (int i=0; i<noStat; i++) { average[i] = sum[i]/sumCounter; };
    }
    if (sumCounter > 1) {
      for (int i=0; i<noStat; i++) {  stdDev[i]= standardDeviation(sum0[i], sumSqr[i], sumCounter); }
      // Correct latitude and longitude in stdDev
      stdDev[indexLat]= stdDev[indexLat]*111120;
      // Latitude and longitude deviations are in degrees and are turned into metres: one degree of
      // latitude counts as 111120 m, one of longitude as that times the cosine of the reference
      // latitude. For example 0.0001 degree gives 11.11 m in latitude and, at latitude 60, 5.56 m
      // in longitude.
      stdDev[indexLon]= stdDev[indexLon]*111120*Math.cos(x0[indexLat]*Math.PI/180.0);
    }
  }

  /**
   * Locale.US keeps a decimal point whatever the device language; mean positions get 8 decimals,
   * all other values, including the lat/lon deviations now in metres, get 3. The mean position
   * also goes to the GeoView.
   */
  @SuppressLint("DefaultLocale") private void showStatistics () {
    alat1.setText(String.format(Locale.US,"%1.8f", average[indexLat]));
    alon1.setText(String.format(Locale.US,"%1.8f", average[indexLon]));
    aalt1.setText(String.format(Locale.US,"%1.3f", average[indexAlt]));
    aacc1.setText(String.format(Locale.US,"%1.3f", average[indexAcc]));
    alat2.setText(String.format(Locale.US,"%1.3f", stdDev[indexLat]));
    alon2.setText(String.format(Locale.US,"%1.3f", stdDev[indexLon]));
    aalt2.setText(String.format(Locale.US,"%1.3f", stdDev[indexAlt]));
    aacc2.setText(String.format(Locale.US,"%1.3f", stdDev[indexAcc]));
    acnt2.setText(String.format(Locale.US,"%d", sumCounter));
    gview.setValues11(average[indexLat], average[indexLon], true);
  }

  public void updateRunningStatus (boolean running) {
    // The null check lets this public method run before onCreate has bound the status views.
    if (startStatus != null && stopStatus != null) {
      if (running) {
        startStatus.setBackgroundResource(R.drawable.underlinearea);
        stopStatus.setBackgroundColor(Color.TRANSPARENT);
      } else {
        startStatus.setBackgroundColor(Color.TRANSPARENT);
        stopStatus.setBackgroundResource(R.drawable.underlinearea);
      }
    }
  }

  /**
   * Acts only on sensor 0 whose stack entry exists and is being recorded: the GeoView gets the
   * three-letter provider and the distance travelled, and statistics are recomputed and shown once
   * more than one fix has been summed, so a single fix leaves the table unchanged.
   */
  private void msgLocationChanged (int sensorId, int lastIdx) {
    if (sensorId == 0) {
      String provider= tf.limitString(Act01_Sensors.globalLoc.getProvider(), 3);
      int index= Act01_Sensors.seStack.getIndex(sensorId);
      if (index != -999) { // index must exist
        int recording= (Act01_Sensors.seStack.getEntry(index).modus >= 1 ? 1 : 0);
        if (recording == 1) {
          gview.setValues3(provider,SensorService.distanceTravelled);
          if (sumCounter > 1) {
            calculateStatistics();
            showStatistics();
          }
        }
      }
    }
  }

  @Override protected void onPause() {
    super.onPause();
    // Suspend reception of messages from SensorService
    SensorService.eventHandler.removeCallbacksAndMessages(null);
    // Pending messages are dropped before the static slots are emptied, then consumerId 0 marks no
    // activity as receiver; a failing settings write is reported by snackbar.
    FileHandler.eventHandler3.removeCallbacksAndMessages(null);
    SensorService.eventHandler= null;
    FileHandler.eventHandler3=  null;
    FileHandler.consumerId= 0;
    doWriteSettings(this);
  }

  private void doWriteSettings (Context context) {
    try {
      fhand.writeSettings(context);
    } catch (Exception e) {
      myMessage.showMessage(getString(R.string.writeFailed), 0);
      e.printStackTrace();
    }
  }

  @Override protected void onResume() {
    super.onResume();
    // Show current location and heading at once
    msgLocationChanged(0,6);
    // Location and heading are drawn at once instead of waiting for the next event; these calls
    // run before eventHandler0 is installed and without taking mutex1.
    msgSensorChanged(3,3);
    SensorService.eventHandler= eventHandler0;
    FileHandler.eventHandler3=  eventHandler0;
    FileHandler.consumerId= FileHandler.Act11_Consumer;
  }  

  @Override protected void onDestroy() {
    super.onDestroy();
  }

  @Override protected void onRestart() {
    super.onRestart();
  }

@Override public void onClick (View v) {
    // Start acts only when stopped: it clears all sums and the service's gps and network data and
    // counts the switch in startStopCounter. Stop only halts summing and keeps the values;
    // pressing the active button again just redraws the status. The reset button resets the
    // GeoView, not the statistics.
    if (v == this.startButton) {
      if (! isStarted) {
        isStarted= true;
        resetStatistics(true);
        startStopCounter++;
      }
      updateRunningStatus(isStarted);
    }
    if (v == this.stopButton) {
      if (isStarted) {
        isStarted= false;
        startStopCounter++;
      }
      updateRunningStatus(isStarted);
    }
    if (v == this.buttonReset) {
      gview.reset();
    }
  }

  /** Responds to change of sound volume (mostly used for replay speed). */
  @Override public boolean onKeyDown (int keyCode, KeyEvent event) {
    // The key counts as consumed if the base class or VolumeControl used it; any change
    // VolumeControl reports is kept in replaySpeedChanged.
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

}
