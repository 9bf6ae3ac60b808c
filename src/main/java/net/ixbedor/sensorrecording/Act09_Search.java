/*
 * Shows a compass with heading, course over ground and bearing to the active target of the shared
 * target stack tgStack1, plus distance and bearing as text. While resumed, eventHandler0 receives
 * location events, which recompute distance and bearing and feed the compass, and orientation
 * events, which update the heading, each while FileHandler.mutex1 is held. The spinner lists the
 * stack's comments and makes the chosen entry active, and the add button pushes the current
 * position as a new active target named by its time. On pause the event handlers are detached and
 * the settings are written through FileHandler.
 */
package net.ixbedor.sensorrecording;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import net.ixbedor.sensorrecording.functions.AngleFunctions;
import net.ixbedor.sensorrecording.functions.Headline;
import net.ixbedor.sensorrecording.functions.MySharedPreferences;
import net.ixbedor.sensorrecording.handlers.CustomHorizontalScrollView;
import net.ixbedor.sensorrecording.handlers.FileHandler;
import net.ixbedor.sensorrecording.handlers.MenuLine;
import net.ixbedor.sensorrecording.handlers.VolumeControl;
import net.ixbedor.sensorrecording.stacks.TgStack;
import net.ixbedor.sensorrecording.stacks.TgValues;
import net.ixbedor.sensorrecording.views.CompassView;
import net.ixbedor.sensorrecording.views.GeoData;
import net.ixbedor.sensorrecording.views.MyMessage;

// Search view: compass with heading, course and bearing to the active target of tgStack1
public class Act09_Search extends Activity implements View.OnClickListener, AdapterView.OnItemSelectedListener {
    static final String TAG = "A09;";
    private static AngleFunctions af = new AngleFunctions();
    /**
     * Holds the same stack object as FileHandler.tgStack1, so targets added here are seen by every
     * other user of that stack.
     */
    private static final TgStack tgStack1 = FileHandler.tgStack1;

    private MyMessage myMessage;
    private FileHandler fhand;

    /**
     * Set once any key is handled by the volume control; nothing in this class resets it.
     */
    private boolean replaySpeedChanged = false;
    private final VolumeControl volumeControl = new VolumeControl();

    private CompassView compassView;
    private TextView targetText;
    private Spinner spinnertarget;
    private Button buttonAdd;

