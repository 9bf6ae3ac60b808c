/*
 * Runs as an Android foreground service. It collects hardware sensor events, location fixes,
 * microphone spectra, battery and screen broadcasts and GDL90 traffic entries, records them as CSV
 * rows and KML tracks, and forwards values to the UI through handlers. onCreate opens files,
 * registers sensors and receivers and starts a cyclic clock; onStartCommand promotes the service
 * to the foreground or handles the stop action, and onDestroy undoes all of it. Most inputs end in
 * handleDataSet, which throttles, writes a CSV row, fills Act01_Sensors.sensorValue and messages
 * eventHandler; onLocationChanged does the same for positions and also feeds the KML files. Much
 * state is public static and shared with the activities, and when getAppFlavor() returns 0
 * recording stops after maxRecordingTime.
 */
package net.ixbedor.sensorrecording;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.TriggerEvent;
import android.hardware.TriggerEventListener;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Locale;

import net.ixbedor.sensorrecording.functions.AngleFunctions;
import net.ixbedor.sensorrecording.functions.CPULoad;
import net.ixbedor.sensorrecording.functions.CyclicClock;
import net.ixbedor.sensorrecording.functions.MySharedPreferences;
import net.ixbedor.sensorrecording.functions.PilotsLog;
import net.ixbedor.sensorrecording.functions.PositionFilter;
import net.ixbedor.sensorrecording.functions.SlidingAverage;
import net.ixbedor.sensorrecording.functions.TimeFunctions;
import net.ixbedor.sensorrecording.handlers.FileHandler;
import net.ixbedor.sensorrecording.handlers.MenuLine;
import net.ixbedor.sensorrecording.handlers.PeriodicMeteo;
import net.ixbedor.sensorrecording.handlers.PeriodicSound;
import net.ixbedor.sensorrecording.handlers.RotationHandler;
import net.ixbedor.sensorrecording.stacks.GDL90Data;
import net.ixbedor.sensorrecording.views.GeoData;
import net.ixbedor.sensorrecording.views.TimeView;

/**
 * The service registers itself as both the SensorEventListener and the LocationListener, so sensor
 * and location callbacks reach the same instance and share its writers and static state.
 */
public class SensorService extends Service implements SensorEventListener, LocationListener {

    /**
     * Action and extra keys of the local broadcast that sendMessageToActivity sends; a receiver
     * has to use these same keys to read both texts and the duration.
     */
    public final class MessageEvents {
        public static final String ACTION_SNACKBAR = "net.ixbedor.sensorrecording.ACTION_SNACKBAR";
        public static final String EXTRA_TEXT1 = "text1";
        public static final String EXTRA_TEXT2 = "text2";
        public static final String EXTRA_DURATION = "duration";
    }

    /**
     * Sent back to onStartCommand by the stop button of the foreground notification, which then
     * stops the service and restarts Act01_Sensors with the "stop" extra.
     */
    public static final String ACTION_STOP_RECORDING = "net.ixbedor.sensorrecording.ACTION_STOP_RECORDING";
    /**
     * Value of message.arg1 that updateHandler0 reacts to; Act02_Config gets that handler in
     * onStartCommand and uses it to ask for updateSensors after a settings change.
     */
    public static final int typeUpdateSensors = 1;
    static final String TAG = "Ss;";
    /**
     * calcDistanceAndTime adds to timeInMotion only while the speed is above this value.
     */
    private static final float minSog = 0.1F;        // Minimal speed in m/s
    /**
     * Row count of fftMap; its width is the FFT length, so each spectrum fills one row of the
     * scrolling bitmap.
     */
    private static final int numFFT = 200;      // Height of the scrolling bitmap

    /**
     * Passed as the int extras "upgrade" (Act96_Upgrade) and "stop" (Act01_Sensors) when those
     * activities are started.
     */
    public static final int param96 = 1357;
    public static final int param01 = 2468;

    public static final float M2FT = 3.28084F;  // m to ft
    public static final float FT2M = 0.3048F;   // ft to m
    public static final float MS2FTMIN = 196.85039F; // m/s to feet/min
    public static final float FTMIN2MS = 0.00508F;   // feet/min to m/s
    private static final double deg2rad = Math.PI / 180D;
    private static final double rad2deg = 180D / Math.PI;
    /**
     * 1.852 km per nautical mile times 60 minutes per degree gives 111120 m per degree of
     * latitude; m2deg is its inverse.
     */
    private static final double deg2m = (1.852D * 60D * 1000D);  // Meter per degree
    private static final double m2deg = 1D / deg2m;

    // Heading change of the simulation in degrees per second
    private static final float deltaHeading = 3.0F;

    public static final boolean withSlidingAverage = false;

    private static final float THRESHOLD = 0.5F;
    private static final float threshold = 0.5f;

    /**
     * Layout of batValues: 0 level in percent, 1 voltage, 2 temperature, 3 (= battValues) the
     * packed mixedData word; layout of mixedData: 0 charge status, 1 plug type, 2 screen on/off.
     */
    private static final int indexLevel = 0;
    private static final int indexVoltage = 1;
    public static final int battValues = 3;
    private static final int indexTemperature = 2;
    private static final int indexCharging = 0;
    private static final int indexChargeType = 1;
    /**
     * batteryText slots as filled by the receiver: 0 technology, 1 "OK"/"LOW", 2 charge status
     * text, 3 plug text, 4 health text.
     */
    public static final int battTexts = 5;
    private static final int indexScreenOnOff = 2;
    private static final int indexMixedData = 3;
    public static final int maxAverage = 20;
    private static final int batValuesSize = 4;
    private static final int mixedDataSize = 3;

    /**
     * checkTimeoutGDL90 declares a GDL90 timeout once lastGDL90Time is older than this many
     * milliseconds.
     */
    public static final long timeLimitGDL90 = 10000;    // 10 Sek.

    /**
     * Public copies of the latest battery readings for other screens; batteryDataValid turns true
     * only after the first ACTION_BATTERY_CHANGED has filled them.
     */
    public static float[] batteryValue = new float[battValues];
    public static String[] batteryText = new String[battTexts];
    /**
     * Data from the providers
     */
    public static GeoData gpsData = new GeoData();
    public static GeoData netData = new GeoData();
    /**
     * Latest FFT magnitudes from PeriodicSound; the arrays below are sized to its length and
     * rebuilt by calculateAndShowSpectrum whenever samplingRateChanged is true.
     */
    public static float[] fftValue = null;      // For time view
    public static float[] fftMxVal = null;      // For Spectrum2
    public static float[] fftDecay = null;      // For Spectrum2
    public static double[] fftSum = null;       // For Spectrum3
    public static float[] fftAvrge = null;      // For Spectrum3
    public static Bitmap fftMap = null;         // For Spectrum3
    /**
     * Accumulated from the t1e/t2e pair, which both onSensorChanged and calcDistanceAndTime
     * advance.
     */
    public static long elapsedTime = 0L;              // milliseconds
    public static long timeInMotion = 0L;             // milliseconds
    /**
     * Holds sensorData[0] of the last TYPE_SIGNIFICANT_MOTION data set; the trigger listener
     * replaces that value with the entry's oneShot counter, so this holds the number of triggers
     * so far.
     */
    public static int significantMotion = 0;          // Parameter type 17
    public static boolean serviceIsRunning = false;
    /**
     * 0 before a limited recording starts, 1 while it runs (set in onCreate when the flavor is 0),
     * 2 after checkLiteVersion has stopped it; CSV rows are written only for a non-zero flavor or
     * while this is 1.
     */
    public static int recStatus = 0;
    public static int stepCount = 0;
    /**
     * Set only by GPS fixes that carry a speed; 0 means no such fix yet, and checkTimeoutGPS does
     * nothing until it becomes non-zero.
     */
    public static long lastGPSTime1 = 0L;             // milliseconds
    /**
     * checkTimeoutGDL90 compares the current time with this stamp and tests for a timeout only
     * once it is non-zero.
     */
    public static long lastGDL90Time = 0L;            // milliseconds
    public static boolean batteryDataValid = false;// Did not show battery data before startup.
    public static float distanceTravelled = 0F;       // Meter
    /**
     * Receives arg1 = data type and arg2 = value count after each accepted data set; it is copied
     * into tempHandler before the null test because it is volatile and may be cleared at any time.
     */
    public static volatile Handler eventHandler = null;
    /**
     * Receives an arg1 = 8 message on every clock tick so the chart can redraw the GDL90 list.
     */
    public static volatile Handler eventHandler6 = null; // Handler to Act06_Chart
    private static Handler tempHandler;
    /**
     * Minimum spacing in ms between two accepted events of one seStack entry; read from
     * FileHandler in onCreate and updateSensors and also used to derive the sensor delay.
     */
    private static int updateRateMsec = 100;
    /**
     * True when the next fix of that provider must open a new KML segment; set when files are
     * created, a segment is interrupted or GPS times out, and cleared after the first fix is
     * handled.
     */
    private static boolean startDataGPS = false;
    private static boolean startDataNet = false;
    /**
     * Number of spectra added into fftSum since the last reset, the divisor of fftAvrge.
     */
    private static int sumCount = 0;
    private static Canvas bitCanvas = null;
    /**
     * Last sampling rate seen by activateAllSensors; a different value forces a microphone restart
     * and a spectrum reset.
     */
    private static int oldSamplingRate = 0;
    private static float[] batValues = new float[batValuesSize];
    private static int[] mixedData = new int[mixedDataSize];
    /**
     * The screen is taken as on until the first broadcast, since no ACTION_SCREEN_ON arrives at
     * startup.
     */
    private static boolean firstRun = true;
    private static AngleFunctions af = new AngleFunctions();
    private static TimeFunctions tf = new TimeFunctions();
    /**
     * Index of the GDL90 entry written last; -1 makes index 0 count as unsent on the first pass.
     */
    private static int lastSentIndex = -1;
    private static double oldAltitude = 0D;
    private static boolean firstAltitude = true;

    private static double climbRateGPS = 0.0D;        // m/s
    private static double climbRateQNH = 0.0D;        // m/s
    public static float rateOfTurn = 0.0F;           // deg/sec
    // Factor for the altitude calculated from the pressure
    private static final double konst = (1D / (Math.log(0.5) / 5500D)); // m
    private static double oldQNHvalue = 0.0D;
    private static String oldMetarRawText = "";
    private static String oldTafRawText = "";

    /**
     * For Step detector - smoothing a value
     */
    private static boolean stepStarted = false;
    public static int step2index = 0;
    /**
     * Low-pass value of the acceleration magnitude in m/s²; starting at gravity keeps the first
     * samples of a phone at rest from looking like a step.
     */
    private static float filtValue = 9.81F; // Start with the gravity

    // Simulated flight
    private static double currentLat = 51.53576D;
    /**
     * Simulated position; onLocationChanged advances it per second by deltaLat and deltaLon when
     * FileHandler.simulation is set.
     */
    private static double currentLon = 6.56494D;
    // 4.380776422505767 -> 251 Grad => SW nach WSW
    private static final float course = 251F;
    // 33.439998626708984 -> 120 km/h
    private static final float speed = 33.44F;
    /**
     * North component: cos(251°) × 33.44 ≈ -10.89 m/s; dy below is the east component, sin(251°) ×
     * 33.44 ≈ -31.62 m/s, so the simulated track heads south-west at 33.44 m/s (about 120 km/h).
     */
    private static final double dx =
            Math.cos(course * deg2rad) * speed;
    private static final double dy =
            Math.sin(course * deg2rad) * speed;
    /**
     * -10.89 m/s × m2deg ≈ -0.000098° of latitude per second.
     */
    private static final double deltaLat = dx * m2deg;
    /**
     * A degree of longitude shrinks with cos(latitude), so the east speed is divided by
     * cos(51.53576°) ≈ 0.622, giving about -0.000457° per second.
     */
    private static final double deltaLon = dy * m2deg / Math.cos(currentLat * deg2rad);
    private static float currentAltitudeGPS = 200.0F;
    private static float currentAltitudeQNH = 200.0F;
    /**
     * Shared by the pressure and the GPS simulation; onLocationChanged flips it to positive once
     * the simulated GPS altitude drops below zero.
     */
    private static float deltaAltitude = -2.54F;  // m/sec
    private static float currentHeading = 0F;
    private static boolean startDst = true;
    private static int oldModus = 0;
    /**
     * Starts at SENSOR_STATUS_ACCURACY_HIGH, so a first magnetic field report of high accuracy
     * shows no message and only a change of level does.
     */
    private static int oldAccuracy = 3;       // The value SENSOR_STATUS_ACCURACY_HIGH
    /**
     * Set when a timeout is reported so each loss is reported once; a GPS fix with speed clears
     * gpsTimeout again.
     */
    public static boolean gpsTimeout = false;
    public static boolean gdl90Timeout = false;

