/*
 * Shows a dashboard of current GPS speed and altitude, barometric altitude and climb rate, rate of
 * turn, distance travelled and QNH, each in a unit the user picks from a spinner. The chosen unit
 * indices live in FileHandler.panelFlag, so they survive the activity and are written out with the
 * settings on pause. While resumed, eventHandler0 is registered as the event sink of SensorService
 * and FileHandler, and location, orientation and pressure events redraw every field from the
 * shared static values while FileHandler.mutex1 is held. The static unit functions convert from
 * base units using fixed factors, and their reverse forms divide by the same factor.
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

import java.util.Locale;

import net.ixbedor.sensorrecording.functions.Headline;
import net.ixbedor.sensorrecording.functions.MySharedPreferences;
import net.ixbedor.sensorrecording.handlers.CustomHorizontalScrollView;
import net.ixbedor.sensorrecording.handlers.FileHandler;
import net.ixbedor.sensorrecording.handlers.MenuLine;
import net.ixbedor.sensorrecording.handlers.VolumeControl;
import net.ixbedor.sensorrecording.views.MyMessage;

/**
 * Panel (dash board): current values in the units chosen by the spinners, stored in
 * FileHandler.panelFlag. The static unit functions are also used by the other screens and views.
 * Base units: m/s, m, hPa, m/s climb rate, per second, litres.
 */
public class Act07_Panel extends Activity implements AdapterView.OnItemSelectedListener {
    static final String TAG = "A07;";

    // panelFlag / panelValid indices
    private static final int iAltGps = 4, iSpeed = 5, iRot = 8, iDist = 9, iQnh = 13, iAltBaro = 15, iClimb = 16;

    private static final float MS2KMH = 3.6F;
    /**
     * Seconds per hour over metres per nautical mile, about 1.944, so 10 m/s becomes about 19.4
     * kts.
     */
    private static final float MS2KTS = 3600F / 1852F;
    /**
     * Seconds per hour over metres per statute mile, about 2.237, so 10 m/s becomes about 22.4
     * mph.
     */
    private static final float MS2MPH = 3600F / 1609.344F;
    private static final float M2KM = 1F / 1000F;
    private static final float M2NM = 1F / 1852F;
    private static final float M2MILE = 1F / 1609.344F;
    /**
     * Scales pressure so that FileHandler.ICAOstandard maps exactly to 29.92 inHg, and any other
     * hPa value maps in proportion.
     */
    private static final double HPA2INHG = 29.92 / FileHandler.ICAOstandard;
    /**
     * One US gallon is 3.785411784 litres, so 10 l becomes about 2.64 gal.
     */
    private static final float L2USGAL = 1F / 3.785411784F;

    /**
     * Millisecond stamps set by eventHandler0 around each event, one before the work and one after
     * it; both only ever move forward through Math.max.
     */
    private static long timeInvalidate = 0, timeOnDrawFinish = 0;

    /** True once the last handled event has been shown completely (both stamps start at 0). */
    public static boolean isGraphicComplete() {
        // While a message is being handled, timeInvalidate has just been raised past
        // timeOnDrawFinish, so this returns false until the finally block stamps the end of the
        // redraw.
        return (timeOnDrawFinish >= timeInvalidate);
    }

    // ---------------------------------------------------------------------------------------
    // unit functions

    /** Speed from m/s: 0 m/s, 1 km/h, 2 kts, 3 mph. */
    public static float adaptUnitSpeed(float value, int index) {
        // For example, 10 m/s with index 1 gives 36 km/h; any index other than 1 to 3 uses factor
        // 1 and leaves m/s.
        return value * speedFactor(index);
    }

    /** Speed in the unit of index back to m/s. */
    public static float adaptUnitSpeedReverse(float value, int index) {
        // Divides by the same factor used forward, so 19.44 kts with index 2 gives back about 10
        // m/s; no factor is zero, so the division is always defined.
        return value / speedFactor(index);
    }

    private static float speedFactor(int index) {
        switch (index) {
            case 1: return MS2KMH;
            case 2: return MS2KTS;
            case 3: return MS2MPH;
            default: return 1F;
        }
    }

    /** Distance from m: 0 m, 1 km, 2 NM, 3 mile. */
    public static float adaptUnitDistance(float value, int index) {
        // For example, 1852 m with index 2 gives 1 NM, and with index 1 gives 1.852 km; unknown
        // indices leave metres.
        return value * distanceFactor(index);
    }

    /** Distance in the unit of index back to m. */
    public static float adaptUnitDistanceReverse(float value, int index) {
        // Inverse of adaptUnitDistance: 1.852 km with index 1 gives back 1852 m.
        return value / distanceFactor(index);
    }