    // -------------------------------
    // Handler for location and sensor change events
    private final Handler eventHandler0 = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage (Message msg) {
            if (msg != null) {
                try {
                    // Holds mutex1 while reading the shared location and sensor values and writing
                    // searchData.
                    FileHandler.mutex1.acquire();
                    // arg1: 0 is a location change, 3 the orientation sensor
                    int mId = msg.arg1;
                    if (mId == 0) msgLocationChanged();
                    else if (mId == Sensor.TYPE_ORIENTATION) msgSensorChanged(mId);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } finally {
                    FileHandler.mutex1.release();
                }
            }
            // Returning false lets the Handler go on to its own handleMessage as well.
            return false;
        }
    });

    // Receiver for snackbar messages
    private final BroadcastReceiver snackbarReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String text1 = intent.getStringExtra("text1");
            String text2 = intent.getStringExtra("text2");
            // Duration defaults to -1 when the broadcast carries none.
            int duration = intent.getIntExtra("duration", -1);
            myMessage.showMessage(text1, text2, duration);
        }
    };
    @Override
    protected void onStart() {
        super.onStart();
        LocalBroadcastManager.getInstance(this).registerReceiver(snackbarReceiver, new IntentFilter("net.ixbedor.sensorrecording.ACTION_SNACKBAR"));
    }

    @Override
    protected void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(snackbarReceiver);
    }

    // -------------------------------
    private String getVersionName() {
        String versionName="";
        try {
            versionName = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act09_search);

        // Attach text window to snackbar output
        View contentView = findViewById(android.R.id.content);
        myMessage = new MyMessage(this, contentView);

        // Display application name and flavor
        Headline hl = new Headline(this);
        hl.waitForHeadline((TextView)findViewById(R.id.headline),getString(R.string.app_name)+" "+ MySharedPreferences.flavorHeadline[MySharedPreferences.getAppFlavor()]+" "+getVersionName(), getResources());
        // Setup menu line at the top
        MenuLine menuLine = new MenuLine(this);
        CustomHorizontalScrollView hsv = findViewById(R.id.hsv);
        menuLine.setMenuLine(this, getLayoutInflater(), hsv, R.id.button09);

        // Create filehandler
        fhand = new FileHandler(this, findViewById(android.R.id.content));

        targetText = findViewById(R.id.targetText9);
        buttonAdd = findViewById(R.id.buttonAdd9);
        buttonAdd.setOnClickListener(this);
        compassView = findViewById(R.id.compassView9);
        // Label texts and the target line's text size are handed to the compass, so its labels
        // match that line.
        compassView.setDefaults(getString(R.string.a09heading), getString(R.string.a09cog), getString(R.string.a09bearing), targetText.getTextSize());
        // Builds the spinner before the warnings and before onResume first calls
        // msgLocationChanged.
        setSpinnerTarget();

        // Warning if the orientation sensor is not available or not active
        int index = Act01_Sensors.seStack.getIndex(Sensor.TYPE_ORIENTATION);
        // -999 means seStack has no orientation entry; modus 0 while the service runs means
        // present but not activated.
        if (index == -999) {
            myMessage.showMessage(getString(R.string.warnOrient), 0);
        } else if (Act01_Sensors.seStack.getEntry(index).modus == 0 && SensorService.serviceIsRunning) {
            myMessage.showMessage(getString(R.string.actOrient), 0);
        }
        //  Set the keep screen on flag if set by user preference
        new Act01_Sensors().keepScreenOn(getWindow(), SensorService.serviceIsRunning);
    } // onCreate()

    // -------------------------------
    // Fill the target spinner from tgStack1 and select the active target
    private void setSpinnerTarget() {
        TgValues activeEntry = tgStack1.getActiveEntry();
        // Copied into a new ArrayList so the adapter gets a list of its own.
        ArrayList<String> itemList = new ArrayList<>(Arrays.asList(tgStack1.getAllComments()));
        spinnertarget = findViewById(R.id.spinnertarget9);
        ArrayAdapter<String> adapter0 = new ArrayAdapter<>(this, R.layout.spinner_format_panel, itemList);
        adapter0.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnertarget.setAdapter(adapter0);
        // Selects by the active entry's index, so the spinner position must match the order of
        // getAllComments.
        spinnertarget.setSelection(activeEntry.index);
        spinnertarget.setOnItemSelectedListener(this);
    } // setSpinnerTarget

    // -------------------------------
    private void msgSensorChanged(int sensorType) {
        // Does nothing when the sensor is missing; otherwise slot 0 of its values is passed as the
        // compass heading.
        int index = Act01_Sensors.seStack.getIndex(sensorType);
        if (index == -999) return;
        compassView.setHeading(Act01_Sensors.sensorValue[index][0]);
    } // msgSensorChanged()

    // -------------------------------
    // Distance and bearing from the current position to the active target
    private void msgLocationChanged() {
        TgValues target = tgStack1.getActiveEntry();
        Location loc = Act01_Sensors.globalLoc;
        boolean locValid = Act01_Sensors.globalLocValid;
        // Distance and bearing need only a valid location, while course and speed also need no GPS
        // timeout to count as current.
        boolean current = locValid && !SensorService.gpsTimeout;
        float distance = 0;
        float bearing = 0;
        if (locValid) {
            Location targetLoc = new Location("target");
            targetLoc.setLatitude(target.latitude);
            targetLoc.setLongitude(target.longitude);
            // distanceTo gives metres and bearingTo gives degrees from north; af.normalize360 is
            // applied before the bearing is stored and shown.
            distance = loc.distanceTo(targetLoc);
            bearing = af.normalize360(loc.bearingTo(targetLoc));
            // read by Act15_Wind: distance in m, course in degrees
            FileHandler.searchData[7] = distance;
            FileHandler.searchData[8] = bearing;
            // Distance is passed in km, so 2500 m appears as 2.5.
            targetText.setText(getString(R.string.a09targetLine, target.comment, distance / 1000f, bearing));
        } else {
            // Without a valid location only the target name is shown; distance and bearing stay 0
            // and searchData keeps its earlier values.
            targetText.setText(target.comment);
        }
        // Falls back to GeoData.lastValidCoG when the fix has no bearing; the course is then
        // flagged not current.
        float cog = loc.hasBearing() ? loc.getBearing() : GeoData.lastValidCoG;
        compassView.setValues(distance / 1000f, bearing, locValid,
                cog, current && loc.hasBearing(), loc.getSpeed(), current && loc.hasSpeed());
    } // msgLocationChanged()

    // -------------------------------
    // The current position becomes a new target named by its date and time, and the active one
    private void addPosition() {
        // Refuses to add a target until a valid location exists, and only shows a message then.
        if (!Act01_Sensors.globalLocValid) {
            myMessage.showMessage(getString(R.string.a09noPosition), 0);
            return;
        }
        Location loc = Act01_Sensors.globalLoc;
        TgValues newEntry = new TgValues();
        newEntry.timeStamp = loc.getTime();
        newEntry.latitude = loc.getLatitude();
        newEntry.longitude = loc.getLongitude();
        newEntry.providerGPS = LocationManager.GPS_PROVIDER.equals(loc.getProvider());
        // this format is recognised by TimeFunctions.isDateAndTimeFormat
        newEntry.comment = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(newEntry.timeStamp));
        tgStack1.push(newEntry);
        // The pushed entry becomes the active one, and the spinner is rebuilt so it lists and
        // selects it.
        tgStack1.setLastVisibleToActive();
        setSpinnerTarget();
        // Recomputed at once so the new target shows distance 0 without waiting for the next
        // location event.
        msgLocationChanged();
        // Confirms with the new name and the count that getNumberOfDateAndTime returns.
        myMessage.showMessage(getString(R.string.a09added, newEntry.comment, tgStack1.getNumberOfDateAndTime()), 0);
    } // addPosition()

    // Spinner changed: the chosen entry becomes the active target
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        if (parent == spinnertarget) {
            // pos is a spinner position, which matches the stack order used by getAllComments; the
            // display is then recomputed for the new target.
            tgStack1.normalise(pos);
            msgLocationChanged();
        }
    } // onItemSelected()

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    // -----------------------------------------
    // By pause(), do not receive any more events and save settings
    @Override
    protected void onPause() {
        super.onPause();
        // Remove all messages
        SensorService.eventHandler.removeCallbacksAndMessages(null);
        FileHandler.eventHandler3.removeCallbacksAndMessages(null);
        // Pending messages were dropped first, so no queued event reaches this paused activity.
        SensorService.eventHandler = null;
        FileHandler.eventHandler3 = null;
        // consumerId 0 tells FileHandler that no screen is consuming events.
        FileHandler.consumerId = 0;
        // Save settings, targets and searchData included
        try {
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
        // Draws target, course and heading from the current shared values before any new event
        // arrives.
        msgLocationChanged();
        msgSensorChanged(Sensor.TYPE_ORIENTATION);
        // Both event sources post to the same handler, which dispatches on arg1.
        SensorService.eventHandler = eventHandler0; // synchronous request
        FileHandler.eventHandler3 = eventHandler0; // asynchronous request
        // Tells FileHandler which screen is consuming events.
        FileHandler.consumerId = FileHandler.Act09_Consumer;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean superHandled = super.onKeyDown(keyCode, event);
        // super runs first on every key; the volume control result is kept in rc and also added to
        // replaySpeedChanged.
        boolean rc = volumeControl.handleKeyCode(this, myMessage, keyCode);
        replaySpeedChanged |= rc;
        return rc || superHandled;
    }

    @Override
    public void onClick(View view) {
        // buttonAdd is the only view whose clicks do anything here.
        if (view == buttonAdd) addPosition();
    }
}