    //Counters for rotation calculations
    private static long oldTimeH;
    /**
     * State of the filters below: the time, heading and altitude of the previous call of
     * calculateRoT, calculateClimbRateQNH and calculateClimbRateGPS, and the previous position for
     * checkStandstill.
     */
    private static long oldTimeA;
    private static long oldTimeGPS;
    private static float oldHead;
    private static double oldAlt;
    private static double oldDeltaAlt;
    private static double oldAltGPS;
    private static double oldLat;
    private static double oldLon;
    /**
     * updateSensors compares the newly read update rate and distance source with these to decide
     * whether settings and KML interrupt records must be written.
     */
    private static int oldUpdateRate;      // For comparisons
    private static int newSource;          // Value to set
    private static int oldSource;          // For comparisons

    // DISTANCE CALCULATIONS
    private static long t1e, t2e, t1m, t2m, t1d, t2d;
    /**
     * Start of the limited recording; checkLiteVersion stops it once maxRecordingTime has passed
     * since then.
     */
    private static long startTime;

    /**
     * Services are created on the main thread, so these listeners, the handlers below and the
     * receiver all run there and share the writers without extra locking.
     */
    private SensorManager sensorManager = null;
    private TriggerEventListener mListener = null;
    private LocationManager locationManager = null;
    private Act01_Sensors act_1;
    private PeriodicSound pTask;
    private boolean flagGPS = false;
    private boolean flagNet = false;
    private FileHandler fhand;
    /**
     * Opened lazily by writeCsvHeader on the first data to record and set back to null by
     * writeCsvFooter, so every writer below checks for null before use.
     */
    private BufferedWriter writerCsv = null;
    private BufferedWriter writerGps = null;
    private BufferedWriter writerNet = null;
    /**
     * Column separator of all CSV rows; onCreate replaces the default with
     * FileHandler.getSeparator().
     */
    private String sep = ";";

    private SlidingAverage slidingAverage;
    private PositionFilter posfilt;
    private RotationHandler rh = new RotationHandler();

    /**
     * Partial wake lock acquired in onStartCommand and released in onDestroy so that sensors keep
     * reporting with the screen off.
     */
    private PowerManager.WakeLock mWakeLock;
    private CPULoad cpuLoad;
    /**
     * 60000 ms; the limit checkLiteVersion applies while recStatus is 1.
     */
    private final long maxRecordingTime = 1000L * 60L; // Max. 1 Minute für Testphase
    /**
     * "?" until the first battery reading, which sets "OK" above 15 % and "LOW" otherwise; later
     * the LOW/OKAY broadcasts set it.
     */
    private String chargeLowOK = "?";

    final int ID_NOTE2 = 42;
    NotificationManager notMan = null;

    /**
     * -1 never equals a real counter, so the first geo row also writes the current statistics
     * state.
     */
    private int oldStartStopCounter = -1;

    private CyclicClock cyclicClock1;
    private final boolean withWakeLock = true;
    /**
     * True at start so the first spectrum allocates the arrays and the bitmap.
     */
    private boolean samplingRateChanged = true;
    /**
     * clockHandler1 acts only on messages whose arg1 and arg2 equal id1 and time1; time1 is also
     * the period passed to startCyclicTask.
     */
    private final int id1 = 1;
    private final int time1 = 1000;
    /**
     * Copy of lastGPSTime1 taken when a fix is processed; used as the time of the final point in
     * GPS KML footers.
     */
    private long lastGPSTime2;
    private final long timeLimitGPS = 10000L;   // 10 Sec.
    /**
     * Number of identical GPS positions without speed that checkStandstill waits for before
     * reporting a standstill.
     */
    private final int init_countdown = 20;
    private int countdown = init_countdown;
    private String appInfo = "";

    /**
     * The service is only started, never bound, so there is no binder.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    // Begin of methods for toast messages
    private void sendMessageToActivity(String text1, int duration) {
        sendMessageToActivity(text1, null, duration);
    }

    /**
     * Goes through LocalBroadcastManager, so the intent stays inside this app; text2 may be null
     * and the duration is passed through unchanged (0 and -1 are used here).
     */
    private void sendMessageToActivity(String text1, String text2, int duration) {
        Intent intent = new Intent(MessageEvents.ACTION_SNACKBAR);
        intent.putExtra(MessageEvents.EXTRA_TEXT1, text1);
        intent.putExtra(MessageEvents.EXTRA_TEXT2, text2);
        intent.putExtra(MessageEvents.EXTRA_DURATION, duration);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Walks the GDL90 stack from the highest index (oldest) down to 0 and writes a "gdl" row for
     * each changed entry, plus entry 0 whenever the last row written was not index 0. Example:
     * three unchanged entries with lastSentIndex 2 write only entry 0, and the next tick writes
     * nothing.
     */
    private void writeGDL90DatatoCsv() {
        if (writerCsv != null) {
            try {
                // The stack is shared with other code that uses mutex61, so it is read only while
                // the lock is held; the finally block releases it again.
                FileHandler.mutex61.acquire();
                int i;
                long currentTime1;
                GDL90Data gdlD1;
                // Output the entries starting with the oldest one
                for (i = Act01_Sensors.gdl90Stack.getSize() - 1; i >= 0; i--) {
                    gdlD1 = Act01_Sensors.gdl90Stack.getEntry(i);
                    currentTime1 = System.currentTimeMillis();
                    // Write a new entry only if the data has changed;
                    if (gdlD1.changeFlagSs || (i == 0 && lastSentIndex != 0)) {
                        FileHandler.logEntry(TAG + "GDL90;index;" + i + ";call;" + gdlD1.callsign + ";time;" + tf.timeToString(gdlD1.timeStamp, tf.getOffsetFromUTC1(gdlD1.timeStamp)).substring(0, 8));
                        // Row layout: "gdl", the tf.beginOfLine prefix, stack index, message id,
                        // callsign, aircraft type, time stamp, longitude and latitude with 8
                        // decimals, integer altitude, speed and climb rate, heading and course,
                        // the address as 6 hex digits and four status bytes as 2 hex digits each.
                        writerCsv.write("gdl" + tf.beginOfLine(currentTime1, sep) + sep + i + sep
                                + gdlD1.messageId + sep + gdlD1.callsign + sep + gdlD1.aircraftType
                                + sep + gdlD1.timeStamp
                                + sep + String.format(Locale.US, "%1.8f", gdlD1.longitude[0])
                                + sep + String.format(Locale.US, "%1.8f", gdlD1.latitude[0])
                                + sep + String.format(Locale.US, "%d", gdlD1.altitude)
                                + sep + String.format(Locale.US, "%d", gdlD1.speed)
                                + sep + String.format(Locale.US, "%d", gdlD1.climbRate)
                                + sep + String.format(Locale.US, "%1.3f", gdlD1.heading)
                                + sep + String.format(Locale.US, "%1.3f", gdlD1.cog)
                                + sep + String.format(Locale.US, "%06x", gdlD1.partAddress)
                                + sep + String.format(Locale.US, "%02x", gdlD1.statusAndType)
                                + sep + String.format(Locale.US, "%02x", gdlD1.miscIndicators)
                                + sep + String.format(Locale.US, "%02x", gdlD1.NICandNACp)
                                + sep + String.format(Locale.US, "%02x", gdlD1.emergPrioSpare)
                                + "\n");
                        // Set index of older entry as already sent
                        lastSentIndex = i; // only if sending was really done
                        // Clearing the flag keeps the entry from being written again until new
                        // data sets it.
                        gdlD1.changeFlagSs = false;
                    }
                }
                writerCsv.flush();
            } catch (InterruptedException | IOException e) {
                // Any interruption or write error is logged and the clock handler thread keeps
                // running.
                e.printStackTrace();
            } finally {
                FileHandler.mutex61.release();
            }
        }
    }

    /**
     * Microphone path: runs when PeriodicSound posts to soundHandler1, skips calls closer than
     * updateRateMsec to the last accepted one, then takes amplitude and FFT from pTask, updates
     * the spectrum arrays and hands the amplitudes to handleDataSet as an already calculated data
     * set.
     */
    private void msgSoundChanged(int arg1, int arg2) {
        float[] myValues;
        int index = Act01_Sensors.seStack.getIndex(arg1);
        if ((System.currentTimeMillis() - Act01_Sensors.seStack.getEntry(index).lastUpdateTime) > ((long) updateRateMsec)) {
            Act01_Sensors.seStack.getEntry(index).lastUpdateTime = System.currentTimeMillis();
            myValues = pTask.getAmplitude();
            fftValue = pTask.getFFTBuffer();
            calculateAndShowSpectrum(samplingRateChanged);
            // Only the first spectrum after a reset may reallocate the arrays, so the flag is
            // cleared right after it.
            samplingRateChanged = false; // set after 1st iteration
            handleDataSet(arg1, System.currentTimeMillis(), myValues, true, 0f);
        }
    }

    /**
     * Keeps three views of the spectra: a running maximum, a peak hold that decays by
     * decayProportion per call, and a cumulative mean; then scrolls fftMap and draws the newest
     * row. Example of the decay: updateRateMsec 100 gives 1 - 40 × 100 / 10^6 = 0.996 per call;
     * rates below 50 are treated as 50 (0.998).
     */
    public static void calculateAndShowSpectrum(boolean samplingRateChanged) {
        int vecSize;
        float decayProportion = (float) (1D - 40D * Math.max(50, updateRateMsec) / 1000D / 1000D);
        Paint paint;     // For time view
        paint = new Paint();
        int i;

        if (fftValue != null) {
            // mx and max
            vecSize = fftValue.length;
            // A new sampling rate or a restarted microphone starts all statistics from zero and
            // creates a new bitmap, vecSize wide and numFFT high, with its own canvas.
            if (samplingRateChanged) {
                fftMxVal = new float[vecSize];
                fftDecay = new float[vecSize];
                fftSum = new double[vecSize];
                fftAvrge = new float[vecSize];
                sumCount = 0;
                fftMap = Bitmap.createBitmap(vecSize, numFFT, Bitmap.Config.ARGB_8888);
                bitCanvas = new Canvas(fftMap);
                paint.setStrokeWidth(1.0f);
                paint.setColor(Color.RED);
                paint.setStyle(Paint.Style.FILL);
            }
            // The maximum never decays; only the reset above clears it.
            for (i = 0; i < vecSize; i++) {
                fftMxVal[i] = Math.max(fftMxVal[i], fftValue[i]);
            }
            for (i = 0; i < vecSize; i++) {
                fftDecay[i] = Math.max(fftDecay[i] * decayProportion, fftValue[i]);
            }
            sumCount++;
            // Mean over all spectra since the reset: bin values 2 and 4 give fftSum 6, sumCount 2
            // and fftAvrge 3.
            for (i = 0; i < vecSize; i++) {
                fftSum[i] = fftSum[i] + fftValue[i];
                fftAvrge[i] = (float) (fftSum[i] / sumCount);
            }
            // The bitmap is scrolled first and the newest line drawn after it, through TimeView.
            if (bitCanvas != null) {
                TimeView.scrollBitMap2(bitCanvas);
                TimeView.drawNewLine(bitCanvas, paint);
            }

        }  // ~ if fftValue != null
    }

    /**
     * Builds a new trigger listener on each activateAllSensors call. A trigger is matched to the
     * first seStack entry of its type; its oneShot counter is increased and written into
     * values[0], the sensor is armed again and the data set goes to handleDataSet. Triggers
     * arriving while serviceIsRunning is false are dropped.
     */
    private void startTriggerEventListener() {
        mListener = new TriggerEventListener() {
            @Override
            public void onTrigger(TriggerEvent event) {
                int currentSensorType;
                float[] myValues;

                for (int index = 0; index < Act01_Sensors.seStack.getSize(); index++) {
                    currentSensorType = Act01_Sensors.seStack.getType(index);
                    if (currentSensorType <= 0) {
                        continue;
                    }
                    if (event.sensor.getType() == currentSensorType && serviceIsRunning) {
                        Act01_Sensors.seStack.getEntry(index).lastUpdateTime = System.currentTimeMillis();
                        // event.values belongs to the framework, so a copy is changed instead.
                        myValues = event.values.clone();
                        Act01_Sensors.seStack.getEntry(index).oneShot++;
                        if (myValues.length > 0) {
                            myValues[0] = Act01_Sensors.seStack.getEntry(index).oneShot;
                        }
                        // A trigger sensor has to be requested again after each event
                        sensorManager.requestTriggerSensor(mListener, event.sensor);
                        handleDataSet(currentSensorType, System.currentTimeMillis(), myValues, true, 0F);
                        break;
                    }
                }
            }
        };
    }

    /**
     * Builds the foreground service type from the granted permissions: location if either coarse
     * or fine location is granted, microphone if audio recording is granted. Example: only
     * RECORD_AUDIO gives just the microphone type; nothing granted gives 0, which onStartCommand
     * treats as a reason to stop.
     */
    @SuppressLint("InlinedApi")
    private int determineForegroundServiceType() {
        int typeFlag = 0;
        if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            typeFlag = typeFlag | ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION;
        }
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            typeFlag = typeFlag | ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION;
        }
        if ((checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED))
        {
            typeFlag = typeFlag | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
        }