    private static float distanceFactor(int index) {
        switch (index) {
            case 1: return M2KM;
            case 2: return M2NM;
            case 3: return M2MILE;
            default: return 1F;
        }
    }

    /** Height from m: 0 m, 1 ft. */
    public static double adaptUnitHeight(double value, int index) {
        // Only index 1 converts to feet; every other index returns metres unchanged.
        return (index == 1) ? value * SensorService.M2FT : value;
    }

    /** Pressure from hPa: 0 hPa, 1 inHg. */
    public static double qnh_output(double value, int index) {
        // Only index 1 converts to inHg; every other index returns hPa unchanged.
        return (index == 1) ? value * HPA2INHG : value;
    }

    /** Climb rate from m/s: 0 m/s, 1 ft/min. */
    public static float getClimbRateValue(float value, int index) {
        // Index 1 scales by SensorService.MS2FTMIN; other indices keep m/s, matching the label
        // from getClimbRateUnit.
        return (index == 1) ? value * SensorService.MS2FTMIN : value;
    }

    public static String getClimbRateUnit(int index) {
        return (index == 1) ? "ft/min" : "m/s";
    }

    /** Rate (of turn) from per second: 0 per s, 1 per min. */
    public static float adaptUnitRot(float value, int index) {
        // Per second to per minute is a factor of 60, so 3 °/s becomes 180 °/min.
        return (index == 1) ? value * 60F : value;
    }

    public static String getRotUnit(int index) {
        return (index == 1) ? "\u00b0/min" : "\u00b0/s";
    }

    /** Volume (or volume per hour) from litres: 0 l, 1 US gal (order of R.array.spinner_volume). */
    public static float adaptUnitVolume(float value, int index) {
        // 10 l with index 1 gives about 2.64 US gal; any index other than 1 keeps litres.
        return value * volumeFactor(index);
    }

    /** Volume in the unit of index back to litres. */
    public static float adaptUnitVolumeReverse(float value, int index) {
        return value / volumeFactor(index);
    }

    private static float volumeFactor(int index) {
        return (index == 1) ? L2USGAL : 1F;
    }

    /** Latitude (axis 0) or longitude (axis 1) in degrees as text; format 0: decimal degrees. */
    public static String adaptUnitPos(double value, int format, int axis) {
        String hemisphere;
        if (axis == 0) hemisphere = (value >= 0) ? "N" : "S";
        else           hemisphere = (value >= 0) ? "E" : "W";
        // Hemisphere letter carries the sign, so -12.3456789 on axis 0 becomes "12.34568° S"; zero
        // counts as N or E, and Locale.US keeps the decimal point a dot.
        return String.format(Locale.US, "%1.5f\u00b0 %s", Math.abs(value), hemisphere);
    }

    // ---------------------------------------------------------------------------------------
    // screen

    private MyMessage myMessage;
    private FileHandler fhand;
    private final VolumeControl volumeControl = new VolumeControl();

    /**
     * Value fields, each paired with the spinner of the same name that picks its unit.
     */
    private TextView aspeed, aaltgps, aaltbaro, aclimb, arot, adist, aqnh;
    private Spinner spinnerspeed, spinneraltgps, spinneraltbaro, spinnerclimb, spinnerrot, spinnerdist, spinnerqnh;

