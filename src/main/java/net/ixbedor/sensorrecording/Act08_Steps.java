package net.ixbedor.sensorrecording;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.ixbedor.sensorrecording.functions.Headline;
import net.ixbedor.sensorrecording.functions.MySharedPreferences;
import net.ixbedor.sensorrecording.functions.TimeFunctions;
import net.ixbedor.sensorrecording.handlers.CustomHorizontalScrollView;
import net.ixbedor.sensorrecording.handlers.FileHandler;
import net.ixbedor.sensorrecording.handlers.MenuLine;
import net.ixbedor.sensorrecording.handlers.VolumeControl;
import net.ixbedor.sensorrecording.stacks.SensorData;
import net.ixbedor.sensorrecording.views.MyMessage;
import net.ixbedor.sensorrecording.views.TimeData;

// Step measurement view
public class Act08_Steps extends Activity implements View.OnClickListener, AdapterView.OnItemSelectedListener {
    static final String TAG = "A08;";
    private static TimeFunctions tf = new TimeFunctions();
    private static long timeInvalidate=0, timeOnDrawFinish=0;
    /**
     * True once the last handled event has finished drawing, i.e. the finish stamp has reached the
     * invalidate stamp; both start at 0, so it is true before any event arrives.
     */
    public static boolean isGraphicComplete() {return (timeOnDrawFinish >= timeInvalidate);}

    private MyMessage myMessage;
    private FileHandler fhand;

    private int flagsChanged = 0;
    private boolean replaySpeedChanged = false;
    private final VolumeControl volumeControl = new VolumeControl();

    // Define TextView variables
    private TextView adate, atime, asog, adistance, aelapsed, aaverage, asteps1, asteps19, astepfrequ, astepsize, asteptime, astepdens;
    // Define additional values for later conversions
    private float rawSoG, rawDistance, rawAverage, rawFrequ, rawSize, rawTime, rawDens;
    // Define Spinners
    private Spinner spinnerspeed2, spinnerdistance, spinnerspeed5, spinnerfrequ;
    