        return typeFlag;
    }

    /**
     * Each warning goes through showWarning, so it reaches the user only if the related seStack
     * entry exists and is enabled. The general location warning needs all three location
     * permissions denied; otherwise separate warnings cover a missing background permission
     * (Android Q and later) and a missing fine permission.
     */
    private void checkPermissions() {
        if (!Act01_Sensors.storageIsGranted) {
            showWarning(-999, getString(R.string.noMemoryAccess));
        }
        if ((checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                == PackageManager.PERMISSION_DENIED) && (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_DENIED) && (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_DENIED)) {
            showWarning(0, getString(R.string.noLocationAccess));

        } else {
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) && (checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                    == PackageManager.PERMISSION_DENIED)) {
                showWarning(0, getString(R.string.noLocationBack));
            }
            if ((checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_DENIED)) {
                showWarning(0, getString(R.string.noLocationFine));
            }
        }

        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_DENIED) {
            showWarning(-1, getString(R.string.noMicroAccess));

        }

    }

    /**
     * Adds the "check permissions" hint and broadcasts the text only if seStack knows this type
     * and its modus is above 0, so warnings for switched-off sources stay silent.
     */
    private void showWarning(int type, String text1) {
        int index = Act01_Sensors.seStack.getIndex(type);
        if (index != -999) {
            if (Act01_Sensors.seStack.getEntry(index).modus > 0) {
                text1 += "\n" + getString(R.string.checkPermissions);
                sendMessageToActivity(text1, 0);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        FileHandler.logEntry(TAG + "onStartCommand begin;flags;" + flags + ":startId:" + startId + ";intent;" + intent);
        Bundle bundle;
        String mTitle, mContent;

        // Stop path used by the notification button: the job control file is set to false, the
        // notification is removed, the service stops itself and Act01_Sensors is started with the
        // "stop" extra; START_NOT_STICKY keeps the system from recreating the service.
        if (intent != null && ACTION_STOP_RECORDING.equals(intent.getAction())) {
            fhand.deleteTestFile(this);
            // the scheduled job (JobSchedulerService) must not start the recording again
            try { fhand.writeJobControl("SensorJobControl_1.ini", false); } catch (IOException e) { e.printStackTrace(); }
            // Stop this service post haste
            stopForeground(Service.STOP_FOREGROUND_REMOVE);
            stopSelf();
            serviceIsRunning = false;
            // Stop activity
            Intent activityIntent = new Intent(SensorService.this, Act01_Sensors.class);
            activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            //Sending parameters
            bundle = new Bundle();
            bundle.putInt("stop", param01);
            activityIntent.putExtras(bundle);
            MenuLine.myStartActivity(SensorService.this, activityIntent);
            return START_NOT_STICKY;
        }

        checkPermissions();


        // From now on a typeUpdateSensors message from the settings screen runs updateSensors in
        // this service.
        Act02_Config.eventHandler2 = updateHandler0;

        // PilotsLog
        PilotsLog.closePilotData(false, 1);
        mTitle = this.getString(R.string.sensorService1);
        mContent = this.getString(R.string.sensorsActive1);

        // mTitle, mContent and pendingIntent are only read by the notification built for versions
        // below Android O.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) && (checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                == PackageManager.PERMISSION_GRANTED)) {
            mTitle = this.getString(R.string.sensorService2);
            mContent = this.getString(R.string.sensorsActive2);
        }

        Intent newIntent = new Intent(this, SensorService.class);
        PendingIntent pendingIntent =
                PendingIntent.getActivity(this, 0, newIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // This is needed for Android 8 (Version 26) and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String NOTIFICATION_CHANNEL_ID = "42";
            int foregroundServiceType = determineForegroundServiceType();
            if (foregroundServiceType == 0) {
                stopSelf();
                // Exception cannot be caught. Avoid it beforehand.
                FileHandler.logEntry(TAG + "stopSelf() doesn't work");
                return START_NOT_STICKY;
            }
            String channelName = getString(R.string.app_name);
            // IMPORTANCE_HIGH on the channel with id "42", the same id the pre-O builder sets.
            NotificationChannel notificationChannel = new NotificationChannel(
                    NOTIFICATION_CHANNEL_ID, channelName,
                    NotificationManager.IMPORTANCE_HIGH);

            notMan = this.getSystemService(NotificationManager.class);
            if (notMan != null) {
                notMan.createNotificationChannel(notificationChannel);

                // The stop action's PendingIntent targets this service itself; FLAG_IMMUTABLE is
                // required on current Android versions and FLAG_UPDATE_CURRENT replaces any
                // earlier extras.
                Intent stopIntent = new Intent(this, SensorService.class);
                stopIntent.setAction(ACTION_STOP_RECORDING);
                PendingIntent stopPendingIntent = PendingIntent.getService(this, 0, stopIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                        .setContentTitle(getString(R.string.recording_active))
                        .setContentText(getString(R.string.tap_to_stop))
                        .setSmallIcon(R.drawable.vector3d_bg_transp)
                        .setOngoing(true)
                        .addAction(R.drawable.stop, getString(R.string.stop_recording), stopPendingIntent);
                // ServiceCompat passes the foreground type only on versions that accept it.
                ServiceCompat.startForeground(this, ID_NOTE2, notificationBuilder.build(), foregroundServiceType);
            }

        } else {
            notMan = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notMan != null) {
                final String CHANNEL_ID = "42";

                NotificationCompat.Builder mNotificationBuilder = new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.vector3d_bg_transp)
                        .setContentTitle(mTitle)
                        .setContentText(mContent)
                        .setTicker(mContent)
                        .setSubText("Start Service")
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                        .setShowWhen(true)
                        .setAutoCancel(true)
                        .setTimeoutAfter(500)
                        .setChannelId(CHANNEL_ID)
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                        .setContentIntent(pendingIntent);
                startForeground(ID_NOTE2, mNotificationBuilder.build());
            }
        }

        // Wake lock for background measurements
        if (withWakeLock) {
            // The wake lock is created once and acquired only when not held, so repeated start
            // commands never stack acquisitions; it has no timeout and is released in onDestroy.
            if (mWakeLock == null) {
                PowerManager mgr = (PowerManager) getSystemService(Context.POWER_SERVICE);
                mWakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SensorService:MyWakelockTag");
            }
            if (mWakeLock != null && !mWakeLock.isHeld()) {
                mWakeLock.acquire();
            }

        }

        FileHandler.logEntry(TAG + "onStartCommand end");
        return START_NOT_STICKY;
    }

    /**
     * availMem in bytes as reported by ActivityManager.MemoryInfo.
     */
    private long getAvailableMemory() {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memoryInfo);
        return memoryInfo.availMem;
    }

    /**
     * Order matters here: locationCheck sets locationManager and the provider flags and the update
     * rate is read before activateAllSensors uses them; older KML files are repaired before new
     * ones are created; serviceIsRunning is set before the receiver is registered, because
     * writeCsvHeader only works while it is true.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        FileHandler.logEntry(TAG + "onCreate");
        Act01_Sensors.seStack.initFirstSens(true);
        FileHandler.openLogfile(this);
        cpuLoad = new CPULoad();
        pTask = new PeriodicSound(this, getString(R.string.microInUse));
        fhand = new FileHandler(this, null);
        posfilt = new PositionFilter();
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        locationCheck();
        sep = FileHandler.getSeparator();
        updateRateMsec = FileHandler.getUpdateRate();
        newSource = FileHandler.extraFlag[4];  // get source to determine distance travelled
        oldUpdateRate = updateRateMsec;
        oldSource = newSource;
        lastGPSTime1 = 0L; // 0 means that it wasn't set
        activateAllSensors();

        try {
            // There was a interrupted recording before
            String mContent = getString(R.string.fileRepair);
            // repairKmlFiles returns how many files it repaired; for example 2 sends "2 " followed
            // by the text, with duration -1.
            int value = fhand.repairKmlFiles(this, mContent);
            if (value > 0) {
                mContent = value + " " + mContent;
                sendMessageToActivity(mContent, -1);
            }
            // Create files
            writerGps = fhand.createKmlFile(this, "SensorPosGPS.kml");
            writerNet = fhand.createKmlFile(this, "SensorPosNet.kml");
            // Both flags true make the first fix of each provider write the second KML header
            // part.
            startDataGPS = true;
            startDataNet = true;

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Only the first service start of a limited recording sets recStatus and startTime; a
        // later start leaves a running or exceeded limit unchanged.
        if (MySharedPreferences.getAppFlavor() == 0) {
            if (recStatus == 0) {
                recStatus = 1;
                // Set start timer
                startTime = System.currentTimeMillis();
            }
        }
        // JAVA DISTANCE CALCULATIONS
        t1e = System.currentTimeMillis();
        t2e = t1e;
        t1m = t1e;
        t2m = t1e;
        t1d = t1e;
        t2d = t1e;

        serviceIsRunning = true;
        Act01_Sensors.globalLocOrigin = 1;
        // This instance is used only to call updateRunningStatus here and in onDestroy.
        act_1 = new Act01_Sensors();
        FileHandler.logEntry(TAG + "serviceIsRunning true");
        act_1.updateRunningStatus(true);

        // Register receiver for broadcasts
        setupReceiver();

        // Start regularly thread for blinking status LED
        cyclicClock1 = new CyclicClock(this, id1);
        // The handler is attached before the clock starts so that the first tick is already
        // handled.
        cyclicClock1.clockHandler = clockHandler1;
        cyclicClock1.startCyclicTask(time1);

    }

    /**
     * Called through updateHandler0 after a settings change. oldUpdateRate and oldSource are
     * stored only at the end because writeNewSettings and writeKmlInterrupt compare against them:
     * changing the rate from 100 to 500 ms writes an info row and closes the current KML segments.
     */
    private void updateSensors(long currentTime2) {
        updateRateMsec = FileHandler.getUpdateRate();
        newSource = FileHandler.extraFlag[4];  // get source to determine distance travelled
        FileHandler.logEntry(TAG + "updateSensors;updateRateMsec;" + updateRateMsec);
        activateAllSensors();
        writeNewSettings(this.getString(R.string.updateParams), false, currentTime2);

        writeKmlInterrupt(false);
        //Save values for next call
        oldUpdateRate = updateRateMsec;
        oldSource = newSource;
    }

    /**
     * Unregisters every listener, stops the microphone and cancels trigger sensors (reporting mode
     * 2, Sensor.REPORTING_MODE_ONE_SHOT). Both sensorOn and oldSensorOn become false, so the next
     * activateAllSensors sees a change for every enabled entry and registers it again.
     */
    private void deactivateAllSensors() {
        FileHandler.logEntry(TAG + "deactivateAllSensors");

        sensorManager.unregisterListener(this);
        locationManager.removeUpdates(this);
        pTask.stopPeriodicSound();
        PeriodicSound.soundHandler = null;
        for (int i = 0; i < Act01_Sensors.seStack.getSize(); i++) {
            if (Act01_Sensors.seStack.getEntry(i).reportingMode == 2) {
                sensorManager.cancelTriggerSensor(mListener, Act01_Sensors.seStack.getEntry(i).sensor);
            }
            Act01_Sensors.seStack.getEntry(i).sensorOn = false;
            Act01_Sensors.seStack.getEntry(i).oldSensorOn = false;
        }
    }

    /**
     * Edge-triggered: an entry is registered or unregistered only when sensorOn (modus != 0)
     * differs from oldSensorOn, so repeated calls never register a sensor twice. Hardware sensors
     * have types above 0, location is type 0 and the microphone -1; the sensor delay is derived
     * from updateRateMsec.
     */
    private void activateAllSensors() {
        int sensorDelay;
        int sensorType;

        FileHandler.logEntry(TAG + "activateAllSensors");
        sensorDelay = FileHandler.get_sensor_delay(updateRateMsec);
        startTriggerEventListener();
        for (int i = 0; i < Act01_Sensors.seStack.getSize(); i++) {
            sensorType = Act01_Sensors.seStack.getType(i);
            if (sensorType <= 0 || Act01_Sensors.seStack.getEntry(i).sensor == null) {
                continue;
            }

            Act01_Sensors.seStack.getEntry(i).sensorOn = (Act01_Sensors.seStack.getEntry(i).modus != 0);
            if (Act01_Sensors.seStack.getEntry(i).sensorOn != Act01_Sensors.seStack.getEntry(i).oldSensorOn) {
                Act01_Sensors.seStack.getEntry(i).oldSensorOn = Act01_Sensors.seStack.getEntry(i).sensorOn;
                if (Act01_Sensors.seStack.getEntry(i).reportingMode == 2) {
                    if (Act01_Sensors.seStack.getEntry(i).sensorOn) {
                        sensorManager.requestTriggerSensor(mListener, Act01_Sensors.seStack.getEntry(i).sensor);
                    } else {
                        sensorManager.cancelTriggerSensor(mListener, Act01_Sensors.seStack.getEntry(i).sensor);
                    }
                } else {
                    if (Act01_Sensors.seStack.getEntry(i).sensorOn) {
                        // Listener registration and removal are per sensor, so other sensors keep
                        // running while one is switched.
                        sensorManager.registerListener(this, Act01_Sensors.seStack.getEntry(i).sensor, sensorDelay);
                    } else {
                        sensorManager.unregisterListener(this, Act01_Sensors.seStack.getEntry(i).sensor);
                    }
                }
            }
        }
        // Location service
        int i = Act01_Sensors.seStack.getIndex(0);
        if (i != -999) {
            Act01_Sensors.seStack.getEntry(i).sensorOn = (Act01_Sensors.seStack.getEntry(i).modus != 0);
            if (Act01_Sensors.seStack.getEntry(i).sensorOn != Act01_Sensors.seStack.getEntry(i).oldSensorOn) {
                Act01_Sensors.seStack.getEntry(i).oldSensorOn = Act01_Sensors.seStack.getEntry(i).sensorOn;
                if (!Act01_Sensors.seStack.getEntry(i).sensorOn) {
                    locationManager.removeUpdates(this);
                } else {
                    if (flagGPS) {
                        startDataGPS = true;
                        // check the permission again
                        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                                == PackageManager.PERMISSION_GRANTED) {
                            locationManager.requestLocationUpdates(
                                    LocationManager.GPS_PROVIDER, 1000, 0, this);
                        }
                    }
                    if (flagNet) {
                        startDataNet = true;
                        // check the permission again
                        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                                == PackageManager.PERMISSION_GRANTED) {
                            locationManager.requestLocationUpdates(
                                    LocationManager.NETWORK_PROVIDER, 1000, 0, this);
                        }
                    }
                }
            }
        }
        // Microphone
        i = Act01_Sensors.seStack.getIndex(-1);
        if (i != -999) {
            Act01_Sensors.seStack.getEntry(i).sensorOn = (Act01_Sensors.seStack.getEntry(i).modus != 0);
            int samplingRate = FileHandler.getSamplingRate();
            if (samplingRate != oldSamplingRate) {
                samplingRateChanged = true;
            }
            if (Act01_Sensors.seStack.getEntry(i).sensorOn != Act01_Sensors.seStack.getEntry(i).oldSensorOn) {
                startStopSound(Act01_Sensors.seStack.getEntry(i).sensorOn);
                samplingRateChanged = true;
            } else if (Act01_Sensors.seStack.getEntry(i).sensorOn && samplingRateChanged) {
                startStopSound(false);
                startStopSound(true);
            }
            Act01_Sensors.seStack.getEntry(i).oldSensorOn = Act01_Sensors.seStack.getEntry(i).sensorOn;
            oldSamplingRate = samplingRate;
        }
    }

    /**
     * soundHandler1 is installed before the start so the first amplitude message already has a
     * receiver; a start result of 0 or less is shown as an invalid frequency.
     */
    private void startStopSound(boolean sensorOn) {
        if (!sensorOn) {
            pTask.stopPeriodicSound();
            PeriodicSound.soundHandler = null;
        } else {
            try {
                PeriodicSound.soundHandler = soundHandler1;
                if (pTask.startPeriodicSound(updateRateMsec) <= 0) {
                    sendMessageToActivity(getString(R.string.invalFrequ), 0);
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (java.io.IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The settings handler is detached first so updateSensors cannot run during shutdown; sensors
     * are unregistered before the files get their footers, then the notification, receiver, wake
     * lock and clock are released.
     */
    @Override
    public void onDestroy() {
        FileHandler.logEntry(TAG + "onDestroy");
        if (Act02_Config.eventHandler2 != null) {
            Act02_Config.eventHandler2.removeCallbacksAndMessages(null);
        }
        Act02_Config.eventHandler2 = null;
        deactivateAllSensors();
        stopRecording(getString(R.string.stopRecord), getString(R.string.stopNormal));
        PilotsLog.closePilotData(true, 1);
        if (notMan != null) {
            notMan.cancel(ID_NOTE2);
        }
        serviceIsRunning = false;
        FileHandler.logEntry(TAG + "serviceIsRunning false");
        act_1.updateRunningStatus(false);
        unregisterReceiver(mReceiver);
        stopForeground(true);
        if (withWakeLock) {
            if (mWakeLock != null && mWakeLock.isHeld()) {
                mWakeLock.release();
            }
        }
        cyclicClock1.stopCyclicTask();
        cyclicClock1.clockHandler = null;

        super.onDestroy();
    }

    /**
     * Writes an "info" row only when the update rate or the distance source changed, or when
     * firstTime is set. Example with a new rate of 500: the tf.beginOfLine prefix, recEvent,
     * "Update Period [ms]", 500, "Distance travelled from" and extraFlag[4].
     */
    private void writeNewSettings(String recEvent, boolean firstTime, long currentTime) {
        if ((updateRateMsec != oldUpdateRate) || (newSource != oldSource) || firstTime) {
            try {
                if (writerCsv != null) {
                    StringBuilder mContent = new StringBuilder();
                    mContent.append("Update Period [ms]").append(sep).append(updateRateMsec)
                            .append(sep).append("Distance travelled from").append(sep).append(FileHandler.extraFlag[4])
                            .append("\n");
                    writerCsv.write("info" + tf.beginOfLine(currentTime, sep) + sep + recEvent + sep + mContent.toString());
                    writerCsv.flush();
                }
            } catch (java.io.IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * One "info" row per permission with its granted or denied text; the name is split at dots and
     * the third part kept, so "android.permission.CAMERA" is written as "CAMERA", while names with
     * fewer than three parts are written whole.
     */
    private void writePermissions(long currentTime) {
        String myPerm;
        String myState;
        String lastElement2;
        StringBuilder mContent;
        if (writerCsv != null) {
            try {
                for (int i = 0; i < Act01_Sensors.allPermissions.length; i++) {
                    myPerm = Act01_Sensors.allPermissions[i];
                    // Output only the last element
                    lastElement2 = myPerm;
                    String[] elements = myPerm.split("[.]+");
                    if (elements.length > 2) {
                        lastElement2 = elements[2];
                    }
                    myState = Act01_Sensors.allGrantedFlag[i] ? getString(R.string.granted) : getString(R.string.denied);
                    mContent = new StringBuilder();
                    mContent.append(lastElement2).append(sep).append(myState).append("\n");
                    writerCsv.write("info" + tf.beginOfLine(currentTime, sep) + sep + mContent.toString());
                }
                writerCsv.flush();
            } catch (java.io.IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Closes the current KML segments with a non-final footer and sets both startData flags, so
     * the next fix opens a new segment; runs when the update rate changed or when parameterActive
     * is true (the location entry left recording mode).
     */
    private void writeKmlInterrupt(boolean parameterActive) {
        String mContent;
        mContent = this.getString(R.string.updateParams);
        if ((updateRateMsec != oldUpdateRate) || parameterActive) {
            try {
                if (writerGps != null) {
                    fhand.writeKmlFooter(writerGps, lastGPSTime2, mContent, false);
                    startDataGPS = true;
                }
                if (writerNet != null) {
                    fhand.writeKmlFooter(writerNet, lastGPSTime2, mContent, false);
                    startDataNet = true;
                }
            } catch (java.io.IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The CSV footer closes writerCsv and sets it to null, so the next recorded data opens the CSV
     * again through writeCsvHeader; the GPS track is interrupted at lastEntry and restarts with
     * the next fix.
     */
    private void writeGpsTimeout(long currentTime, long lastEntry) {
        try {
            if (writerCsv != null) {
                writeCsvFooter(currentTime, getString(R.string.stopRecord), getString(R.string.gpsTimeoutTx));
            }
            if (writerGps != null) {
                fhand.writeKmlFooter(writerGps, lastEntry, getString(R.string.gpsTimeoutTx), false);
                startDataGPS = true;
            }
        } catch (java.io.IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the timeout text without flushing; the next flush of writerCsv writes it out.
     */
    private void writeGDL90Timeout(long currentTime) {
        if (writerCsv != null) {
            try {
                writerCsv.write("info" + tf.beginOfLine(currentTime, sep) + sep + Act01_Sensors.gdl90TimeoutText + "\n");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Closing and setting writerCsv to null is what makes later writers call writeCsvHeader again.
     */
    private void writeCsvFooter(long currentTime, String recEvent, String extra) {
        try {
            if (writerCsv != null) {
                writerCsv.write("info" + tf.beginOfLine(currentTime, sep) + sep + recEvent + sep + extra + "\n");
                writerCsv.close();
                writerCsv = null;
            }
        } catch (java.io.IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Final footers: the GPS track ends at the time of its last fix, the network track at the
     * current time. Each writer is set to null after its footer, so later callbacks write nothing,
     * and cleanupKmlFiles runs last.
     */
    private void stopRecording(String sContent, String stopContent) {
        String publicContent;
        long currentTime = System.currentTimeMillis();
        long lastEntry = lastGPSTime2;

        FileHandler.logEntry(TAG + "stopRecording");
        try {
            if (writerCsv != null) {
                writeCsvFooter(currentTime, sContent, stopContent);
            }
            // Write the last point to the KML file
            publicContent = sContent + " (" + stopContent + ")";
            if (writerGps != null) {
                fhand.writeKmlFooter(writerGps, lastEntry, publicContent, true);
                writerGps = null;
            }
            if (writerNet != null) {
                fhand.writeKmlFooter(writerNet, currentTime, publicContent, true);
                writerNet = null;
            }
            fhand.cleanupKmlFiles(this);
        } catch (java.io.IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * The flags are read by activateAllSensors when the location entry changes state and by
     * onLocationChanged, which drops all fixes while both are false.
     */
    private void locationCheck() {
        FileHandler.logEntry(TAG + "locationCheck");

        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

        flagNet = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        flagGPS = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        FileHandler.logEntry(TAG + "flagNet=" + flagNet + ", flagGPS=" + flagGPS);
    }

    // Calculate the rate of turn in degrees per second
    public static float calculateRoT(float head, long currentTime) {
        float deltaTime;    // in seconds
        float diffRoT;
        // Change of heading per second, smoothed with factor 0.1. If af.normalize180 yields 20°
        // over 0.5 s, that is 40 °/s and rateOfTurn moves from 0 to 4; a time step of 0 returns
        // the previous value, a negative one only resets oldTimeH.
        deltaTime = (currentTime - oldTimeH) / 1000F;
        if (deltaTime < 0) oldTimeH = currentTime;
        if (deltaTime > 0) {
            diffRoT = af.normalize180(head - oldHead) / deltaTime;
            rateOfTurn = rateOfTurn + 0.1F * (diffRoT - rateOfTurn);
            oldHead = head;
            oldTimeH = currentTime;
        }
        return rateOfTurn;
    }

    public static double getAltitudeFromPressure(double pressure, double qnh) {
        // konst = 5500 / ln 0.5 ≈ -7935 m, a model in which pressure halves every 5500 m: pressure
        // equal to qnh gives 0 m and qnh / 2 gives 5500 m. A pressure of 0 or less returns 0.
        double altitude = 0D;
        if (pressure > 0D) {
            altitude = konst * Math.log(pressure / qnh);
        }
        return altitude;
    }

    /**
     * Inverse of getAltitudeFromPressure; the pressure simulation uses it to turn the simulated
     * altitude into a reading.
     */
    public static double getPressureFromAltitude(double altitude, double qnh) {
        return qnh * Math.exp(altitude / konst);
    }

    /**
     * Smoothed climb rate from barometric altitude with alpha = 1 - e^-0.05 ≈ 0.049 per sample. A
     * new QNH shifts the altitude without real climbing (1013 to 1023 hPa adds about 78 m, which
     * over 0.1 s would read 780 m/s), so the previous altitude change is reused for that sample.
     */
    public static double calculateClimbRateQNH(double altitude, long currentTime) {
        double deltaAlt;
        double deltaTime;
        double alpha = 1D - Math.exp(-0.05);
        deltaTime = (currentTime - oldTimeA) / 1000F;
        if (deltaTime < 0D) oldTimeA = currentTime;
        if (deltaTime > 0D) {
            deltaAlt = altitude - oldAlt;
            if (FileHandler.QNHvalue != oldQNHvalue) {
                oldQNHvalue = FileHandler.QNHvalue;
                // QNH changed, keep the previous altitude difference
                deltaAlt = oldDeltaAlt;
            }
            climbRateQNH = climbRateQNH + alpha * ((deltaAlt / deltaTime) - climbRateQNH);
            oldAlt = altitude;
            oldDeltaAlt = deltaAlt;
            oldTimeA = currentTime;
        }
        return climbRateQNH;
    }


    /**
     * Same filter for GPS altitude with the faster alpha = 1 - e^-0.5 ≈ 0.39 and no QNH handling;
     * a time step of 0 keeps the previous rate.
     */
    public static double calculateClimbRateGPS(double altitude, long currentTime) {
        double deltaAlt;
        double deltaTime;
        double alpha = 1D - Math.exp(-0.5);
        deltaTime = (currentTime - oldTimeGPS) / 1000F;
        if (deltaTime < 0D) oldTimeGPS = currentTime;
        if (deltaTime > 0D) {
            deltaAlt = altitude - oldAltGPS;
            climbRateGPS = climbRateGPS + alpha * ((deltaAlt / deltaTime) - climbRateGPS);
            oldAltGPS = altitude;
            oldTimeGPS = currentTime;
        }
        return climbRateGPS;
    }


    /**
     * Counts a step when the magnitude drops more than threshold below its low-pass value and then
     * rises more than threshold above it. Example: filtValue 9.81 and a sample of 9.2 give diff
     * -0.61, so a step starts and filtValue becomes 9.749; a following 10.4 gives diff 0.651 and
     * stepCount rises by one.
     */
    public static int calculateSteps(float absAccel) {
        float diff;
        diff = absAccel - filtValue;
        filtValue += 0.1F * diff;
        if (stepStarted) {
            if (diff > threshold) {
                stepStarted = false;
                stepCount++;
            }
        } else {
            if (diff < -threshold) {
                stepStarted = true;
            }
        }
        return stepCount;

    }

    /**
     * Each event first advances elapsedTime, then the first seStack entry of the event's type is
     * looked up. Events closer than updateRateMsec to the last accepted one leave myValues null
     * and makeCalculations false, so handleDataSet writes and sends nothing for them.
     */
    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        boolean makeCalculations = false;
        int currentSensorType = 0;
        long lastUpdate = 0L;
        long currentTime = System.currentTimeMillis();
        t1e = t2e;
        t2e = currentTime;
        elapsedTime += (t2e - t1e);
        float[] myValues = null;
        float deltaT;
        float absValue = 0.0F;

        for (int i = 0; i < Act01_Sensors.seStack.getSize(); i++) {
            currentSensorType = Act01_Sensors.seStack.getType(i);
            if (currentSensorType <= 0) {
                continue;
            }
            if (sensorEvent.sensor.getType() == currentSensorType) {
                currentTime = System.currentTimeMillis();
                lastUpdate = Act01_Sensors.seStack.getEntry(i).lastUpdateTime;
                // An entry that was never updated acts as if one update interval had passed, so
                // the first simulated step uses deltaT = updateRateMsec.
                if (lastUpdate == 0L) {
                    lastUpdate = currentTime - updateRateMsec;
                }
                deltaT = currentTime - lastUpdate;
                if (System.currentTimeMillis() - Act01_Sensors.seStack.getEntry(i).lastUpdateTime > (long) updateRateMsec) {
                    makeCalculations = true;
                    Act01_Sensors.seStack.getEntry(i).lastUpdateTime = currentTime;
                    myValues = sensorEvent.values.clone();
                    switch (sensorEvent.sensor.getType()) {
                        case Sensor.TYPE_ACCELEROMETER:
                            // For the accelerometer the value passed on as absValue is the step
                            // count.
                            absValue = calculateSteps(absValue(myValues[0], myValues[1], myValues[2]));
                            break;
                        case Sensor.TYPE_ORIENTATION:
                            // For the emulator only
                            if (FileHandler.simulation) {
                                // 3° per second: a deltaT of 100 ms advances the heading by 0.3°,
                                // wrapping at 360°.
                                currentHeading = (currentHeading + deltaT * deltaHeading / 1000F) % 360F;
                                myValues[0] = currentHeading;
                            }
                            absValue = calculateRoT(myValues[0], Act01_Sensors.seStack.getEntry(i).lastUpdateTime);
                            break;
                        case Sensor.TYPE_PRESSURE:
                            Act01_Sensors.pressureDataAvailable = true;
                            if (FileHandler.simulation) {
                                // Moves the simulated altitude by -2.54 m/s × deltaT, e.g. -0.254
                                // m for 100 ms.
                                currentAltitudeQNH += (deltaAltitude * deltaT / 1000F);
                                myValues[0] = (float) getPressureFromAltitude(currentAltitudeQNH, FileHandler.QNHvalue);
                            }
                            double pressure = myValues[0];
                            double altitude = getAltitudeFromPressure(pressure, FileHandler.QNHvalue);
                            double climbRate = calculateClimbRateQNH(altitude, Act01_Sensors.seStack.getEntry(i).lastUpdateTime);
                            // Pressure rows get four columns, pressure, QNH, altitude and climb
                            // rate, and the climb rate also becomes absValue.
                            myValues = new float[4];
                            myValues[0] = (float) pressure;
                            myValues[1] = (float) FileHandler.QNHvalue;
                            myValues[2] = (float) altitude;
                            myValues[3] = (float) climbRate;
                            absValue = myValues[3];
                            break;
                    }
                }
                break;
            }
        }

        handleDataSet(currentSensorType, currentTime, myValues, makeCalculations, absValue);
    }

    /**
     * Common sink of all data sets. It ignores types unknown to seStack; rows are written only
     * when recording is allowed, calcDone is true and the entry's modus is 2, while the display
     * values and the eventHandler message need only calcDone and modus 1 or more. Up to five
     * values are kept, missing ones are 0.
     */
    private void handleDataSet(int type, long currentTime, float[] sensorData, boolean calcDone, float absValue) {
        int i = Act01_Sensors.seStack.getIndex(type);
        if (i == -999) return;

        float val0 = 0f, val1 = 0f, val2 = 0f, val3 = 0f, val4 = 0f;
        int dm = 0;
        if (sensorData != null) {
            dm = sensorData.length;
            val0 = dm > 0 ? sensorData[0] : 0f;
            val1 = dm > 1 ? sensorData[1] : 0f;
            val2 = dm > 2 ? sensorData[2] : 0f;
            val3 = dm > 3 ? sensorData[3] : 0f;
            val4 = dm > 4 ? sensorData[4] : 0f;
            // Special handling for special sensors
            if (type == Sensor.TYPE_SIGNIFICANT_MOTION)
            {
                // Holds the trigger count placed in values[0] by the trigger listener.
                significantMotion = (int) sensorData[0];
            }

        }

        // LiteVersion CODE
        if (((MySharedPreferences.getAppFlavor() != 0) || recStatus == 1)
                && calcDone && (Act01_Sensors.seStack.getEntry(i).modus == 2)) {
            try {
                String elementString;
                // The CSV file is opened on the first data set that must be recorded.
                if (writerCsv == null) {
                    writeCsvHeader(this, currentTime);
                }
                if (writerCsv != null) {
                    // Hardware sensors are labelled by their numeric type, the battery (-2) and
                    // microphone (-1) by name.
                    elementString = "" + type;
                    if (type == -2) {
                        elementString = "battery";
                    }
                    if (type == -1) {
                        elementString = "micro";
                    }
                    elementString += tf.beginOfLine(currentTime, sep);
                    StringBuilder mContent = new StringBuilder(elementString);
                    for (int k = 0; k < dm; k++) {
                        mContent.append(sep).append(String.format(Locale.US, "%1.3f", sensorData[k]));
                    }
                    // Three-value vectors other than the microphone get their magnitude as an
                    // extra column: (3, 4, 0) adds 5.000.
                    if ((dm == 3) && (type != -1)) {
                        mContent.append(sep).append(String.format(Locale.US, "%1.3f", absValue(val0, val1, val2)));
                    }
                    // Types 1 and 3 are TYPE_ACCELEROMETER and TYPE_ORIENTATION; their extra
                    // column is the step count or the rate of turn computed in onSensorChanged.
                    if ((type == 1) || (type == 3)) {
                        // Step count or RoT is given back
                        mContent.append(sep).append(String.format(Locale.US, "%1.3f", absValue));
                    }
                    if (type == Sensor.TYPE_ROTATION_VECTOR) {
                        float[] mOrientation = rh.updateOrientation(null, Act01_Sensors.sensorValue[i]);
                        for (int k = 0; k < 3; k++) {
                            mContent.append(sep).append(String.format(Locale.US, "%1.3f", mOrientation[k]));
                        }
                    }
                    mContent.append("\n");
                    writerCsv.write(mContent.toString());
                    writerCsv.flush();
                    // With extraFlag[7] equal to 1, each microphone row is followed by a
                    // "spectrum" row holding sampling rate, bin count and every bin with one
                    // decimal.
                    if ((type == -1) && (FileHandler.extraFlag[7] == 1) && (fftValue != null)) {
                        elementString = "spectrum" + tf.beginOfLine(currentTime, sep);
                        mContent = new StringBuilder(elementString);
                        mContent.append(sep).append(String.format(Locale.US, "%d", FileHandler.getSamplingRate()));
                        mContent.append(sep).append(String.format(Locale.US, "%d", fftValue.length));
                        for (int k = 0; k < fftValue.length; k++) {
                            mContent.append(sep).append(String.format(Locale.US, "%1.1f", fftValue[k]));
                        }
                        mContent.append("\n");
                        writerCsv.write(mContent.toString());
                        writerCsv.flush();
                    }
                }
            } catch (java.io.IOException e) {
                e.printStackTrace();
            }
        }
        // LiteVersion CODE
        checkLiteVersion();
        if (calcDone && (Act01_Sensors.seStack.getEntry(i).modus >= 1)) {
            // The rotation vector keeps its fourth value
            if (type != Sensor.TYPE_ROTATION_VECTOR) {
                val3 = absValue;
            }
            Act01_Sensors.sensorValue[i][0] = val0;
            Act01_Sensors.sensorValue[i][1] = val1;
            Act01_Sensors.sensorValue[i][2] = val2;
            Act01_Sensors.sensorValue[i][3] = val3;
            Act01_Sensors.sensorValue[i][4] = val4;

            // Stores the values in the shared seStack entry; firstSens is true only for that
            // entry's first stored data set.
            Act01_Sensors.seStack.getEntry(i).setSensorValues6(type, dm, currentTime, tf.getOffsetFromUTC(),
                    val0, val1, val2, val3, val4, true, true, true,
                    true, true, Act01_Sensors.seStack.getEntry(i).firstSens, "--");

            Act01_Sensors.seStack.getEntry(i).firstSens = false;
            // Send message
            Message msg = new Message();
            msg.arg1 = type;
            msg.arg2 = dm;
            tempHandler = eventHandler;
            if (tempHandler != null) {
                try {
                    tempHandler.sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }

    }

    /**
     * Only GPS fixes advance the counters. A start flag resets all timestamp pairs, so the gap
     * before a new segment is not counted. Distance adds speed × elapsed ms / 1000: 33.44 m/s over
     * 1000 ms adds 33.44 m; time in motion grows only above minSog.
     */
    public static void calcDistanceAndTime(boolean startData, long currentTime, float absSpeed, String provider) {
        if (startData) {
            startDst = true;
        }
        if (provider.equals(LocationManager.GPS_PROVIDER)) {
            if (startDst) {
                startDst = false;
                t1e = currentTime;
                t2e = currentTime;
                t1m = currentTime;
                t2m = currentTime;
                t1d = currentTime;
                t2d = currentTime;
            } else {
                t1e = t2e;
                t2e = currentTime;
                elapsedTime += (t2e - t1e);
                t1m = t2m;
                t2m = currentTime;
                // Time in motion only counts above the minimal speed
                if (absSpeed > minSog) {
                    timeInMotion += (t2m - t1m);
                }
                t1d = t2d;
                t2d = currentTime;
                distanceTravelled += absSpeed * (t2d - t1d) / 1000F;
            }
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        String provider;
        provider = tf.limitString(location.getProvider(), 3);

        // GPS fixes without speed are used only for standstill detection; after a standstill is
        // detected activateAllSensors is called, and the fix itself is never recorded.
        if ((!location.hasSpeed() && (provider.equals(LocationManager.GPS_PROVIDER))))
        {
            if (checkStandstill(location.getLatitude(), location.getLongitude())) {
                activateAllSensors();
            }
            return;
        }
        if (!(flagGPS || flagNet)) {
            return;
        }
        int index = Act01_Sensors.seStack.getIndex(0);
        // Only GPS fixes with speed count as live for checkTimeoutGPS.
        if (provider.equals(LocationManager.GPS_PROVIDER) && location.hasSpeed()) {
            lastGPSTime1 = System.currentTimeMillis();
            gpsTimeout = false;
        }

        // Location updates are requested every 1000 ms, so for rates of 1000 ms and more a 200 ms
        // margin is allowed: with 1000 ms the limit is 800, and a fix arriving 990 ms after the
        // last is still accepted.
        int updateRate = (updateRateMsec >= 1000) ? updateRateMsec - 200 : updateRateMsec;
        if ((System.currentTimeMillis() - Act01_Sensors.seStack.getEntry(index).lastUpdateTime) > updateRate) {
            long currentTime = System.currentTimeMillis();
            long lastUpdate = Act01_Sensors.seStack.getEntry(index).lastUpdateTime;
            if (lastUpdate == 0L) {
                lastUpdate = currentTime - 1000L;
            }
            long deltaT = currentTime - lastUpdate;

            Act01_Sensors.seStack.getEntry(index).lastUpdateTime = System.currentTimeMillis();
            lastGPSTime2 = lastGPSTime1;

            // The fix time is replaced by the device clock, so calculateClimbRateGPS and the
            // stored data use the same time base as the sensors.
            location.setTime(System.currentTimeMillis());
            double longitude = location.getLongitude();
            double latitude = location.getLatitude();
            float altitude = (float) location.getAltitude();
            float accuracy = location.getAccuracy();
            float bearing = location.getBearing();
            float abspeed = location.getSpeed();
            // The simulation moves from the previous simulated point by deltaLat and deltaLon per
            // elapsed second, e.g. about -0.000098° of latitude for 1 s. Bearing comes out as
            // atan2(dy, dx) ≈ -109°, i.e. 251°, and speed as 33.44 m/s.
            if (FileHandler.simulation) {
                // For the emulator only
                double deltaSec = deltaT / 1000D;
                latitude = currentLat + deltaLat * deltaSec;
                currentLat = latitude;
                longitude = currentLon + deltaLon * deltaSec;
                currentLon = longitude;
                if (longitude > 180D) longitude -= 360D;
                altitude = (float) (currentAltitudeGPS + deltaAltitude * deltaSec);
                currentAltitudeGPS = altitude;
                if (altitude < 0D) {
                    // Start climbing
                    deltaAltitude = Math.abs(deltaAltitude);
                }
                bearing = (float) (Math.atan2(dy, dx) * rad2deg);
                abspeed = (float) (Math.sqrt(dx * dx + dy * dy));
                location.setProvider(LocationManager.GPS_PROVIDER);
                location.setLatitude(latitude);
                location.setLongitude(longitude);
                location.setAltitude(altitude);
                location.setAccuracy(10);
                location.setBearing(bearing);
                location.setSpeed(abspeed);
                accuracy = 10F;
            }

            if (location.hasAltitude()) {
                climbRateGPS = calculateClimbRateGPS(altitude, location.getTime());
            }

            // Without a speed, or at zero speed, the bearing carries no direction and is removed.
            if ((!location.hasSpeed() || (abspeed == 0F))) {
                location.removeBearing();
            }

            long datPos = System.currentTimeMillis();
            int filterPointFlag;
            // A flag of 3 or more from posfilt.filterLatLon zeroes both speeds, so neither
            // distance nor time in motion grows for this fix.
            filterPointFlag = posfilt.filterLatLon(startDataGPS, 3000L, datPos, latitude, longitude, provider);
            float sog = posfilt.getSog();
            if (filterPointFlag >= 3) {
                sog = 0F;
                abspeed = 0F;
            }
            // Speed used for the distance: filtered or from the location
            float distSpeed = (FileHandler.extraFlag[4] != 1) ? abspeed : sog;
            calcDistanceAndTime(startDataGPS, datPos, distSpeed, provider);

            // Round distance to 3 digits
            float distTraveled = (int) (distanceTravelled * 1000F + 0.5D) / 1000F;

            // LiteVersion CODE
            if ((MySharedPreferences.getAppFlavor() != 0) || recStatus == 1)
            {
                // Recording happens only in modus 2; coming from another mode starts new KML
                // segments for both providers.
                if (Act01_Sensors.seStack.getEntry(index).modus == 2) {
                    if (oldModus != 2) {
                        startDataGPS = true;
                        startDataNet = true;
                    }
                    try {
                        if (writerCsv == null) {
                            writeCsvHeader(this, datPos);
                        }
                        if (writerCsv != null) {
                            long meteoTime;
                            // METAR and TAF rows are written only when the text differs from the
                            // one written last.
                            if (!PeriodicMeteo.metarRawText.equals(oldMetarRawText)) {
                                oldMetarRawText = PeriodicMeteo.metarRawText;
                                meteoTime = System.currentTimeMillis();
                                writerCsv.write("metar" + tf.beginOfLine(meteoTime, sep) + sep + PeriodicMeteo.meteoAirportData.pureName + sep + PeriodicMeteo.metarRawText + "\n");
                                writerCsv.flush();
                                FileHandler.logEntry(TAG + "new metarRawText;" + PeriodicMeteo.meteoAirportData.pureName + ";" + PeriodicMeteo.metarRawText);
                            }
                            if (!PeriodicMeteo.tafRawText.equals(oldTafRawText)) {
                                oldTafRawText = PeriodicMeteo.tafRawText;
                                meteoTime = System.currentTimeMillis();
                                writerCsv.write("taf" + tf.beginOfLine(meteoTime, sep) + sep + PeriodicMeteo.meteoAirportData.pureName + sep + PeriodicMeteo.tafRawText + "\n");
                                writerCsv.flush();
                                FileHandler.logEntry(TAG + "new tafRawText  ;" + PeriodicMeteo.meteoAirportData.pureName + ";" + PeriodicMeteo.tafRawText);
                            }
                            // A change of the statistics start/stop counter writes a start or stop
                            // event; with more than one sample, average and standard deviation
                            // rows follow.
                            if (Act11_Statistics.startStopCounter != oldStartStopCounter) {
                                oldStartStopCounter = Act11_Statistics.startStopCounter;
                                if (Act11_Statistics.isStarted) {
                                    writerCsv.write("event" + tf.beginOfLine(datPos, sep) + sep + "statistics" + sep + "started" + "\n");
                                } else {
                                    writerCsv.write("event" + tf.beginOfLine(datPos, sep) + sep + "statistics" + sep + "stopped" + "\n");
                                }
                                writerCsv.flush();
                                if (Act11_Statistics.sumCounter > 1) {
                                    writerCsv.write("average" + tf.beginOfLine(datPos, sep) + sep + String.format(Locale.US, "%1.8f", Act11_Statistics.average[1]) + sep + String.format(Locale.US, "%1.8f", Act11_Statistics.average[0]) + sep + String.format(Locale.US, "%1.3f", Act11_Statistics.average[2]) + sep + String.format(Locale.US, "%1.3f", Act11_Statistics.average[3]) + "\n");
                                    writerCsv.write("stdDev" + tf.beginOfLine(datPos, sep) + sep + String.format(Locale.US, "%1.3f", Act11_Statistics.stdDev[1]) + sep + String.format(Locale.US, "%1.3f", Act11_Statistics.stdDev[0]) + sep + String.format(Locale.US, "%1.3f", Act11_Statistics.stdDev[2]) + sep + String.format(Locale.US, "%1.3f", Act11_Statistics.stdDev[3]) + sep + String.format(Locale.US, "%d", Act11_Statistics.sumCounter) + "\n");
                                    writerCsv.flush();
                                }
                            }
                            // Geo row: tf.beginOfLine prefix, longitude, latitude, altitude,
                            // provider, accuracy, bearing, speed, distance travelled and GPS climb
                            // rate.
                            String mContent = new StringBuilder()
                                    .append("geo")
                                    .append(tf.beginOfLine(Act01_Sensors.seStack.getEntry(index).lastUpdateTime, sep))
                                    .append(sep)
                                    .append(String.format(Locale.US, "%1.8f", longitude))
                                    .append(sep)
                                    .append(String.format(Locale.US, "%1.8f", latitude))
                                    .append(sep)
                                    .append(String.format(Locale.US, "%1.3f", altitude))
                                    .append(sep)
                                    .append(provider)
                                    .append(sep)
                                    .append(String.format(Locale.US, "%1.3f", accuracy))
                                    .append(sep)
                                    .append(String.format(Locale.US, "%1.3f", bearing))
                                    .append(sep)
                                    .append(String.format(Locale.US, "%1.3f", abspeed))
                                    .append(sep)
                                    .append(String.format(Locale.US, "%1.3f", distTraveled))
                                    .append(sep)
                                    .append(String.format(Locale.US, "%1.3f", climbRateGPS))
                                    .append("\n")
                                    .toString();
                            writerCsv.write(mContent);
                            writerCsv.flush();
                        }
                        // GPS and network positions go to separate tracks; the first point of a
                        // segment writes the second header part with its track colour, each point
                        // a "longitude,latitude,altitude" line as KML expects.
                        if (provider.equals("gps")) {
                            if (writerGps != null) {
                                if (startDataGPS) {
                                    fhand.writeKmlHeaderPart2(writerGps, appInfo, "0xffff7648");
                                }
                                writerGps.write(new StringBuilder()
                                        .append(String.format(Locale.US, "%1.8f", longitude))
                                        .append(",")
                                        .append(String.format(Locale.US, "%1.8f", latitude))
                                        .append(",")
                                        .append(String.format(Locale.US, "%1.3f", altitude))
                                        .append("\n")
                                        .toString());
                                writerGps.flush();
                            }

                        } else {
                            if (writerNet != null) {
                                if (startDataNet) {
                                    fhand.writeKmlHeaderPart2(writerNet, appInfo, "0xff0000ff");
                                }
                                writerNet.write(new StringBuilder()
                                        .append(String.format(Locale.US, "%1.8f", longitude))
                                        .append(",")
                                        .append(String.format(Locale.US, "%1.8f", latitude))
                                        .append(",")
                                        .append(String.format(Locale.US, "%1.3f", altitude))
                                        .append("\n")
                                        .toString());
                                writerNet.flush();
                            }
                        }
                    } catch (java.io.IOException e) {
                        e.printStackTrace();
                    }

                } else if (oldModus == 2) {
                    writeKmlInterrupt(true);
                }
                oldModus = Act01_Sensors.seStack.getEntry(index).modus;
            }

            // LiteVersion CODE
            checkLiteVersion();
            if (provider.equals("gps")) {
                // Only the GPS data gets the climb rate; network data gets 0.
                gpsData.setGeoValues(this, location, (float) climbRateGPS, startDataGPS, 0, true,  significantMotion, tf.getOffsetFromUTC(), true);
            } else {
                netData.setGeoValues(this, location, 0F, startDataNet, 0, true,  significantMotion, tf.getOffsetFromUTC(), true);
            }
            String myList;
            // Log flags: provider letter followed by 1 or 0 for altitude, accuracy, bearing and
            // speed, e.g. "g1111" for a full GPS fix.
            String providerString = location.getProvider().equals(LocationManager.GPS_PROVIDER) ? "g" : "n";
            String altitudeString = location.hasAltitude() ? "1" : "0";
            String accuracyString = location.hasAccuracy() ? "1" : "0";
            String bearingString = location.hasBearing() ? "1" : "0";
            String speedString = location.hasSpeed() ? "1" : "0";
            myList = providerString + altitudeString + accuracyString + bearingString + speedString;
            FileHandler.logEntry(TAG + myList + ";" + String.format(Locale.US, "%1.5f", longitude) + ";" + String.format(Locale.US, "%1.5f", latitude) + ";" + String.format(Locale.US, "%1.1f", altitude) + ";" + String.format(Locale.US, "%1.1f", accuracy) + ";" + String.format(Locale.US, "%1.1f", bearing) + ";" + String.format(Locale.US, "%1.1f", abspeed));
            if (mWakeLock != null) mWakeLock.isHeld();
            // The network provider is marked by a negative accuracy
            if (provider.equals("net")) {
                accuracy = -accuracy;
            }
            boolean startActive = (provider.equals("gps")) ? startDataGPS : startDataNet;
            Act01_Sensors.seStack.getEntry(index).setSensorValues6(
                    0, 5, datPos, tf.getOffsetFromUTC(),
                    altitude, accuracy, bearing, abspeed, 0F, location.hasAltitude(), location.hasAccuracy(),
                    location.hasBearing(), location.hasSpeed(), false, startActive, provider);

            // Send a Message Location ----------------------------------------------

            Message msg = new Message();
            msg.arg1 = 0;
            msg.arg2 = 5;
            tempHandler = eventHandler;
            if (tempHandler != null) {
                try {
                    tempHandler.sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // First time data is available
            if (provider.equals("gps")) {
                startDataGPS = false;
            }
            if (provider.equals("net")) {
                startDataNet = false;
            }
        }
    }

    /**
     * While a limited recording runs (flavor 0, recStatus 1), exceeding maxRecordingTime stops the
     * files and sets recStatus to 2, so this fires once. With dontAskAgain a message is shown,
     * otherwise Act96_Upgrade is started from the service with FLAG_ACTIVITY_NEW_TASK.
     */
    private void checkLiteVersion() {
        // LiteVersion CODE
        if ((MySharedPreferences.getAppFlavor() == 0) && recStatus == 1)
        {
            if (System.currentTimeMillis() - startTime > maxRecordingTime) {
                FileHandler.logEntry(TAG + "Time exceeded");
                recStatus = 2;
                stopRecording(getString(R.string.stopRecord), getString(R.string.timeExceed));
                // Check if the info will be shown again
                if (MySharedPreferences.dontAskAgain) {
                    sendMessageToActivity(getString(R.string.timeExceed), 0);
                } else {
                    // Show the upgrade screen
                    Intent activityIntent = new Intent(this, Act96_Upgrade.class);
                    activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    //Sending parameters
                    Bundle bundle = new Bundle();
                    bundle.putInt("upgrade", param96);
                    activityIntent.putExtras(bundle);
                    MenuLine.myStartActivity(this, activityIntent);

                }
            }

        }
    }

    /**
     * Euclidean length: (1, 2, 2) gives 3.
     */
    public static float absValue(float x, float y, float z) {
        return (float) Math.sqrt(x * x + y * y + z * z);
    }

    /**
     * Enabling or disabling a provider only refreshes the flags; requests are not changed here.
     */
    @Override
    public void onProviderDisabled(String provider) {
        FileHandler.logEntry(TAG + "onProviderDisabled");
        locationCheck();
    }

    @Override
    public void onProviderEnabled(String provider) {
        FileHandler.logEntry(TAG + "onProviderEnabled");
        locationCheck();
    }

    @Override
    public void onStatusChanged(String s, int a, Bundle b) {
        FileHandler.logEntry(TAG + "onStatusChanged, s = " + s + ", a = " + a + ", b = " + b);
    }

    /**
     * Stores the new accuracy on the entry and logs an "info" row. For the magnetic field a
     * message is shown only when the level differs from the last one; HIGH and any unlisted level
     * fall under default.
     */
    @Override
    public void onAccuracyChanged(Sensor s, int a) {
        int mType = s.getType();
        int index = Act01_Sensors.seStack.getIndex(mType);
        if (index != -999) {
            Act01_Sensors.seStack.getEntry(index).accuracy = a;
        }
        long timeMsec = System.currentTimeMillis();
        String text1 = "sensor" + sep + mType + sep + s.getName() + sep
                + "accuracy" + sep + a;
        try {
            if (writerCsv != null) {
                writerCsv.write("info" + tf.beginOfLine(timeMsec, sep) + sep + text1 + "\n");
            }
        } catch (java.io.IOException e) {
            e.printStackTrace();
        }
        FileHandler.logEntry(TAG + "onAccuracyChanged;" + text1);
        if (mType == Sensor.TYPE_MAGNETIC_FIELD) {
            switch (a) {
                case SensorManager.SENSOR_STATUS_UNRELIABLE:
                    text1 = getString(R.string.sensorStat_0) + getString(R.string.sensorStat_x);
                    break;
                case SensorManager.SENSOR_STATUS_ACCURACY_LOW:
                    text1 = getString(R.string.sensorStat_1) + getString(R.string.sensorStat_x);
                    break;
                case SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM:
                    text1 = getString(R.string.sensorStat_2) + getString(R.string.sensorStat_x);
                    break;
                default:
                    text1 = getString(R.string.sensorStat_3) + getString(R.string.sensorStat_y);
                    break;
            }
            if (a != oldAccuracy) {
                oldAccuracy = a;
                sendMessageToActivity(text1, 0);
            }
        }
    }

    /**
     * Reports a GPS timeout once when no GPS fix with speed has arrived for more than 10 s. It
     * sends arg1 = 0, arg2 = 0 so the display knows location has no values, then closes the CSV
     * file and interrupts the GPS track at the last fix.
     */
    private void checkTimeoutGPS() {
        final long currentTime = System.currentTimeMillis();

        if ((gpsTimeout == false) && (lastGPSTime1 != 0)) {
            if ((currentTime - lastGPSTime1) > timeLimitGPS) {
                gpsTimeout = true;
                String mContent = getString(R.string.gpsTimeoutTx);
                sendMessageToActivity(getString(R.string.gpsTimeoutTx), 0);
                FileHandler.logEntry(TAG + mContent);
                Message msg = new Message();
                // 0 is the type of location service
                msg.arg1 = 0;
                msg.arg2 = 0;
                tempHandler = eventHandler;
                if (tempHandler != null) {
                    try {
                        tempHandler.sendMessage(msg);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    FileHandler.logEntry(TAG + "timeout gps;arg1;" + msg.arg1 + ";handler;" + tempHandler);
                }
                writeGpsTimeout(currentTime, lastGPSTime2);

            }
        }
    }

    /**
     * Runs every clock tick: writes changed GDL90 entries and notifies the chart, then, after more
     * than 10 s without GDL90 data, clears the stack and restarts the periodic GDL90 task under
     * mutex61 and notes the timeout in the CSV. The message is shown only when mapBoolean[18] is
     * set.
     */
    private void checkTimeoutGDL90() {
        final long currentTime = System.currentTimeMillis();
        // Transmit list every cycle to Act06_Chart
        writeGDL90DatatoCsv();
        sendGDL90ToAct06_Chart(0);

        if ((gdl90Timeout == false) && (lastGDL90Time != 0)) {
            if ((currentTime - lastGDL90Time) > timeLimitGDL90) {
                FileHandler.logEntry(TAG + Act01_Sensors.gdl90TimeoutText);
                if (FileHandler.mapBoolean[18]) {
                    sendMessageToActivity(Act01_Sensors.gdl90TimeoutText, 0);
                }
                gdl90Timeout = true;
                try {
                    FileHandler.mutex61.acquire();
                    Act01_Sensors.gdl90Stack.clear();
                    Act01_Sensors.periodicGDL90.stopPeriodicGDL90(TAG);
                    Act01_Sensors.periodicGDL90.startPeriodicGDL90(TAG);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                } finally {
                    FileHandler.mutex61.release();
                }
                writeGDL90Timeout(currentTime);
            }
        }
    }

    /**
     * arg1 = 8 identifies the GDL90 list on the chart handler and arg2 carries the index.
     */
    private static void sendGDL90ToAct06_Chart(int index) {
        Message msg = new Message();
        msg.arg1 = 8;
        msg.arg2 = index;
        Handler chartHandler = eventHandler6;
        if (chartHandler != null) {
            try {
                chartHandler.sendMessage(msg);
            } catch (Exception e) {
                e.printStackTrace();
            }
            FileHandler.logEntry(TAG + "sendGDL90ToAct06_Chart");
        }
    }

    /**
     * Created with the main thread's looper, so updateSensors runs on the same thread as the
     * sensor callbacks; returning false lets Handler's own handleMessage run as well.
     */
    private final Handler updateHandler0 = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            if (message != null) {
                int arg1 = message.arg1;
                // Message from the settings
                if (arg1 == typeUpdateSensors) {
                    updateSensors(System.currentTimeMillis());
                }
            }
            return false;
        }
    });
    /**
     * Installed as PeriodicSound.soundHandler by startStopSound; only microphone messages (arg1 =
     * -1) are handled.
     */
    private final Handler soundHandler1 = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            if (message != null) {
                int arg1 = message.arg1;
                int arg2 = message.arg2;
                // Microphone
                if (arg1 == -1) {
                    msgSoundChanged(arg1, arg2);
                }
            }
            return false;
        }
    });

    /**
     * Reports a standstill when the position repeats: a new position resets countdown to 20 and
     * each identical repeat lowers it, so the 20th repeat returns true and restarts the count.
     */
    private boolean checkStandstill(double latitude, double longitude) {
        boolean isStandstill = false;

        // Prüfe, ob Werte identisch sind
        if (latitude == oldLat && longitude == oldLon) {
            countdown--;
            if (countdown <= 0) {
                countdown = init_countdown; // Rücksetzen
                isStandstill = true;
                FileHandler.logEntry(TAG + "checkStandstill;" + getString(R.string.standstill));
            }
        } else {
            countdown = init_countdown; // Rücksetzen, wenn Werte sich ändern
        }

        // Speichere die aktuellen Werte als die alten
        oldLat = latitude;
        oldLon = longitude;

        return isStandstill;
    }

    // Triggered periodically by cyclicClock1
    private final Handler clockHandler1 = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            if (message != null) {
                int arg1 = message.arg1;
                int arg2 = message.arg2;
                if ((arg1 == id1) && (arg2 == time1)) {
                    checkTimeoutGPS();
                    checkTimeoutGDL90();
                    updateBatteryData(2);
                }
            }
            return false;

        }
    });

    /**
     * Each broadcast starts one "action" row with the last part of the action name
     * ("android.intent.action.BATTERY_CHANGED" becomes "BATTERY_CHANGED"); the battery branch
     * appends its columns and the newline below ends the row. Since ACTION_BATTERY_CHANGED is
     * sticky, registering in setupReceiver delivers the current state at once.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Message msgTemp;
            String myAction = intent.getAction();
            FileHandler.logEntry(TAG + "onReceive: " + myAction);
            long currentTime = System.currentTimeMillis();
            if (writerCsv == null) {
                writeCsvHeader(context, currentTime);
            }
            String myAction1 = myAction.substring(myAction.lastIndexOf('.') + 1);
            try {
                if (writerCsv != null) {
                    writerCsv.write("action" + tf.beginOfLine(currentTime, sep) + sep + myAction1);
                }
            } catch (java.io.IOException e) {
                e.printStackTrace();
            }
            // Low battery switches every sensor off and OKAY switches them on again; both send
            // arg1 = -5 so the display can update the low/OK text.
            if (intent.getAction().equals(Intent.ACTION_BATTERY_LOW)) {
                chargeLowOK = "LOW";
                deactivateAllSensors();
                batteryText[1] = chargeLowOK;
                msgTemp = new Message();
                msgTemp.arg1 = -5;
                msgTemp.arg2 = 1;
                tempHandler = eventHandler;
                if (tempHandler != null) {
                    try {
                        tempHandler.sendMessage(msgTemp);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    FileHandler.logEntry(TAG + "ACTION_BATTERY_LOW;arg1;" + msgTemp.arg1 + ";handler;" + tempHandler);
                }

            }
            if (intent.getAction().equals(Intent.ACTION_BATTERY_OKAY)) {
                chargeLowOK = "OK";
                activateAllSensors();
                batteryText[1] = chargeLowOK;
                msgTemp = new Message();
                msgTemp.arg1 = -5;
                msgTemp.arg2 = 1;
                tempHandler = eventHandler;
                if (tempHandler != null) {
                    try {
                        tempHandler.sendMessage(msgTemp);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    FileHandler.logEntry(TAG + "ACTION_BATTERY_OKAY;arg1;" + msgTemp.arg1 + ";handler;" + tempHandler);
                }

            }

            if (firstRun) {
                firstRun = false;
                // There was no ACTION_SCREEN_ON at the beginning
                mixedData[indexScreenOnOff] = 1;
            }
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                mixedData[indexScreenOnOff] = 0;
            }
            if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                showScreenOffHint();
                mixedData[indexScreenOnOff] = 1;

            }
            if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
                int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                String chargeStatus = getchargeText(status);

                int chargePlug = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
                String usbCharge = getPlugText(chargePlug);

                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                // Level over scale as a percentage: 45 of 50 gives 90.0; the voltage comes in mV
                // (4123 gives 4.123) and the temperature in tenths of a degree (253 gives 25.3).
                float batteryPct = level * 100F / scale;
                // Only the first reading sets the text from the level; later the LOW and OKAY
                // broadcasts set it.
                if (chargeLowOK.equals("?")) {
                    chargeLowOK = (batteryPct > 15F) ? "OK" : "LOW";
                }
                // Volt
                float voltage = (int) (intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1) + 0.5D) / 1000F;
                // °C
                float temperature = (int) ((intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1)) + 0.5D) / 10F;

                Bundle bundle = intent.getExtras();
                String technology = bundle.getString(BatteryManager.EXTRA_TECHNOLOGY);

                int health = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, -1);
                String healthString = getHealthText(health);
                if (writerCsv != null) {
                    try {
                        writerCsv.write(sep + healthString + sep + chargeLowOK + sep + chargeStatus + sep + usbCharge + sep + batteryPct + sep + voltage + sep + temperature + sep
                                + technology);
                    } catch (java.io.IOException e) {
                        e.printStackTrace();
                    }
                }

                batteryValue[indexLevel] = batteryPct;
                batteryValue[indexVoltage] = voltage;
                batteryValue[indexTemperature] = temperature;
                batteryText[0] = technology;
                batteryText[1] = chargeLowOK;
                batteryText[2] = chargeStatus;
                batteryText[3] = usbCharge;
                batteryText[4] = healthString;
                batteryDataValid = true;

                batValues[indexLevel] = batteryPct;
                batValues[indexVoltage] = voltage;
                batValues[indexTemperature] = temperature;
                mixedData[indexCharging] = status;
                mixedData[indexChargeType] = chargePlug;

                FileHandler.logEntry(TAG + "ACTION_BATTERY_CHANGED;percent;" + batteryPct
                        + ";volt;" + voltage
                        + ";temp;" + temperature
                        + ";charge;" + chargeStatus
                        + ";plug;" + usbCharge
                );

                // arg1 = -4, arg2 = 8 tell the display that new battery values are ready.
                msgTemp = new Message();
                msgTemp.arg1 = -4;
                msgTemp.arg2 = 8;
                tempHandler = eventHandler;
                if (tempHandler != null) {
                    try {
                        tempHandler.sendMessage(msgTemp);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    FileHandler.logEntry(TAG + "ACTION_BATTERY_ALL;arg1;" + msgTemp.arg1 + ";handler;" + tempHandler);
                }
            }
            try {
                if (writerCsv != null) {
                    writerCsv.write("\n");
                    writerCsv.flush();
                }
            } catch (java.io.IOException e) {
                e.printStackTrace();
            }

            // Packs bits 0–2 charge status, bits 3–5 plug type and bit 6 screen state: charging
            // (2), AC plug (1) and screen on give 2 + 8 + 64 = 74.
            batValues[indexMixedData] = (
                    ((mixedData[indexCharging] & 0x07)) +
                            ((mixedData[indexChargeType] & 0x07) << 3) +
                            ((mixedData[indexScreenOnOff] & 0x01) << 6));
            // Records the battery state at once, besides the row written on every clock tick.
            updateBatteryData(1);

        }
    };

    /**
     * The status is used as the array index; values below BATTERY_STATUS_UNKNOWN (1) or above 5
     * give "??".
     */
    private String getchargeText(int status) {
        final String[] chargeStatusStr = {
                getString(R.string.nablcharg0),
                getString(R.string.nablcharg1),
                getString(R.string.nablcharg2),
                getString(R.string.nablcharg3),
                getString(R.string.nablcharg4),
                getString(R.string.nablcharg5)
        };

        if ((status < BatteryManager.BATTERY_STATUS_UNKNOWN) || (status > 5)) {
            return "??";
        }
        return chargeStatusStr[status];
    }

    /**
     * The plug value is used as the index from 0 (on battery) up to BATTERY_PLUGGED_WIRELESS;
     * anything outside gives "??".
     */
    private String getPlugText(int usbcharge) {

        final String[] chargePlugStr = {
                getString(R.string.nablplug0),
                getString(R.string.nablplug1),
                getString(R.string.nablplug2),
                getString(R.string.nablplug3),
                getString(R.string.nablplug4)
        };

        if ((usbcharge < 0) || (usbcharge > BatteryManager.BATTERY_PLUGGED_WIRELESS)) {
            return "??";
        }
        return chargePlugStr[usbcharge];
    }

    /**
     * The health value is used as the index from BATTERY_HEALTH_UNKNOWN up to BATTERY_HEALTH_COLD;
     * anything outside gives "??".
     */
    private String getHealthText(int health) {
        final String[] healthStr = {
                getString(R.string.nablhealth0),
                getString(R.string.nablhealth1),
                getString(R.string.nablhealth2),
                getString(R.string.nablhealth3),
                getString(R.string.nablhealth4),
                getString(R.string.nablhealth5),
                getString(R.string.nablhealth6),
                getString(R.string.nablhealth7)
        };
        if ((health < BatteryManager.BATTERY_HEALTH_UNKNOWN) || (health > BatteryManager.BATTERY_HEALTH_COLD)) {
            return "??";
        }
        return healthStr[health];
    }

    private void showScreenOffHint() {
        int index;
        // Acts only on Android Q and later, while the service runs and the location entry exists
        // and is switched on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return;
        index = Act01_Sensors.seStack.getIndex(0);
        if ((index == -999) || !serviceIsRunning) return;

        if ((Act01_Sensors.seStack.getEntry(index).modus != 0)) {
            String contentString;
            if ((checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                contentString = getString(R.string.screenOnWithBg);
            } else {
                contentString = getString(R.string.screenOnWithoutBg);
            }
        }
    }

    /**
     * Sends the battery values as type -2; the packed word at index battValues (3) also goes in as
     * absValue, and the data set is recorded only while serviceIsRunning is true.
     */
    private void updateBatteryData(int arg2) {
        long currentTime = System.currentTimeMillis();
        handleDataSet(-2, currentTime, batValues, serviceIsRunning, batValues[battValues]);
    }

    /**
     * Registers the same receiver once per action; the single unregisterReceiver in onDestroy
     * removes all of these registrations.
     */
    private void setupReceiver() {
        IntentFilter mFilter01;
        mFilter01 = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        registerReceiver(mReceiver, mFilter01);
        mFilter01 = new IntentFilter(Intent.ACTION_SCREEN_ON);
        registerReceiver(mReceiver, mFilter01);
        mFilter01 = new IntentFilter(Intent.ACTION_BATTERY_LOW);
        registerReceiver(mReceiver, mFilter01);
        mFilter01 = new IntentFilter(Intent.ACTION_BATTERY_OKAY);
        registerReceiver(mReceiver, mFilter01);
        mFilter01 = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        registerReceiver(mReceiver, mFilter01);
        mFilter01 = new IntentFilter(Intent.ACTION_POWER_CONNECTED);
        registerReceiver(mReceiver, mFilter01);
        mFilter01 = new IntentFilter(Intent.ACTION_POWER_DISCONNECTED);
        registerReceiver(mReceiver, mFilter01);
    }

    private void msleep(long pause) {
        try {
            Thread.sleep(pause);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Works only while serviceIsRunning is true. It builds the application line from the first two
     * words of the app name, the flavor text and the version, creates the CSV file, then writes
     * the permission rows, the start row and the settings row in that order; firstTime forces the
     * settings row. Any exception leaves writerCsv as it was, so the next data set tries again.
     */
    private void writeCsvHeader(Context mContext, long stampMillisec) {
        String appLine;
        String[] names;
        String prefix = "";
        if (serviceIsRunning) {
            try {
                String appName = getString(R.string.app_name);
                names = appName.split("[ ]+");
                appName = names[0];
                if (names.length > 1) {
                    appName += " " + names[1];
                }
                prefix = MySharedPreferences.flavorInfo[MySharedPreferences.getAppFlavor()];
                int verCode = getPackageManager()
                        .getPackageInfo(getPackageName(), 0).versionCode;
                String verName = getPackageManager()
                        .getPackageInfo(getPackageName(), 0).versionName;

                appLine = appName + sep + "flavor" + sep + prefix + sep
                        + "version" + sep + verName + sep + "code" + sep + verCode;
                appInfo = appLine;

                writerCsv = fhand.createCsvFile(mContext, "SensorData.csv", appLine);
                // Header has to be written at a fixed position
                writePermissions(stampMillisec);
                if (writerCsv != null) {
                    writerCsv.write("info" + tf.beginOfLine(stampMillisec, sep) + sep + getString(R.string.startRecord) + sep + tf.timeToStringUTC(stampMillisec) + "\n");
                    writerCsv.flush();
                }
                writeNewSettings(getString(R.string.startRecord), true, stampMillisec);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