    // Handler for location and sensor change events
    private final Handler eventHandler0 = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg != null) {
                // Stamped before the work, so isGraphicComplete reports false until this event has
                // been drawn.
                timeInvalidate = Math.max(timeInvalidate, System.currentTimeMillis());
                try {
                    // mutex1 guards the shared static sensor and GPS values while they are read
                    // for display.
                    FileHandler.mutex1.acquire();
                    // arg1 carries the event source: 0 is a location change, otherwise a sensor
                    // type; other sensor types are ignored but are still stamped.
                    int mId = msg.arg1;
                    // 0 location, then the sensors whose values are shown
                    if (mId == 0 || mId == Sensor.TYPE_ORIENTATION || mId == Sensor.TYPE_PRESSURE) showValues();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } finally {
                    FileHandler.mutex1.release();
                    // Stamped in finally, so the end time catches up even when nothing was drawn
                    // or an exception occurred.
                    timeOnDrawFinish = Math.max(timeOnDrawFinish, System.currentTimeMillis());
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
        // Registered in onStart and removed in onStop, so snackbar broadcasts reach this screen
        // only while it is started.
        LocalBroadcastManager.getInstance(this).registerReceiver(snackbarReceiver, new IntentFilter("net.ixbedor.sensorrecording.ACTION_SNACKBAR"));
    }

    @Override
    protected void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(snackbarReceiver);
    }

    private String getVersionName() {
        // Stays empty when the package lookup fails, so the headline then ends with a bare space.
        String versionName = "";
        try {
            versionName = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    // Spinner with unit array, selection restored from panelFlag[flagIndex]
    private Spinner setupSpinner(int id, int arrayId, int flagIndex) {
        // Binds one unit spinner to its panelFlag slot; onItemSelected later identifies the
        // spinner by the reference returned here.
        Spinner spinner = findViewById(id);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, arrayId, R.layout.spinner_format_panel);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // Clamps a stored index that is too large for this array, e.g. a stored 3 with a two-entry
        // height list becomes 1.
        FileHandler.panelFlag[flagIndex] = Math.min(FileHandler.panelFlag[flagIndex], adapter.getCount() - 1);
        spinner.setSelection(FileHandler.panelFlag[flagIndex]);
        // The listener is attached after the initial selection is set.
        spinner.setOnItemSelectedListener(this);
        return spinner;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act07_panel);

        // Attach text window to snackbar output
        View contentView = findViewById(android.R.id.content);
        myMessage = new MyMessage(this, contentView);

        // Display application name and flavor
        Headline hl = new Headline(this);
        hl.waitForHeadline((TextView) findViewById(R.id.headline), getString(R.string.app_name) + " " + MySharedPreferences.flavorHeadline[MySharedPreferences.getAppFlavor()] + " " + getVersionName(), getResources());
        // Setup menu line at the top
        MenuLine menuLine = new MenuLine(this);
        CustomHorizontalScrollView hsv = findViewById(R.id.hsv);
        menuLine.setMenuLine(this, getLayoutInflater(), hsv, R.id.button07);

        // FileHandler instance used in onPause to write the settings.
        fhand = new FileHandler(this, findViewById(android.R.id.content));

        aspeed   = findViewById(R.id.p07speed);
        aaltgps  = findViewById(R.id.p07altgps);
        aaltbaro = findViewById(R.id.p07altbaro);
        aclimb   = findViewById(R.id.p07climb);
        arot     = findViewById(R.id.p07rot);
        adist    = findViewById(R.id.p07dist);
        aqnh     = findViewById(R.id.p07qnh);

        // The two altitude spinners share one height array but keep separate panelFlag slots, so
        // GPS and baro altitude can use different units.
        spinnerspeed   = setupSpinner(R.id.p07spinnerspeed, R.array.spinner_speed, iSpeed);
        spinneraltgps  = setupSpinner(R.id.p07spinneraltgps, R.array.spinner_height, iAltGps);
        spinneraltbaro = setupSpinner(R.id.p07spinneraltbaro, R.array.spinner_height, iAltBaro);
        spinnerclimb   = setupSpinner(R.id.p07spinnerclimb, R.array.spinner_climb, iClimb);
        spinnerrot     = setupSpinner(R.id.p07spinnerrot, R.array.spinner_rot, iRot);
        spinnerdist    = setupSpinner(R.id.p07spinnerdist, R.array.spinner_distance, iDist);
        spinnerqnh     = setupSpinner(R.id.p07spinnerqnh, R.array.spinner_qnh, iQnh);

        // Warnings if position or pressure are not available or not active
        int index = Act01_Sensors.seStack.getIndex(0);
        // getIndex returns -999 when seStack has no entry; index 0 stands for position. A present
        // entry with modus 0 while the service runs is reported as not activated.
        if (index == -999) {
            myMessage.showMessage(getString(R.string.warnPosition), 0);
        } else if (Act01_Sensors.seStack.getEntry(index).modus == 0 && SensorService.serviceIsRunning) {
            myMessage.showMessage(getString(R.string.actPosition), 0);
        }
        index = Act01_Sensors.seStack.getIndex(Sensor.TYPE_PRESSURE);
        if (index == -999) {
            myMessage.showMessage(getString(R.string.warnPressure), 0);
        } else if (Act01_Sensors.seStack.getEntry(index).modus == 0 && SensorService.serviceIsRunning) {
            myMessage.showMessage(getString(R.string.actPressure), 0);
        }
        //  Set the keep screen on flag if set by user preference
        new Act01_Sensors().keepScreenOn(getWindow(), SensorService.serviceIsRunning);
    } // onCreate()

    // -------------------------------
    // Shows all values in the units of panelFlag; panelValid marks the fields that hold a value
    private void showValues() {
        // Reads the units from panelFlag at each call, so a spinner change takes effect on the
        // next redraw.
        int[] f = FileHandler.panelFlag;
        // GPS: speed and altitude
        Location gps = Act01_Sensors.globalGps;
        // Valid/invalid colour is applied only to the GPS fields, and it needs a valid fix without
        // a GPS timeout.
        int color = (Act01_Sensors.globalGpsValid && !SensorService.gpsTimeout) ? Act01_Sensors.colorValid : Act01_Sensors.colorInvalid;
        if (gps.hasSpeed()) {
            // A missing speed or altitude shows "??"; panelValid for that field is not set then.
            aspeed.setText(String.format(Locale.US, "%1.1f", adaptUnitSpeed(gps.getSpeed(), f[iSpeed])));
            FileHandler.panelValid[iSpeed] = true;
        } else {
            aspeed.setText("??");
        }
        if (gps.hasAltitude()) {
            aaltgps.setText(String.format(Locale.US, "%1.1f", adaptUnitHeight(gps.getAltitude(), f[iAltGps])));
            FileHandler.panelValid[iAltGps] = true;
        } else {
            aaltgps.setText("??");
        }
        aspeed.setTextColor(color);
        aaltgps.setTextColor(color);

        // Barometer: sensorValue slots [p, QNH, altitude, climb rate]
        int index = Act01_Sensors.seStack.getIndex(Sensor.TYPE_PRESSURE);
        // Needs both a pressure sensor in seStack and pressure data already received; otherwise
        // both baro fields show "??".
        if (index != -999 && Act01_Sensors.pressureDataAvailable) {
            float[] values = Act01_Sensors.sensorValue[index];
            aaltbaro.setText(String.format(Locale.US, "%1.1f", adaptUnitHeight(values[2], f[iAltBaro])));
            // %+ prints an explicit sign, so a climb shows "+1.2" and a sink "-1.2".
            aclimb.setText(String.format(Locale.US, "%+1.1f", getClimbRateValue(values[3], f[iClimb])));
            FileHandler.panelValid[iAltBaro] = true;
            FileHandler.panelValid[iClimb] = true;
        } else {
            aaltbaro.setText("??");
            aclimb.setText("??");
        }

        // Rate of turn, distance and QNH are always drawn, so their panelValid flags become true
        // on the first call.
        arot.setText(String.format(Locale.US, "%+1.1f", adaptUnitRot(SensorService.rateOfTurn, f[iRot])));
        FileHandler.panelValid[iRot] = true;
        adist.setText(String.format(Locale.US, "%1.1f", adaptUnitDistance(SensorService.distanceTravelled, f[iDist])));
        FileHandler.panelValid[iDist] = true;
        // QNH uses two decimals, e.g. 1013.25 hPa or about 29.92 inHg.
        aqnh.setText(String.format(Locale.US, "%1.2f", qnh_output(FileHandler.QNHvalue, f[iQnh])));
        FileHandler.panelValid[iQnh] = true;
    } // showValues()

    // Spinner changed: store the unit in panelFlag and show the values again
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        // Stays -1 for a spinner not listed here, and then nothing is stored.
        int panel = -1;
        if (parent == spinnerspeed) panel = iSpeed;
        if (parent == spinneraltgps) panel = iAltGps;
        if (parent == spinneraltbaro) panel = iAltBaro;
        if (parent == spinnerclimb) panel = iClimb;
        if (parent == spinnerrot) panel = iRot;
        if (parent == spinnerdist) panel = iDist;
        if (parent == spinnerqnh) panel = iQnh;
        if (panel >= 0) {
            // The unit is stored even before the field has a value; the redraw waits until
            // panelValid shows one has been drawn.
            FileHandler.panelFlag[panel] = pos;
            if (FileHandler.panelValid[panel]) showValues();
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
        // Pending messages are dropped before the references are cleared, so no queued event
        // reaches this paused activity.
        SensorService.eventHandler.removeCallbacksAndMessages(null);
        FileHandler.eventHandler3.removeCallbacksAndMessages(null);
        SensorService.eventHandler = null;
        FileHandler.eventHandler3 = null;
        // consumerId 0 tells FileHandler that no screen is consuming events.
        FileHandler.consumerId = 0;
        // Save settings
        try {
            // On failure only a message is shown, and the pause continues.
            fhand.writeSettings(this);
            myMessage.showMessage(getString(R.string.writeFlags), -1);
        } catch (Exception e) {
            myMessage.showMessage(getString(R.string.writeFailed), 0);
            e.printStackTrace();
        }
    } // onPause()

    // -----------------------------------------
    // By resume(), events are requested by own class
    @Override
    protected void onResume() {
        super.onResume();
        // Draws once from the current shared values before any new event arrives.
        showValues();
        // Both event sources post to the same handler, so location and sensor updates reach
        // showValues through one path.
        SensorService.eventHandler = eventHandler0; // synchronous request
        FileHandler.eventHandler3 = eventHandler0; // asynchronous request
        FileHandler.consumerId = FileHandler.Act07_Consumer;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // super runs first on every key, and its result still counts when the volume control
        // handles nothing.
        boolean superHandled = super.onKeyDown(keyCode, event);
        return volumeControl.handleKeyCode(this, myMessage, keyCode) || superHandled;
    }
}