    // -------------------------------
    // Handler for location and sensor change events
    private final Handler eventHandler0 = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage (Message msg) {
            if (msg != null) {
                // Stamp the start of the redraw so isGraphicComplete() reports false until the
                // finally block stamps its end; Math.max keeps both stamps from moving backwards.
                timeInvalidate = Math.max(timeInvalidate, System.currentTimeMillis());
                try {
                    // mutex1 is held while the shared SensorService and FileHandler values are
                    // read and written to the views, so the handler never sees them half-updated;
                    // release() in finally runs on every path.
                    FileHandler.mutex1.acquire();
                    // arg1 carries the sensor type: 0 is a location change, while 1 and 19 are the
                    // sensor types used below (Sensor.TYPE_ACCELEROMETER and
                    // Sensor.TYPE_STEP_COUNTER); any other id is ignored.
                    int mId = msg.arg1;
                    int mValue = msg.arg2;
                    if (mId == 0) msgLocationChanged(mId, mValue);
                    else if (mId == Sensor.TYPE_ACCELEROMETER || mId == Sensor.TYPE_STEP_COUNTER) msgSensorChanged(mId, mValue);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } finally {
                    FileHandler.mutex1.release();
                    timeOnDrawFinish = Math.max(timeOnDrawFinish, System.currentTimeMillis());
                }
            }
            // Returning false lets the Handler also run its own handleMessage().
            return false;
        }
    });

    // Receiver for snackbar messages
    private final BroadcastReceiver snackbarReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String text1 = intent.getStringExtra("text1");
            String text2 = intent.getStringExtra("text2");
            // -1 is the duration used when the intent carries none.
            int duration = intent.getIntExtra("duration", -1);
            myMessage.showMessage(text1, text2, duration);
        }
    };
    @Override
    protected void onStart() {
        super.onStart();
        // The receiver is registered only between onStart() and onStop(), so messages are shown
        // only while the activity is visible.
        LocalBroadcastManager.getInstance(this).registerReceiver(snackbarReceiver, new IntentFilter("net.ixbedor.sensorrecording.ACTION_SNACKBAR"));
    }

    @Override
    protected void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(snackbarReceiver);
    }

    // -------------------------------
    // Set date, time, elapsed locally and distance, average globally
    // This function is called by msgLocationChanged() and msgSensorChanged()
    private void setGeneralValues(boolean setTime) {
        float distance = SensorService.distanceTravelled;
        long timeInMotion = SensorService.timeInMotion;
        // setTime is true only from msgLocationChanged(), so the date and the distance are
        // refreshed on location events only, while time, elapsed time and average follow every
        // event.
        if (setTime) {
            // Set distance and date only when location is changed
            if (Act01_Sensors.globalLocValid) {
                // Update date
                String d2=new SimpleDateFormat("yyyy-MM-dd").format(new Date(Act01_Sensors.globalLoc.getTime()));
                adate.setText(d2);
                // The stepValid flags mark which fields already hold a value, so onItemSelected()
                // only reformats fields that have been shown.
                FileHandler.stepValid[0] = true;
            }
            rawDistance = distance;
            adistance.setText(String.format(Locale.US, "%1.1f", Act07_Panel.adaptUnitDistance(rawDistance, FileHandler.stepFlag[3])));
            FileHandler.stepValid[3] = true;
        }
        if (Act01_Sensors.globalLocValid) {
            // Update time clock
            atime.setText(tf.limitString(tf.timeToString(Act01_Sensors.globalLoc.getTime(), Act01_Sensors.globalOffsetUTC), 8));
            FileHandler.stepValid[1] = true;
        }
        // Update elapsed time
        aelapsed.setText(tf.limitString(tf.timeToString(timeInMotion, 0), 8));
        FileHandler.stepValid[4] = true;
        if (timeInMotion > 0) {
            // Update average speed from distance and elapsed time
            rawAverage = (distance / timeInMotion) * 1000;
            aaverage.setText(String.format(Locale.US, "%1.1f", Act07_Panel.adaptUnitSpeed(rawAverage, FileHandler.stepFlag[5])));
            FileHandler.stepValid[5] = true;
        }
    } // setGeneralValues()

    // -------------------------------
    // Set derived values: frequency (mean value), step size, step time and step density
    // This function is called by msgLocationChanged() and msgSensorChanged()
    private void setDerivedValues(int steps, long timeInMotion, float distance) {
        if (timeInMotion > 0) {
            // Update frequency from steps and elapsed time
            rawFrequ = steps / (timeInMotion / 1000.0f);
            astepfrequ.setText(String.format(Locale.US, "%1.2f", Act07_Panel.adaptUnitRot(rawFrequ, FileHandler.stepFlag[8])));
            FileHandler.stepValid[8] = true;
        }
        // Step size and step time are left unchanged while no step has been counted.
        if (steps > 0){
            // Calculate and print calculated step size
            rawSize = distance / steps;
            astepsize.setText(String.format(Locale.US, "%1.2f", rawSize));
            FileHandler.stepValid[9] = true;
            // Calculate and print calculated step time
            rawTime = (timeInMotion/1000.0f) / steps;
            asteptime.setText(String.format(Locale.US, "%1.2f", rawTime));
            FileHandler.stepValid[10] = true;
        }
        // Step density is steps per distance unit, e.g. 100 steps over 75 gives 1.33; it is
        // skipped until some distance has been travelled.
        if (distance > 0f) {
            // Calculate and print calculated step density
            rawDens = steps/distance;
            astepdens.setText(String.format(Locale.US, "%1.2f", rawDens));
            FileHandler.stepValid[11] = true;
        }
    } // setDerivedValues()

    // -------------------------------
    private String getVersionName() {
        String versionName="";
        try {
            // An empty version name is returned if the package cannot be found.
            versionName = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act08_steps);

        // Attach text window to snackbar output
        View contentView = findViewById(android.R.id.content);
        myMessage = new MyMessage(this, contentView);

        // Display application name and flavor
        Headline hl = new Headline(this);
        hl.waitForHeadline((TextView)findViewById(R.id.headline),getString(R.string.app_name)+" "+ MySharedPreferences.flavorHeadline[MySharedPreferences.getAppFlavor()]+" "+getVersionName(), getResources());
        // Setup menu line at the top
        MenuLine menuLine = new MenuLine(this);
        CustomHorizontalScrollView hsv = findViewById(R.id.hsv);
        menuLine.setMenuLine(this, getLayoutInflater(), hsv, R.id.button08);

        // Create filehandler
        fhand = new FileHandler(this, findViewById(android.R.id.content));

        // Initialize some values
        flagsChanged = 0;
        // Find TextViews by their id
        adate     = findViewById(R.id.sl1value);
        atime     = findViewById(R.id.sl2value);
        asog      = findViewById(R.id.sl3value);
        adistance = findViewById(R.id.sl4value);
        aelapsed  = findViewById(R.id.sl5value);
        aaverage  = findViewById(R.id.sl6value);
        asteps1   = findViewById(R.id.sl8avalue);
        asteps19  = findViewById(R.id.sl8bvalue);
        astepfrequ= findViewById(R.id.sl9value);
        astepsize = findViewById(R.id.sl10value);
        asteptime = findViewById(R.id.sl11value);
        astepdens = findViewById(R.id.sl12value);
        // Find Spinners by their id
        spinnerspeed2 = findViewById(R.id.spinnerspeed);
        // Create  ArrayAdapter using the string array and a default spinner layout
        ArrayAdapter<CharSequence> adapter2 = ArrayAdapter.createFromResource(this, R.array.spinner_speed, R.layout.spinner_format_panel);
        // Specify the layout to use when the list of choices appears
        adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        spinnerspeed2.setAdapter(adapter2);
        // The stored position is clamped to the last entry so setSelection() never gets an index
        // past the adapter's end, e.g. if the resource array became shorter.
        FileHandler.stepFlag[2] = Math.min(FileHandler.stepFlag[2], adapter2.getCount() - 1);
        spinnerspeed2.setSelection(FileHandler.stepFlag[2]);
        spinnerspeed2.setOnItemSelectedListener(this);
        spinnerdistance = findViewById(R.id.spinnerdist);
        // Create  ArrayAdapter using the string array and a default spinner layout
        ArrayAdapter<CharSequence> adapter3 = ArrayAdapter.createFromResource(this, R.array.spinner_distance, R.layout.spinner_format_panel);
        // Specify the layout to use when the list of choices appears
        adapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        spinnerdistance.setAdapter(adapter3);
        FileHandler.stepFlag[3] = Math.min(FileHandler.stepFlag[3], adapter3.getCount() - 1);
        spinnerdistance.setSelection(FileHandler.stepFlag[3]);
        spinnerdistance.setOnItemSelectedListener(this);
        spinnerspeed5 = findViewById(R.id.spinneravgspeed);
        // Create  ArrayAdapter using the string array and a default spinner layout
        ArrayAdapter<CharSequence> adapter5 = ArrayAdapter.createFromResource(this, R.array.spinner_speed, R.layout.spinner_format_panel);
        // Specify the layout to use when the list of choices appears
        adapter5.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        spinnerspeed5.setAdapter(adapter5);
        FileHandler.stepFlag[5] = Math.min(FileHandler.stepFlag[5], adapter5.getCount() - 1);
        spinnerspeed5.setSelection(FileHandler.stepFlag[5]);
        spinnerspeed5.setOnItemSelectedListener(this);
        spinnerfrequ = findViewById(R.id.spinnerfrequ);
        // Create  ArrayAdapter using the string array and a default spinner layout
        ArrayAdapter<CharSequence> adapterfrequ = ArrayAdapter.createFromResource(this, R.array.spinner_frequ, R.layout.spinner_format_panel);
        // Specify the layout to use when the list of choices appears
        adapterfrequ.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        spinnerfrequ.setAdapter(adapterfrequ);
        FileHandler.stepFlag[8] = Math.min(FileHandler.stepFlag[8], adapterfrequ.getCount() - 1);
        spinnerfrequ.setSelection(FileHandler.stepFlag[8]);
        spinnerfrequ.setOnItemSelectedListener(this);

        // Hide the step counter row if TYPE_STEP_COUNTER is not available
        if (Act01_Sensors.seStack.getIndex(Sensor.TYPE_STEP_COUNTER)==-999) {
            ((TableRow)findViewById(R.id.stepCounter2)).setVisibility(View.GONE);
        }
        // Warning if Accelerometer is  not available
        int index = Act01_Sensors.seStack.getIndex(Sensor.TYPE_ACCELEROMETER);
        if (index == -999) {
            myMessage.showMessage(getString(R.string.warnAccel), 0);
        } else {
            // Warning if accelerometer is not active (only when service is running)
            if (Act01_Sensors.seStack.getEntry(index).modus == 0 && SensorService.serviceIsRunning) {
                myMessage.showMessage(getString(R.string.actAccel), 0);
            }
            // Warning if update rate is above 100
            if (FileHandler.getUpdateRate() > 100 ) {
                myMessage.showMessage(getString(R.string.setSample), 0);
            }
        }
        //  Set the keep screen on flag if set by user preference
        new Act01_Sensors().keepScreenOn(getWindow(), SensorService.serviceIsRunning);
    } // onCreate()

    // -------------------------------
    private void msgSensorChanged(int sensorType, int mValue) {
        if (sensorType == Sensor.TYPE_ACCELEROMETER) {
            // Display step count
            asteps1.setText(String.format(Locale.US, "%4d", SensorService.stepCount));
            FileHandler.stepValid[6] = true;
        }
        if (sensorType == Sensor.TYPE_STEP_COUNTER) {
            // Get the step counter entry
            int index = Act01_Sensors.seStack.getIndex(sensorType);
            if (index != -999) {
                SensorData se = Act01_Sensors.seStack.getEntry(index);
                // Calculate difference between first and last event
                if (se != null) {
                    TimeData td = se.timeData;
                    int ls = td.getCount();
                    // The count is the step counter's value at the last event minus its value at
                    // the first buffered event, so it counts only steps since recording began and
                    // not the device's total since boot.
                    if (ls > 0) {
                        float start = td.getFirstValues().x;
                        float diff = td.getLast1Values().x - start;
                        // The float difference is truncated to a whole step count.
                        asteps19.setText(String.format(Locale.US, "%4d", (int) diff));
                        FileHandler.stepValid[7] = true;
                    }
                }
            }
        }
        setGeneralValues(false);
        setDerivedValues(SensorService.stepCount, SensorService.timeInMotion, SensorService.distanceTravelled);
    }//msgSensorChanged()

    // -------------------------------
    private void msgLocationChanged(int sensorType, int mValue) {
        // Location provider
        String provider = tf.limitString(Act01_Sensors.globalLoc.getProvider(), 3);
        // Actual speed over ground
        if (Act01_Sensors.globalLoc.hasSpeed()) {
            rawSoG = Act01_Sensors.globalLoc.getSpeed();
            asog.setText(String.format(Locale.US, "%1.1f", Act07_Panel.adaptUnitSpeed(rawSoG, FileHandler.stepFlag[2])));
            FileHandler.stepValid[2] = true;
        } else {
            // Without a speed fix the field shows "??", but it is still marked valid so that a
            // unit change redraws it.
            asog.setText("??");
            FileHandler.stepValid[2] = true;
        }
        // Find value index for color definition
        int index = Act01_Sensors.seStack.getIndex(sensorType);
        if (index != -999) {
            int color = Act01_Sensors.colorInvalid;
            // The speed is drawn in the valid color only for a current GPS fix with no timeout,
            // from an existing and active sensor entry, while the service runs; otherwise
            // colorInvalid is kept.
            if (Act01_Sensors.globalLocValid && provider.equals("gps") && !SensorService.gpsTimeout && Act01_Sensors.seStack.getEntry(index).modus != 0
                    && Act01_Sensors.seStack.getEntry(index).exists && SensorService.serviceIsRunning)
                color = Act01_Sensors.colorValid;
            asog.setTextColor(color);
        }
        setGeneralValues(true);
        setDerivedValues(SensorService.stepCount, SensorService.timeInMotion, SensorService.distanceTravelled);
    }//msgLocationChanged()


    // Spinner changed
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        // Define which Spinner is involved and store spinner position in appropriate stepFlag element
        int stepi = -1;
        if (parent == spinnerspeed2) stepi = 2;
        if (parent == spinnerdistance) stepi = 3;
        if (parent == spinnerspeed5) stepi = 5;
        if (parent == spinnerfrequ) stepi = 8;
        // stepi stays -1 for an unknown spinner; the upper bound 12 fits the stepValid indices 0
        // to 11 used in this class.
        if (stepi>=0 && stepi<12) {
            // Saving the new position first makes later events use the new unit as well; the
            // switch only redraws the values already shown.
            FileHandler.stepFlag[stepi] = pos;
            // flagsChanged counts unit changes and is reset when the settings are written in
            // onPause().
            flagsChanged++;
            if (FileHandler.stepValid[stepi]) {
                switch (stepi) {
                    case 2: // Current speed unit
                        // Unlike msgLocationChanged(), a GPS timeout also leads to "??" here.
                        if (Act01_Sensors.globalLoc.hasSpeed() && !SensorService.gpsTimeout) {
                            asog.setText(String.format(Locale.US, "%1.1f", Act07_Panel.adaptUnitSpeed(rawSoG, pos)));
                        }else{
                            asog.setText("??");
                        }
                        break;
                    case 3: // Distance unit
                        adistance.setText(String.format(Locale.US, "%1.1f", Act07_Panel.adaptUnitDistance(rawDistance, pos)));
                        break;
                    case 5: // Average speed unit
                        aaverage.setText(String.format(Locale.US, "%1.1f", Act07_Panel.adaptUnitSpeed(rawAverage, pos)));
                        break;
                    case 8: // Frequency unit
                        astepfrequ.setText(String.format(Locale.US, "%1.2f", Act07_Panel.adaptUnitRot(rawFrequ, pos)));
                        break;
                }
            }
        }
    } // onItemSelected()


    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }


    public void onProviderDisabled(String provider) {
    }

    public void onProviderEnabled(String provider) {
    }

    public void onStatusChanged(String s, int i, Bundle extras){
    }


    // -----------------------------------------
    // By pause(), do not receive any more events and save settings
    @Override
    protected void onPause() {
        super.onPause();
        // Remove all messages
        SensorService.eventHandler.removeCallbacksAndMessages(null);
        FileHandler.eventHandler3.removeCallbacksAndMessages(null);
        SensorService.eventHandler = null;
        FileHandler.eventHandler3 = null;
        // consumerId 0 ends this activity's claim; onResume() sets it to 8 again.
        FileHandler.consumerId = 0;
        // Save settings
        try {
            // The settings, including the spinner units in stepFlag, are written on every pause; a
            // failure only shows a message.
            flagsChanged = 0;
            fhand.writeSettings(this);
            myMessage.showMessage(getString(R.string.writeFlags), -1);
        } catch (Exception e) {
            myMessage.showMessage(getString(R.string.writeFailed), 0);
            e.printStackTrace();
        }
    }//onPause()


    // -----------------------------------------
    // By resume(), events are requested by own class
    @Override
    protected void onResume() {
        super.onResume();
        // request an initial location refresh
        msgLocationChanged(0, 6);
        msgSensorChanged(Sensor.TYPE_ACCELEROMETER, 3);
        msgSensorChanged(Sensor.TYPE_STEP_COUNTER, 1);
        // The handlers are attached only after the initial refresh, so events from the service go
        // to this activity only while it is in the foreground.
        SensorService.eventHandler = eventHandler0; // synchronous request
        FileHandler.eventHandler3 = eventHandler0; // asynchronous request
        // Consumer id 8 matches this activity, Act08.
        FileHandler.consumerId = FileHandler.Act08_Consumer;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean superHandled = super.onKeyDown(keyCode, event);
        boolean rc = volumeControl.handleKeyCode(this, myMessage, keyCode);
        // replaySpeedChanged stays true once any key was handled by volumeControl.
        replaySpeedChanged |= rc;
        return rc || superHandled;
    }

    @Override // dummy to fulfill interface specifications
    public void onClick(View view) {
    }
}
