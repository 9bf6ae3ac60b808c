/*
 * Shows the weather reports that a periodic reader (PeriodicMeteo) stores in static fields. The
 * raw METAR and TAF strings are decoded token by token into readable English lines. From the same
 * data the activity derives position, sunrise and sunset times, distance and bearing to the
 * airport, and freezing, pressure and density altitudes. A one-second clock tick drives updateInfo
 * and checkTimeout, which read static state shared with PeriodicMeteo, FileHandler, Act01_Sensors
 * and SensorService, and restart the reader when it has not run for 30 seconds. The two buttons
 * and the ICAO entry field clear the availability flags and restart the reader, and the spinner
 * chooses raw, decoded or both views. Reverse geocoding runs on short worker threads serialized by
 * a semaphore, and its result reaches the screen on a later tick through a static field.
 */
package net.ixbedor.sensorrecording;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.luckycatlabs.sunrisesunset.SunriseSunsetCalculator;
import com.luckycatlabs.sunrisesunset.dto.Location;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.Semaphore;

import net.ixbedor.sensorrecording.functions.AirportData;
import net.ixbedor.sensorrecording.functions.CyclicClock;
import net.ixbedor.sensorrecording.functions.GeoCoding;
import net.ixbedor.sensorrecording.functions.Headline;
import net.ixbedor.sensorrecording.functions.MySharedPreferences;
import net.ixbedor.sensorrecording.functions.TimeFunctions;
import net.ixbedor.sensorrecording.handlers.FileHandler;
import net.ixbedor.sensorrecording.handlers.MenuLine;
import net.ixbedor.sensorrecording.handlers.PeriodicMeteo;
import net.ixbedor.sensorrecording.handlers.VolumeControl;
import net.ixbedor.sensorrecording.views.MyMessage;

/**
 * The activity is its own listener for button clicks, spinner selection and the editor action of
 * the ICAO field. Most decoder results and display state are static, so they outlive a single
 * instance and are shared with the next one the system creates.
 */
public class Act14_Meteo extends Activity implements View.OnClickListener, AdapterView.OnItemSelectedListener,
        TextView.OnEditorActionListener {

    /**
     * Prefix for every log entry written here; the semicolons split each entry into fields.
     */
    static final String TAG = "A14;";

    /**
     * Created in onCreate and started in onStart; it delivers tick messages to clockHandler1 only
     * while that handler is attached.
     */
    private CyclicClock cyclicClock1;

    /**
     * Tick messages carry id1 in arg1 and time1 in arg2; clockHandler1 ignores any message with
     * other values.
     */
    private final int id1 = 1;
    /**
     * Period in milliseconds passed to startCyclicTask, so updateInfo and checkTimeout run about
     * once per second.
     */
    private final int time1 = 1000;

    /**
     * Set by checkTimeout when the reader has been silent too long, and cleared by updateInfo as
     * soon as either a METAR or a TAF is available again. The status line shows "timeout" while it
     * is set.
     */
    private static boolean timeoutFlag = false;
    private static final long timeout = 30000;                                      // restart threads at least once every 30 seconds
    /**
     * Starting at "??" means the first updateInfo call sees a difference and logs the raw texts
     * once.
     */
    private static String oldMetarRawText = "??";
    private static String oldTafRawText = "??";
    /**
     * Written by the geocoding worker thread and read by updateInfo on the main thread. It is
     * reset to "??" when unlockFreeze drops the location source.
     */
    private static String locality = "??";

    /**
     * A single permit, so at most one geocoding worker runs its lookup at a time; later workers
     * wait in acquire.
     */
    private static Semaphore mutex14 = new Semaphore(1);
    private static final boolean withMutex14 = true;
    /**
     * Coordinates of the last geocoded location, used to skip lookups when the location has not
     * moved. Because they start at 0,0, a first location of exactly 0,0 does not trigger a lookup.
     */
    private static double oldLat1 = 0, oldLon1 = 0;

    // broadcastReceiver for snackbar
    private final BroadcastReceiver snackbarReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reads both texts and a duration from the intent; the duration becomes -1 when the
            // sender did not include it.
            String text1 = intent.getStringExtra("text1");
            String text2 = intent.getStringExtra("text2");
            int duration = intent.getIntExtra("duration", -1);

            // myMessage is created in onCreate, which runs before onStart registers this receiver.
            myMessage.showMessage(text1, text2, duration);
        }
    };

    /**
     * Called at the end of onStart; it must stay paired with onStop2 so that the receiver is never
     * registered twice.
     */
    protected void onStart2() {
        LocalBroadcastManager.getInstance(this).registerReceiver(
                snackbarReceiver, new IntentFilter("net.ixbedor.sensorrecording.ACTION_SNACKBAR"));
    }

    protected void onStop2() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(
                snackbarReceiver);
    }

    /**
     * Built during construction on the main thread, so its callbacks run on the main looper and
     * may update views directly.
     */
    private final Handler clockHandler1 = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg != null) {
                // Reacts only to ticks from the clock created with id1 and started with time1.
                if ((msg.arg1 == id1) && (msg.arg2 == time1)) {
                    updateInfo();
                    checkTimeout();
                }
            }
            // Returning false lets the Handler's own handleMessage see the message as well.
            return false;
        }
    });

    /**
     * Compares the current time with the reader's last run stamp. Example: if lastRunTime is 31000
     * ms old, the delta exceeds 30000, so the reader is restarted and the delta is logged.
     */
    private void checkTimeout() {
        long currentTime = System.currentTimeMillis();
        long deltaTime = currentTime - PeriodicMeteo.lastRunTime;
        if (deltaTime > timeout) {
            timeoutFlag = true;
            FileHandler.logEntry(TAG + "METEO;checkTimeout;dTime;" + deltaTime);
            // restart threads
            PeriodicMeteo.lastRunTime = currentTime;
            resetFlags();
            restartPeriodicMeteo("timeout", true, false);
        }
    }

    /**
     * Stops and then starts the shared reader under the caller's name, so only one schedule
     * remains active. The reader is left alone when Act01_Sensors has not created it yet.
     */
    private void restartPeriodicMeteo(final String caller, final boolean updateInfo, final boolean isRunnable) {
        // During replay (origin 2) neither the flags nor the display are touched here. Otherwise
        // the availability flags are cleared first, so the refresh shows "not available" until new
        // data arrives.
        if ((Act01_Sensors.globalLocOrigin != 2) && updateInfo) {       // needed when "frozen data" is clicked
            resetFlags();
            updateInfo();
        }
        if (Act01_Sensors.periodicMeteo != null) {
            Act01_Sensors.periodicMeteo.stopPeriodicMeteo();
            Act01_Sensors.periodicMeteo.startPeriodicMeteo(caller);
        }
    }


    @Override
    public void onClick(View view) {

        // The location origin is dropped only when its source has stopped: GPS/net without the
        // sensor service, or replay without an active replay. After that the screen falls back to
        // the "map center" branch of updateInfo.
        if (view == unlockFreeze) {
            // reset location origin when its source is stopped
            if ((Act01_Sensors.globalLocOrigin == 1) && !SensorService.serviceIsRunning  // stopped
            || (Act01_Sensors.globalLocOrigin == 2) && !FileHandler.replayActive) {
                Act01_Sensors.globalLocOrigin = 0;
                // inactive state for main activity
                Act01_Sensors.globalFrozen = false;
                locality = "??";
            }
            // Warning colour while the data stays frozen, the valid colour otherwise; updateInfo
            // repeats this on every tick.
            int color = Act01_Sensors.globalFrozen ? colorWarning : Act01_Sensors.colorValid;
            unlockFreeze.setTextColor(color);
            resetFlags();
            restartPeriodicMeteo("unlockFreeze", true, true);

        }

        // Clears the manual ICAO code in both the shared settings array and the field, then
        // restarts the reader so it works without that code.
        if (view == resetCode) {
            FileHandler.meteoText[0] = "";
            manualICAO.setText(FileHandler.meteoText[0]);
            manualICAO.setCursorVisible(false);
            resetFlags();
            restartPeriodicMeteo("resetCode", true, true);
        }

        // The cursor is hidden after each edit, and a tap on the field shows it again.
        if (view == manualICAO) {
            manualICAO.setCursorVisible(true);
            resetFlags();
        }

    }

    /**
     * Marks METAR and TAF as missing, so the display reports "not available" until the reader sets
     * the flags again. Replay mode keeps the flags unchanged.
     */
    private void resetFlags() {
        if (Act01_Sensors.globalLocOrigin != 2) {
            FileHandler.metarExists = false;
            FileHandler.tafExists = false;
        }
    }


    /**
     * Display fields filled by updateInfo; they stay null until onCreate has run findViewById.
     */
    private TextView position;
    private TextView airport;
    private TextView timeDistBearing;
    private TextView metarAndTaf;
    private TextView metarRawData2;
    private TextView minutes;
    private TextView metarDecData2;
    private TextView tafRawData2;
    private TextView tafDecData2;
    private TextView calcData3;
    private TextView calcData4;
    private TextView calcData5;

    private Button unlockFreeze;
    private Button resetCode;

    private Spinner spinnerDecode;

    /**
     * Token position that decodeText is working on. When decoding throws, updateInfo uses it to
     * log and show the token that failed.
     */
    private static int exceptionIndex = 0;

    private LinearLayout metarRawData;
    private LinearLayout metarDecData;
    private LinearLayout tafRawData;
    private LinearLayout tafDecData;

    /**
     * Shared formatter for the report times and the sunrise/sunset labels.
     */
    private static TimeFunctions timeFunctions = new TimeFunctions();

    /**
     * Age in minutes of the last decoded METAR, wrapped into 0..1439, together with its expiry
     * state; both are written by decodeText and read by updateInfo.
     */
    private static int deltaMinutes = 0;
    private static boolean expired = false;

    /**
     * Values from the last decoding pass, reused by the freezing-level and altitude calculations.
     * QNH is stored only from a METAR.
     */
    private static double QNH = 0;
    private static double temperature = 0;
    private static double isaDeviation = 0;
    private static double dewPoint = 0;

    /**
     * Created in the constructor with this activity as context, before onCreate runs.
     */
    private final GeoCoding geoCoding;
    private EditText manualICAO;
    private MyMessage myMessage;        // for Snackbar top
    /**
     * Text shown in place of any report or calculation that is not available.
     */
    private static final String notAvailable = "not available";

    /**
     * colorNormal marks valid text and colorWarning marks missing, frozen, expired or timed-out
     * data.
     */
    private static final int colorNormal = Color.LTGRAY;       // same color for all message lines
    private static final int colorWarning = 0xFFFFC000;

    /**
     * Becomes true once a key press has been handled by volumeControl.
     */
    private boolean replaySpeedChanged = false;
    private final VolumeControl volumeControl;

    /**
     * Sets up the two final helpers; everything that needs views is left to onCreate.
     */
    public Act14_Meteo() {
        geoCoding = new GeoCoding(this);
        volumeControl = new VolumeControl();
    }

    /**
     * Created in onCreate and used by onPause to write the settings.
     */
    private FileHandler fhand;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // load activity layout
        super.onCreate(savedInstanceState);

        // Logged before the layout is set, so the entry appears even if inflation fails.
        FileHandler.logEntry(TAG + "METEO;onCreate()");
        setContentView(R.layout.act14_meteo);

        // View for messages appearing at the top of the screen
        View view = findViewById(android.R.id.content);
        // Messages are attached to the root content view, so they appear over the whole layout.
        myMessage = new MyMessage(this, view);

        // xml data field references
        position = findViewById(R.id.sourcePosition2);
        airport = findViewById(R.id.metarAirport2);
        timeDistBearing = findViewById(R.id.metarAirport3);
        metarAndTaf = findViewById(R.id.sourceMetarAndTaf2);
        metarRawData2 = findViewById(R.id.metarRawData2);
        minutes = findViewById(R.id.metarRawData3);
        metarDecData2 = findViewById(R.id.metarDecData2);
        tafRawData2 = findViewById(R.id.tafRawData2);
        tafDecData2 = findViewById(R.id.tafDecData2);
        calcData3 = findViewById(R.id.calcData3);
        calcData4 = findViewById(R.id.calcData4);
        calcData5 = findViewById(R.id.calcData5);

        unlockFreeze = findViewById(R.id.unlockFreeze1);
        unlockFreeze.setOnClickListener(this);
        resetCode = findViewById(R.id.resetCode);
        resetCode.setOnClickListener(this);

        // Create an ArrayAdapter
        spinnerDecode = findViewById(R.id.spinnerDecode);
        // Spinner entries come from a string-array resource, and their order sets the index stored
        // in meteoFlag[0].
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                this, R.array.spinner_decode, R.layout.spinner_format);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerDecode.setAdapter(adapter);

        // A stored index past the last entry is clamped to it. Example: a saved 3 with three
        // entries becomes 2, so setSelection and setVisibility get a valid position.
        FileHandler.meteoFlag[0] = Math.min(FileHandler.meteoFlag[0], adapter.getCount() - 1);
        spinnerDecode.setSelection(FileHandler.meteoFlag[0]);
        spinnerDecode.setOnItemSelectedListener(this);

        metarRawData = findViewById(R.id.metarRawData);
        metarDecData = findViewById(R.id.metarDecData);
        tafRawData = findViewById(R.id.tafRawData);
        tafDecData = findViewById(R.id.tafDecData);

        // Needs the four layouts found just above and meteoFlag[0] after the clamp.
        setVisibility();

        manualICAO = findViewById(R.id.manualICAOcode);
        manualICAO.setOnEditorActionListener(this);
        // A click listener alongside the editor listener, so a tap makes the cursor visible again.
        manualICAO.setOnClickListener(this);             // to trigger setCursorVisible(true)
        manualICAO.setText(FileHandler.meteoText[0]);
        manualICAO.setCursorVisible(false);

        // headline window
        Headline headline = new Headline(this);
        // Headline text is built from the app name, the flavor label chosen by getAppFlavor and
        // the package version.
        String versionName = getString(R.string.app_name)
                + " " + MySharedPreferences.flavorHeadline[MySharedPreferences.getAppFlavor()]
                + " " + getVersionName();
        headline.waitForHeadline(findViewById(R.id.headline), versionName, getResources());
        // horizontal menu line
        MenuLine menuLine = new MenuLine(this);
        menuLine.setMenuLine(this, getLayoutInflater(), findViewById(R.id.hsv), R.id.button14);

        // Kept for writeSettings in doWriteSettings.
        fhand = new FileHandler(this, view);

        // start periodic weather data reader, if needed
        restartPeriodicMeteo("onCreate", false, true);             // call "startPeriodicMeteo" and other service stuff

        // Fills every field at once instead of waiting up to one tick period.
        updateInfo();
        hideKeyboard();

        // Only created here; ticks begin in onStart after the handler is attached.
        cyclicClock1 = new CyclicClock(this, id1);

        // keep the phone awake by disabling sleep mode
        Act01_Sensors act01 = new Act01_Sensors();
        act01.keepScreenOn(getWindow(), SensorService.serviceIsRunning);
    }

    /**
     * Returns the package version string, or an empty string when the package lookup fails.
     */
    private String getVersionName() {
        String versionName = "";
        try {
            PackageInfo packageInfo =
                    getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    @Override
    public void onStart() {
        FileHandler.logEntry(TAG + "onStart");
        // The handler is attached before the task starts, so no tick is posted with a null
        // handler.
        cyclicClock1.clockHandler = clockHandler1;
        cyclicClock1.startCyclicTask(time1);
        super.onStart();
        onStart2();
    }

    @Override
    public void onStop() {
        FileHandler.logEntry(TAG + "onStop");
        // The task is stopped before the handler is detached, so a late tick still finds a
        // handler.
        cyclicClock1.stopCyclicTask();
        cyclicClock1.clockHandler = null;
        super.onStop();
        onStop2();
    }

    /**
     * Splits the report on single spaces and tests each token against the checks in order; the
     * first match appends its text and moves on to the next token. Tokens that match nothing are
     * appended with " (??)". A METAR pass also stores the report age, QNH and temperature values.
     * Parse errors such as NumberFormatException propagate to the caller, and exceptionIndex then
     * holds the failing token's position.
     */
    private String decodeText(long currentTime, String text, boolean isMetar, boolean isGermany) throws Exception {
        String[] textItems = text.split(" ");
        String textItem;
        String decodeLine = "";
        String furtherInfo = "";
        boolean contLine = false;
        // regular expressions:
        // - ? matches the preceding element zero or one time
        // - * matches the preceding element zero or more times
        // - + matches the preceding element one or more times
        // - {n} matches the preceding element n times
        // - {min,} matches the preceding element at least min times
        // - {min,max} matches the preceding element at least min times, but not more than max times
        // - [] of the characters inside brackets, any one can match (e.g.: /KSEA [AP]/ matches with "KSEAA" or "KSEAP"
        // - [-] a dash in brackets represents any character between the two characters you've listed
        // - [^ ] any character in list are ignored
        // - () like operator "&", "|" or "&!", e.g.: "caught (in|on) the rocks": "caught in the rocks" or "caught on the rocks"
        // - \d any digit, i.e. [0-9]

        for (int i = 0; i < textItems.length; i++) {
            textItem = textItems[i];
            // Set before any parsing of the token, so the value is still correct if this token
            // throws.
            exceptionIndex = i;                   // text index as variable

            // Exact keywords are tested before the patterns, so words like "TAF" or "AUTO" are
            // never mistaken for codes further down.
            if (textItem.equals("METAR")) {
                decodeLine = decodeLine + "METAR = report type\n";                          // Appendix C.2 of ICAO-Annex 3
                continue;
            }

            if (textItem.equals("TAF")) {
                decodeLine = decodeLine + "TAF = report type\n";                          // Appendix C.2 of ICAO-Annex 3
                continue;
            }

            if (textItem.equals("COR")) {
                decodeLine = decodeLine + "corrected\n";
                continue;
            }

            if (textItem.equals("AMD")) {
                decodeLine = decodeLine + "amended\n";
                continue;
            }

            if (textItem.equals("AUTO")) {
                decodeLine = decodeLine + "automated METAR\n";
                continue;
            }

            if (textItem.equals("SPECI")) {
                // special METAR report
                decodeLine = decodeLine + "special report\n";
                continue;
            }

            if (textItem.equals("TREND")) {
                decodeLine = decodeLine + "trend forecast\n";
                continue;
            }

            if (textItem.equals("NIL")) {
                decodeLine = decodeLine + "no METAR/TAF compiled\n";
                continue;
            }

            if (textItem.equals("OCNL")) {
                decodeLine = decodeLine + "occasional\n";
                continue;
            }

            if (textItem.equals("CNL")) {
                decodeLine = decodeLine + "TAF cancelled\n";
                continue;
            }

            // Only the first three tokens may be an ICAO code, so later four-letter weather groups
            // such as "SHRA" reach the weather decoder instead. In a TAF, contLine makes the next
            // validity range print as "Forecast from …".
            if ((i <= 2) && (textItem.matches("[A-Z]{4}"))) {
                decodeLine = decodeLine + textItem + " = ICAO code\n";                      // Appendix C.3.1 of ICAO-Annex 3
                if (!isMetar) {
                    contLine = true;
                }
                continue;
            }

            // Issue time "121550Z" gives d=12, h=15, m=50, so time = 950 minutes after midnight
            // UTC.
            if (textItem.matches("\\d{6}Z")) {
                // 24 hours per UTC day; start and end of day is 0000 hrs.
                String timeStr = textItem.substring(0, 6);
                int d = Integer.parseInt(timeStr.substring(0, 2));         // day
                int h = Integer.parseInt(timeStr.substring(2, 4));
                int m = Integer.parseInt(timeStr.substring(4, 6));
                long time = h * 60 + m;
                decodeLine = decodeLine + timeFunctions.meteoTime(currentTime, d, h, m, isGermany, true) + "\n";
                if (isMetar) {
                    // Epoch milliseconds are UTC, so the minute count modulo 1440 is the UTC
                    // minute of the day. At 16:20 UTC, nowTime = 980, and with the 15:50 report
                    // above the age is 30 minutes.
                    long nowMin = (currentTime / 60000);
                    long nowTime = (nowMin % 1440);           // constrain current time to 0..1440-1
                    deltaMinutes = (int) (nowTime - time);
                    // Adding 1440 before the modulo handles reports from the previous day.
                    // Example: a report at 23:50 (1430) read at 00:10 (10) gives -1420 + 1440 = 20
                    // minutes.
                    deltaMinutes = (deltaMinutes + 1440) % 1440;
                    // A report older than 65 minutes is flagged, and updateInfo then adds
                    // "(expired)" in the warning colour.
                    expired = (deltaMinutes > 65);
                }
                continue;
            }

            // "FM121800" yields d=12, h=18, m=0, and the line reads "from " plus the formatted
            // time.
            if (textItem.matches("FM\\d{6}")) {
                String timeStr = textItem.substring(2);
                int d = Integer.parseInt(timeStr.substring(0, 2));         // day
                int h = Integer.parseInt(timeStr.substring(2, 4));
                int m = Integer.parseInt(timeStr.substring(4, 6));
                String time = timeFunctions.meteoTime(currentTime, d, h, m, isGermany, false);
                decodeLine = decodeLine + "from " + time + "\n";
                continue;
            }

            if (textItem.equals("NOSIG")) {
                decodeLine = decodeLine + "trend: no significant changes within the next 2 hours\n";
                continue;
            }

            // Everything after the first four letters is taken as the percentage, so "PROB30"
            // becomes "probability 30%".
            if (textItem.startsWith("PROB")) {
                decodeLine = decodeLine + "probability " + textItem.substring(4) + "%\n";
                continue;
            }

            if (textItem.equals("TEMPO")) {
                decodeLine = decodeLine + "temporary\n";
                continue;
            }

            if (textItem.equals("BECMG")) {
                decodeLine = decodeLine + "becoming\n";
                continue;
            }

            // "1212/1318" is split at the slash; the first two and last two digits of each half go
            // to meteoTimeRange. In a METAR such a token is skipped without output.
            if (textItem.matches("\\d{4}/\\d{4}")) {
                // decode from to lines
                if (!isMetar) {
                    String[] items = textItem.split("/");
                    if (items.length >= 2) {
                        int h1 = Integer.parseInt(items[0].substring(0, 2));
                        int m1 = Integer.parseInt(items[0].substring(2, 4));
                        int h2 = Integer.parseInt(items[1].substring(0, 2));
                        int m2 = Integer.parseInt(items[1].substring(2, 4));
                        String time = timeFunctions.meteoTimeRange(currentTime, h1, m1, h2, m2, isGermany);
                        decodeLine = decodeLine + (contLine ? "Forecast from " : "") + time + "\n";
                        contLine = false;
                    }
                }
                continue;
            }

            // "24015G25KT" leaves "24015G25": direction 240, speed 15 kts, 15 × 1.852 = 27.78,
            // truncated to 27 km/h; the gust digits at positions 6–7 give 25 kts = 46 km/h.
            if (textItem.endsWith("KT")) {
                int n = textItem.length() - 2;                          // remove last two characters
                String str = textItem.substring(0, n);
                // "VRB03KT" reads the two digits after "VRB": 3 kts, 3 × 1.852 = 5.556, truncated
                // to 5 km/h.
                if (str.startsWith("VRB")) {
                    n = Integer.parseInt(str.substring(3, 5));
                    // kph = kn * 1.852
                    int kph = (int) (n * 1.852);
                    decodeLine = decodeLine + String.format(Locale.US, "wind variable %02d kts (%d km/h)", n, kph) + "\n";
                } else {
                    // A wind group starting with slashes cannot be read, so it is shown as it
                    // stands with " kts" added.
                    if (str.startsWith("/")) {
                        decodeLine = decodeLine + str + " kts";
                    } else {
                        n = Integer.parseInt(str.substring(0, 3));
                        int m = Integer.parseInt(str.substring(3, 5));
                        int kph = (int) (m * 1.852);
                        decodeLine = decodeLine + String.format(Locale.US, "wind: %03d° %02d kts (%d km/h)", n, m, kph);
                        if (str.contains("G")) {
                            m = Integer.parseInt(str.substring(6, 8));
                            kph = (int) (m * 1.852);
                            decodeLine = decodeLine + String.format(Locale.US, ", gusts %02d kts (%d km/h)", m, kph);
                        }
                    }
                    decodeLine = decodeLine + "\n";
                }
                continue;
            }

            // "180V240" reads as wind varying from 180° to 240°.
            if (textItem.matches("\\d{3}V\\d{3}")) {
                String[] items = textItem.split("V");
                int n1 = Integer.parseInt(items[0]);
                int n2 = Integer.parseInt(items[1]);
                decodeLine = decodeLine + String.format(Locale.US, "wind variable from %03d° to %03d°", n1, n2) + "\n";
                continue;
            }

            // A four-digit visibility in metres, with up to three compass letters after it.
            if (textItem.matches("\\d{4}[NESW]{0,3}")) {
                // visibility in meters, optionally followed by a direction
                int n = Integer.parseInt(textItem.substring(0, 4));
                String str = "";
                // 9999 is the top of the scale and shows as 10 km or more. From 5000 m upward
                // integer division gives whole kilometres, e.g. 7500 becomes "7 km"; below that
                // the metres are shown, e.g. "0800" becomes "800  m".
                if (n == 9999) {
                    str = "visibility = 10 km or more";
                } else if (n >= 5000) {
                    // e.g.: n=5000 = 5 km
                    str = "visibility = " + n / 1000 + " km";
                } else {
                    str = "visibility = " + n + "  m";
                }
                if (textItem.length() > 4) {
                    // The direction letters start at index 4: "4000NE" shows "(NE)".
                    str = str + " (" + textItem.substring(4) + ")";
                }
                decodeLine = decodeLine + str + "\n";
                continue;
            }

            // Runway visual range: the two digits after "R" are the runway number, and the text
            // after the fourth character is matched against the range forms below. Example:
            // "R26/0600U" gives runway 26 and "600 m (going up)".
            if (textItem.matches("^R\\d{2}\\/.*")) {
                int n = Integer.parseInt(textItem.substring(1, 3));
                decodeLine = decodeLine + String.format(Locale.US, "\nrunway %02d, visual range: ", n);
                // Runway named 00-36, left (L) right (R) center (C)
                // Range in meters
                // Trend: U raising, D falling, N no trend
                String str = textItem.substring(4);
                if (str.matches("\\d{4}")) {
                    decodeLine = decodeLine + Integer.parseInt(str) + " m";
                }
                if (str.matches("P\\d{4}")) {
                    decodeLine = decodeLine + "more than " + Integer.parseInt(str.substring(1)) + " m\n";
                }
                if (str.matches("M\\d{4}")) {
                    decodeLine = decodeLine + "less than " + Integer.parseInt(str.substring(1)) + " m\n";
                }
                if (str.matches("\\d{4}U")) {
                    decodeLine = decodeLine + Integer.parseInt(str.substring(0, 4)) + " m (going up)\n";
                }
                if (str.matches("\\d{4}D")) {
                    decodeLine = decodeLine + Integer.parseInt(str.substring(0, 4)) + " m (going down)\n";
                }
                if (str.matches("\\d{4}N")) {
                    decodeLine = decodeLine + Integer.parseInt(str.substring(0, 4)) + " m (no change)\n";
                }
                if (str.matches("\\d{4}V\\d{4}")) {
                    decodeLine = decodeLine + "between " + Integer.parseInt(str.substring(0, 4))
                            + " and " + Integer.parseInt(str.substring(5, 9)) + " m\n";
                }
                continue;
            }

            // "P6SM" sets the flag, strips "P" and "SM", and reads "visibility = 6 miles or more";
            // fractions such as "1/2SM" keep their slash.
            if (textItem.endsWith("SM")) {
                // visibility in statute miles; a leading "P" means "or more"
                boolean isMaxVisibility = textItem.startsWith("P");
                String subStr = textItem.substring(isMaxVisibility ? 1 : 0);
                subStr = subStr.replace("SM", "");
                String returnString = String.format(Locale.US, "\nvisibility = %s miles", subStr);
                returnString = returnString + (isMaxVisibility ? " or more" : "") + "\n";
                decodeLine = decodeLine + returnString;
                continue;
            }


            // Any text after the five letters is shown as the colour code, so "BLACKRED" adds a
            // line for "RED".
            if (textItem.startsWith("BLACK")) {
                // VISIBILITY INDICATION ON MILITARY AIRFIELDS (COLOR CODES)
                // WHT: white = OK
                // GRN: green = OK but conditions not forecast to improve
                // YLO: yellow = VT < 8000m
                // AMB: amber = severe weather minima - RVR 550m or 600m/visibility 900m or 1500m
                // RED: visibility 150m
                // BLK: black = airport unserviceable
                decodeLine = decodeLine + "\"BLACK\": runway not usable\n";
                if (textItem.length() > 5) {
                    String str = textItem.substring(5);
                    decodeLine = decodeLine + "visibility \"" + str + "\" according to military colour code\n";
                }
                continue;
            }

            // Only the first three letters are shown, so a suffix after the colour code is
            // dropped.
            if (textItem.startsWith("RED") || textItem.startsWith("AMB") || textItem.startsWith("YLO")
                    || textItem.startsWith("GRN") || textItem.startsWith("WHT") || textItem.startsWith("BLU")) {
                decodeLine = decodeLine + "visibility \"" + textItem.substring(0, 3)
                        + "\" according to military colour code\n";
                continue;
            }

            // Slash-only tokens are gathered rather than shown in place. "////" then "///" give
            // "////\n ///\n", which is printed at the end after "not decoded: ".
            if (textItem.matches("/+")) {
                // collected and reported as "not decoded" at the end
                if (furtherInfo.length() > 0) {
                    furtherInfo = furtherInfo + " ";
                }
                furtherInfo = furtherInfo + textItem + "\n";
                continue;
            }

            // The three digits are hundreds of feet, so "VV002" reads 200 ft AGL.
            if (textItem.matches("VV\\d{3}")) {
                // vertical visibility
                String str = "vertical visibility = " + Integer.parseInt(textItem.substring(2, 5)) * 100 + " ft AGL\n";
                decodeLine = decodeLine + str;
                continue;
            }

            if (textItem.equals("VV///")) {
                decodeLine = decodeLine + "vertical visibility cannot be detected\n";
                continue;
            }

            if (textItem.equals("NSW")) {
                decodeLine = decodeLine + "no significant weather\n";
                continue;
            }

            if (textItem.equals("NSW")) {
                decodeLine = decodeLine + "no significant weather\n";
                continue;
            }

            if (textItem.matches("ATIS [A-Z]")) {
                decodeLine = decodeLine + textItem + "\n";
                continue;
            }

            // "BKN012CB" gives "clouds: broken 1200 ft (cumulonimbus)"; a height of "///" is shown
            // as "---".
            if (textItem.startsWith("FEW") || textItem.startsWith("SCT") || textItem.startsWith("BKN") ||
                    textItem.startsWith("OVC")) {
                String cloudAmount = textItem.substring(0, 3);
                String str = textItem.substring(3, 6);
                if (str.equals("///")) {
                    str = "---";
                } else {
                    str = String.format(Locale.US, "%s ft", Integer.parseInt(str) * 100);
                }
                String returnString = String.format(Locale.US, "clouds: %s %s", translate(cloudAmount), str);
                if (textItem.length() > 6) {
                    String posStr = textItem.substring(6);
                    returnString = returnString + " (" + translate(posStr) + ")";
                }
                decodeLine = decodeLine + returnString + "\n";
                continue;
            }

            if (textItem.equals("SKC")) {
                decodeLine = decodeLine + "sky clear\n";
                continue;
            }

            if (textItem.equals("NSC")) {
                decodeLine = decodeLine + "no significant clouds\n";
                continue;
            }

            if (textItem.equals("NCD")) {
                decodeLine = decodeLine + "no clouds detected\n";
                continue;
            }

            if (textItem.equals("CAVOK")) {
                decodeLine = decodeLine + "ceiling and visibility OK\n";
                continue;
            }

            if (textItem.equals("CLR")) {
                decodeLine = decodeLine + "clear\n";
                continue;
            }

            // Both units are printed for every form. "Q1013" gives 1013 hPa and 29.92 × 1013 /
            // 1013.25 = 29.91 inHg. "A2992" and "QNH2992INS" both read 29.92 inHg, which converts
            // to 1013.25 hPa and is shown as 1013.
            if (textItem.matches("[QA]\\d{4}") || textItem.matches("QNH\\d{4}INS")) {
                double pressureHPa, pressureInHg, altimeter;
                if (textItem.startsWith("QNH") || textItem.startsWith("A")) {
                    altimeter = Double.parseDouble(textItem.substring(textItem.startsWith("QNH") ? 3 : 1, textItem.startsWith("QNH") ? 7 : 5)) / 100;
                    pressureHPa = altimeter * 1013.25 / 29.92;
                    pressureInHg = altimeter;
                } else {
                    altimeter = Double.parseDouble(textItem.substring(1));
                    pressureHPa = altimeter;
                    pressureInHg = 29.92 * altimeter / 1013.25;
                }
                decodeLine = decodeLine + String.format(Locale.US, "QNH = %.0f hPa = %.2f inHg", pressureHPa, pressureInHg) +
                        "\n";
                if (isMetar) {
                    QNH = pressureHPa;
                }
                continue;
            }

            // "M05/M10" becomes "-05/-10", so temperature -5, dew point -10 and ISA deviation -20.
            if (textItem.matches("M?\\d{2}/M?\\d{2}")) {
                // TEMPERATURE/DEWPOINT DATA
                // both values in celsius
                // M = minus
                String str = textItem.replace("M", "-");
                String[] strs = str.split("/");
                if (strs.length >= 2) {
                    temperature = Double.parseDouble(strs[0]);
                    dewPoint = Double.parseDouble(strs[1]);

                    isaDeviation = temperature - 15.0;             // ISA: 15°C at sea level (QNH 1013.25 hPa)
                    String tempStr = String.format(Locale.US, "temperature = %.0f°C, ISA deviation = %+.0f°C\n", temperature, isaDeviation);

                    double sattDp = saturationVapourPressure(dewPoint);                 // unit hPa
                    double sattTP = saturationVapourPressure(temperature);              // unit hPa
                    // Ratio of the two saturation pressures. For "20/10": 12.28 hPa / 23.38 hPa
                    // gives about 53 %, with an ISA deviation of +5 °C.
                    double humidity = sattDp * 100.0 / sattTP;                          // unit %
                    String dewStr = String.format(Locale.US, "dew point = %.0f°C, rel. humidity = %.0f%%\n", dewPoint, humidity);

                    decodeLine = decodeLine + tempStr + dewStr;
                }
                continue;
            }

            // "TX25/1514Z" gives "temp. max. 25°C at 14 UTC (day 15)": the day is taken from
            // characters 5–6 and the hour from 7–8.
            if (textItem.matches("T[XN]\\d{2}/\\d{4}Z")) {
                decodeLine = decodeLine + String.format(Locale.US, "temp. %s %s°C at %s UTC (day %s)\n",
                        (textItem.charAt(1) == 'X' ? "max." : "min."),
                        textItem.substring(2, 4), textItem.substring(7, 9), textItem.substring(5, 7));
                continue;
            }

            // Weather groups of two, four or six letters with an optional intensity sign.
            // Four-letter groups reach this check only after the third token, because earlier ones
            // are read as ICAO codes.
            if (textItem.matches("[+-]?[A-Z]{2}") || textItem.matches("[+-]?[A-Z]{4}") || textItem.matches("[+-]?[A-Z]{6}")) {
                String returnString = "";
                String str = textItem;
                int n = str.length();
                if (str.startsWith("-")) {
                    returnString = returnString + "light ";
                    n = n - 1;
                    str = str.substring(1);
                }
                if (str.startsWith("+")) {
                    returnString = returnString + "heavy ";
                    n = n - 1;
                    str = str.substring(1);
                }
                // After the sign is removed, n counts only letters, and each pair is looked up
                // separately. "-SHRA" becomes "light shower rain", and "VCSH" becomes "vicinity of
                // the aerodrome shower".
                for (int j = 0; j < n; j = j + 2) {
                    String posStr = str.substring(j, j + 2);
                    returnString = returnString + translate(posStr) + " ";
                }
                decodeLine = decodeLine + returnString + "\n";
                continue;
            }

            // All tokens after "RMK" are joined unparsed into one line, and the loop ends, so
            // nothing after it is decoded.
            if (textItem.equals("RMK")) {
                // REMARKS
                // remarks are remaining items of entire entry; so assemble them from all following string items
                String remarks = "remarks:";
                int j = i + 1;
                while (j < textItems.length) {
                    remarks = remarks + " " + textItems[j];
                    j++;
                }
                decodeLine = decodeLine + remarks + "\n";
                break;
            }

            // Any token that no check accepted is shown as it stands with " (??)".
            decodeLine = decodeLine + textItem + " (??)\n";
        }

        // One "not decoded" line at the end collects every slash-only token.
        if (furtherInfo.length() > 0) {
            decodeLine = decodeLine + "not decoded: " + furtherInfo + "\n";
        }
        return decodeLine;
    }

    /**
     * translate(code:string): To translate certain abbreviations into English.
     *
     * @param code : abbreviation to be replaced
     * @return the English text, or the code followed by " (??)" if it is unknown
     */

    private String translate(String code) {
        String ret = code + " (??)";

        // Each row pairs a code with its English text. The lookup needs an exact match, so "TCU"
        // gives "towering cumulus" but "TCU1" is unknown.
        String string[][] = {
                // Appendix C.11 of ICAO-Annex 3: significant present, forecast, recent weather abbreviations
                // Intensity/proximity (C.11.1 & tab. C4-3)
                // Intensity = "Light", "Moderate" (no descriptor), or "Heavy". For precipitation, intensity is based on the rate of fall.
                // For a thunderstorm, it is based on the surface wind and other criteria.
                // For SHALLOW FOG (MI), PARTIAL FOG (BC), BLOWING DUST/SAND/SPRAY(DRDUSA) , and
                // WELL-DEVELOPED DUST/SAND WHIRLS (PO) intensity relates to the prevailing visibility.
                // This is only for METAR's and not TAF's.
                // Proximity = Distant, Vicinity, or At the station accompany visibility and phenomena group
                {"FEW", "few"},                                         // (does not apply to Present weather)
                {"SCT", "scattered"},
                {"BKN", "broken"},
                {"OVC", "overcast"},
                {"TCU", "towering cumulus"},
                {"///", "indeterminate"},
                {"CB", "cumulonimbus"},
                {"VC", "vicinity of the aerodrome"},
                // Descriptor (C.11.2 & tab. C4-4)
                // Precipitation phenomena (C.11.3 & tab. C4-5)
                {"MI", "shallow"},
                {"BC", "patches"},
                {"PR", "partially"},
                {"DR", "low drifting"},
                {"BL", "blowing"},
                {"SH", "shower"},
                {"TS", "thunderstorm"},
                {"FZ", "freezing"},
                {"DZ", "drizzle"},
                {"RA", "rain"},
                {"SN", "snow"},
                {"SG", "snow grains"},
                {"PL", "ice pellets"},
                {"GR", "hail"},                                       // hail w/diameter 5mm,3/16in or more
                {"GS", "small hail/snow pellets"},                    // hail w/diameter less than 5mm,3/16in
                {"BR", "mist"},
                {"FG", "fog"},
                {"FU", "smoke"},
                {"VA", "volcanic ash"},
                {"DU", "widespread dust"},
                {"SA", "sand"},
                {"HZ", "haze"},
                {"PO", "dust or sand whirls"},
                {"SQ", "squalls"},
                {"FC", "funnel cloud"},                               // tornado or waterspout
                {"SS", "sandstorm"},
                {"DS", "duststorm"},
                {"RE", "recent"},
        };
        // Linear search that stops at the first matching row.
        for (int i = 0; i < string.length; i++) {
            if (string[i][0].equals(code)) {
                ret = string[i][1];
                break;
            }
        }
        return ret;
    }


    // saturation vapour pressure (Magnus formula)
    private double saturationVapourPressure(double dewPoint) {
        double a = 7.5;
        double b = 237.3;
        // Also called with the air temperature, even though the parameter is named dewPoint. At 0
        // °C the exponent is 0 and the result is 6.1078 hPa; at 20 °C it is about 23.4 hPa.
        return 6.1078 * Math.pow(10.0, a * dewPoint / (b + dewPoint)); // unit hPa
    }


    /**
     * Runs once on each clock tick and once from onCreate. It logs new raw texts, decodes both
     * reports and rebuilds every field from the shared static state, reading the static decoder
     * results after the decodeText calls have updated them.
     */
    private void updateInfo() {

        // log new data received
        if (!PeriodicMeteo.metarRawText.equals(oldMetarRawText)) {
            oldMetarRawText = PeriodicMeteo.metarRawText;
            FileHandler.logEntry(TAG + "METEO;updateInfo();metarRawText;" + PeriodicMeteo.metarRawText);
        }
        if (!PeriodicMeteo.tafRawText.equals(oldTafRawText)) {
            oldTafRawText = PeriodicMeteo.tafRawText;
            FileHandler.logEntry(TAG + "METEO;updateInfo();tafRawText;" + PeriodicMeteo.tafRawText);
        }

        // Decoded times are measured against the location's own timestamp when a live or replayed
        // location is valid, so a replay shows report ages as of the replayed moment.
        long currentTime = System.currentTimeMillis();
        long locationTime = currentTime;
        if (Act01_Sensors.globalLocValid && (Act01_Sensors.globalLocOrigin != 0)) {
            locationTime = Act01_Sensors.globalLoc.getTime();
        }
        // ICAO codes beginning with "ED" switch the time formatting calls to their German variant.
        boolean isGermany = PeriodicMeteo.meteoAirportData.ICAOcode.startsWith("ED");
        // Records whether the METAR pass finished (1) or not (0), so the catch block knows which
        // text exceptionIndex refers to.
        int n = 0;

        try {
            // Both reports are decoded before the availability flags are checked, so an exception
            // in either one replaces both decoded views with the error line.
            String metarDecodedText = decodeText(locationTime, PeriodicMeteo.metarRawText, true, isGermany);
            n = 1;
            String tafDecodedText = decodeText(locationTime, PeriodicMeteo.tafRawText, false, isGermany);
            // Decoded text is shown only while the reader reports the data as present. Either
            // report being present clears the timeout state.
            if (FileHandler.metarExists) {
                timeoutFlag = false;
                metarDecData2.setText(metarDecodedText);
                metarDecData2.setTextColor(colorNormal);
            } else {
                metarDecData2.setText(notAvailable);
                metarDecData2.setTextColor(colorWarning);
            }

            if (FileHandler.tafExists) {
                timeoutFlag = false;
                tafDecData2.setText(tafDecodedText);
                tafDecData2.setTextColor(colorNormal);
            } else {
                tafDecData2.setText(notAvailable);
                tafDecData2.setTextColor(colorWarning);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            // The same raw text is split again so that the failing token can be quoted by its
            // stored position.
            String[] textItems = (n == 0 ? PeriodicMeteo.metarRawText : PeriodicMeteo.tafRawText).split(" ");
            String str = "METEO;index;" + exceptionIndex + ";text;"
                    + textItems[exceptionIndex] + ";exception;" + ex.toString();
            FileHandler.logEntry(TAG + str);
            metarDecData2.setText(str);
            metarDecData2.setTextColor(colorWarning);
            tafDecData2.setText(str);
            tafDecData2.setTextColor(colorWarning);
        }

        String positionStr;
        String metarAndTafStr;
        int locationColor;
        int metarAndTafColor;

        // Origin 1 is GPS/net and origin 2 is replay; 0 and any other value fall back to the
        // map-center display. The first two branches also update the shared frozen flag.
        switch (Act01_Sensors.globalLocOrigin) {
            default:                 // map center (meteo activity)
                positionStr = "map center";
                locationColor = colorNormal;
                metarAndTafStr = "online, " + (!timeoutFlag ? "live" : "timeout");
                metarAndTafColor = timeoutFlag ? colorWarning : colorNormal;
                break;
            case 1:                  // gps / net
                positionStr = "gps/net, " + (SensorService.serviceIsRunning ? "live" : "frozen");
                // Data counts as frozen while the sensor service is stopped; METAR/TAF then stay
                // "frozen" whatever the timeout state is.
                Act01_Sensors.globalFrozen = !SensorService.serviceIsRunning;
                locationColor = !SensorService.serviceIsRunning ? colorWarning : colorNormal;

                String status = "frozen";
                metarAndTafColor = colorWarning;
                if (SensorService.serviceIsRunning) {
                    if (!timeoutFlag) {
                        status = "live";
                        metarAndTafColor = colorNormal;
                    } else {
                        status = "timeout";
                        metarAndTafColor = colorWarning;
                    }
                }
                metarAndTafStr = "online, " + status;
                break;
            case 2:                  // replay
                metarAndTafStr = "replay, " + (FileHandler.replayActive ? "active" : "frozen");
                Act01_Sensors.globalFrozen = !FileHandler.replayActive;
                positionStr = metarAndTafStr;
                locationColor = FileHandler.replayActive ? colorNormal : colorWarning;
                metarAndTafColor = locationColor;
                break;
        }
        // A new worker is started on every tick, but it does a lookup only when the coordinates
        // have changed.
        if (PeriodicMeteo.activeLocation != null) {                                     // check needed after "deleteData"
            new Thread(geoInParallelThread(PeriodicMeteo.activeLocation)).start();

            double newLatitude = PeriodicMeteo.activeLocation.getLatitude();
            double newLongitude = PeriodicMeteo.activeLocation.getLongitude();

            // The locality shown comes from an earlier worker, because the one just started is
            // unlikely to have finished yet.
            positionStr = positionStr
            + "\nsunrise sunset"
            + "  (" + locality + ")" ;
            positionStr = positionStr
                    + getSunriseSunsetString(newLatitude, newLongitude, false)
                    + getSunriseSunsetString(newLatitude, newLongitude, true)
            ;
        }
        position.setText(positionStr);
        position.setTextColor(locationColor);

        metarAndTaf.setText(metarAndTafStr);
        metarAndTaf.setTextColor(metarAndTafColor);

        int color = Act01_Sensors.globalFrozen ? colorWarning : Act01_Sensors.colorValid;
        unlockFreeze.setTextColor(color);

        // Name, ICAO and IATA codes of the airport that the reader selected.
        airport.setText(String.format("%s  %s  %s"
                , PeriodicMeteo.meteoAirportData.airportName
                , PeriodicMeteo.meteoAirportData.ICAOcode
                , PeriodicMeteo.meteoAirportData.IATAcode));

        // airport elevation in ft
        double result = 0.0;

        // Flat-earth approximation: one degree of latitude is 60 NM, and a degree of longitude is
        // shortened by the cosine of the mean latitude.
        if (PeriodicMeteo.activeLocation != null) {
            double lat1 = PeriodicMeteo.activeLocation.getLatitude();
            double lon1 = PeriodicMeteo.activeLocation.getLongitude();
            double lat2 = PeriodicMeteo.meteoAirportData.latitude;
            double lon2 = PeriodicMeteo.meteoAirportData.longitude;

            double deltaLat, deltaLon, mLat;
            float alpha, beta;
            deltaLat = lat2 - lat1;
            deltaLon = lon2 - lon1;
            mLat = (lat1 + lat2) / 2;

            // Nautical miles per degree of latitude.
            int m = 60;
            // approximation
            alpha = (float) (m * deltaLat);
            // Example: a 1° longitude gap at a mean latitude of 60° gives 60 × 0.5 = 30 NM east.
            beta = (float) (m * deltaLon * Math.cos(mLat * Math.PI / 180));
            float distance = (float) Math.sqrt(alpha * alpha + beta * beta);

            float angle = 0;
            if (distance != 0) {
                // atan2 of east over north gives a bearing clockwise from north; a point due west
                // gives -90, which becomes 270°.
                angle = (float) (Math.atan2(beta, alpha) * 180 / Math.PI);
                if (angle < 0) {
                    angle = angle + 360;
                }
            }

            String timeDistBearingStr = String.format(Locale.US, "date/time: %s",
                    timeFunctions.meteoTime(locationTime, isGermany) );

            // Example: 0.5° due north gives "distance 30.00 NM (55.56 km), bearing 0.0°".
            if (PeriodicMeteo.meteoAirportData.validEntry) {
                timeDistBearingStr = timeDistBearingStr + String.format(Locale.US, "\ndistance %.2f NM (%.2f km), bearing %.1f°",
                        distance, 1.852F * distance, angle);
            } else {
                timeDistBearingStr = timeDistBearingStr + "\ndistance/bearing unknown";
            }
            // The airport elevation is in metres, and dividing by 0.3048 gives feet: 100 m is
            // about 328 ft. This feet value also feeds the calculations below and stays 0 without
            // an active location.
            result = PeriodicMeteo.meteoAirportData.elevation / 0.3048;
            String elevation = (PeriodicMeteo.meteoAirportData.hasILSdata ? String.format(Locale.US, "\nelevation %.0f ft = %.0f m", result, PeriodicMeteo.meteoAirportData.elevation) : "\nelevation unknown");

            timeDistBearingStr = timeDistBearingStr + elevation;

            timeDistBearing.setText(timeDistBearingStr);
        }

        // Raw METAR text is shown only when the reader has set the METAR flag.
        if (FileHandler.metarExists) {
            metarRawData2.setText(PeriodicMeteo.metarRawText);
            metarRawData2.setTextColor(colorNormal);
        } else {
            metarRawData2.setText(notAvailable);
            metarRawData2.setTextColor(colorWarning);
        }

        // The age text is refreshed when a METAR exists or the data is not from a replay. The line
        // stays visible only while a METAR exists.
        if (FileHandler.metarExists || (Act01_Sensors.globalLocOrigin != 2)) {
            String minutesString = deltaMinutes + " minutes";
            minutes.setTextColor(colorNormal);
            if (expired) {
                minutesString = minutesString + " (expired)";
                minutes.setTextColor(colorWarning);
            }
            // Same stopped-source test as in onClick; a frozen source colours the age as a warning
            // even when it is recent.
            if ((Act01_Sensors.globalLocOrigin == 1) && !SensorService.serviceIsRunning
            || (Act01_Sensors.globalLocOrigin == 2) && !FileHandler.replayActive) {
                minutes.setTextColor(colorWarning);
            }
            minutes.setText(minutesString);
        }
        minutes.setVisibility(FileHandler.metarExists ? View.VISIBLE : View.GONE);
        if (FileHandler.tafExists) {
            // Raw TAF text is shown with each BECMG, TEMPO or PROB group starting on a new line.
            tafRawData2.setText(beautifiedText(PeriodicMeteo.tafRawText));
            tafRawData2.setTextColor(colorNormal);
        } else {
            tafRawData2.setText(notAvailable);
            tafRawData2.setTextColor(colorWarning);
        }


        // calculations
        String elevationString = PeriodicMeteo.meteoAirportData.hasILSdata ? "" : " + elevation";
        // Without elevation data the results are relative to the unknown airport height, so the
        // text adds " + elevation".
        if (FileHandler.metarExists) {
            // Example: elevation 1000 ft and 10 °C give 1000 + 10 × 500 = 6000 ft freezing level.
            double zeroCoord = result + temperature * 500;                    // standard lapse rate 2 °C / 1000 ft = 500 ft per °C
            String zeroCoordStr = "freezing level " + String.format(Locale.US, "= %.0f ft%s", zeroCoord, elevationString);
            calcData3.setText(zeroCoordStr);
            calcData3.setTextColor(colorNormal);

            // pressure altitude = elevation - (QNH - 1013.25 hPa) * 30 ft/hPa
            double pressureAltitude = result - (QNH - 1013.25) * 30;
            // Example: elevation 1000 ft with QNH 1003.25 hPa gives 1000 - (-10) × 30 = 1300 ft.
            String pressureAltitudeStr = "pressure altitude " + String.format(Locale.US, "= %.0f ft%s", pressureAltitude, elevationString);
            calcData4.setText(pressureAltitudeStr);
            calcData4.setTextColor(colorNormal);

            // density altitude = pressure altitude + ISA deviation * 120 ft/°C
            double densityAltitude = pressureAltitude + isaDeviation * 120;
            // Example: 1300 ft pressure altitude with ISA deviation +5 °C gives 1300 + 600 = 1900
            // ft.
            String densityAltitudeStr = "density altitude " + String.format(Locale.US, "= %.0f ft%s", densityAltitude, elevationString);
            calcData5.setText(densityAltitudeStr);
            calcData5.setTextColor(colorNormal);
        } else {
            String notAvailable = "not available";
            calcData3.setText("freezing level " + notAvailable);
            calcData3.setTextColor(colorWarning);

            calcData4.setText("pressure altitude " + notAvailable);
            calcData4.setTextColor(colorWarning);

            calcData5.setText("density altitude " + notAvailable);
            calcData5.setTextColor(colorWarning);
        }
    }




    /**
     * Returns a line starting with a newline, holding sunrise, sunset and a label in parentheses.
     * With localTimeOnly false the times are in a fixed UTC zone labelled by its ID; otherwise
     * they use the device's default zone, labelled by the local time string.
     */
    private String getSunriseSunsetString(double lat, double lon, boolean localTimeOnly) {
        // The calculator's Location takes its coordinates as strings.
        Location location = new Location("" + lat, "" + lon);
        TimeZone utcTimezone = TimeZone.getDefault();
        if (!localTimeOnly) {
            utcTimezone = new SimpleTimeZone(0, "UTC");
        }
        SunriseSunsetCalculator calculator = new SunriseSunsetCalculator(location, utcTimezone);
        Calendar calendar = new GregorianCalendar(utcTimezone);
        // Uses the active location's timestamp, so a replay shows that day's times; a timestamp of
        // 0 falls back to the current time.
        long timeStamp = PeriodicMeteo.activeLocation.getTime();
        if (timeStamp == 0) {
            timeStamp = System.currentTimeMillis();
        }
        calendar.setTimeInMillis(timeStamp);
        String officialSunrise = calculator.getOfficialSunriseForDate(calendar);
        String officialSunset = calculator.getOfficialSunsetForDate(calendar);

        // Formatted from the same timestamp; it is used only as the label of the local-time line.
        String localTime = timeFunctions.timeToTimezoneString(timeStamp);
        String tzs = utcTimezone.getID();
        String s = "\n"
                + officialSunrise + "    "
                + officialSunset + "    "
                + "(" + (localTimeOnly ? localTime : tzs) + ")"
                ;
        return s;
    }


    /**
     * Wraps the reverse geocoding of one location in a Runnable; updateInfo starts one per tick on
     * a new thread.
     */
    private Runnable geoInParallelThread(final android.location.Location loc) {
        return new Runnable() {             // runs in a separate thread to keep network access off the main thread
            @Override
            public void run() {
                try {
                    // process loc update
                    if (withMutex14) {
                        // Waiting here serializes workers, so a slow lookup holds back later ones
                        // instead of running in parallel with them.
                        mutex14.acquire();
                    }
                    double newLat1 = loc.getLatitude();
                    double newLon1 = loc.getLongitude();

                    // Exact comparison with the last coordinates; unchanged ones skip the network
                    // lookup and keep the previous locality.
                    if ((newLat1 != oldLat1) || (newLon1 != oldLon1)) {
                        String newData = geoCoding.reverseGeoCoding(loc, 2);

                        // write preliminary result to position window
                        locality = newData;
                    }
                    // Stored even after a failed lookup, so the same coordinates are not retried
                    // on the next tick.
                    oldLat1 = newLat1;
                    oldLon1 = newLon1;
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    // Releasing in finally returns the permit even when the lookup throws.
                    if (withMutex14) {
                        mutex14.release();
                    }
                }
            }
        };
    }


    // add line breaks to text, if necessary
    private String beautifiedText(String text) {
        // Rejoins the words with single spaces and puts a line break in place of the space before
        // each change group. Example: "… PROB30 TEMPO 1214/1216" becomes "…\nPROB30\nTEMPO
        // 1214/1216".
        String[] items;
        items = text.split(" ");
        String returnItem = "";
        for (int i = 0; i < items.length; i++) {
            if (items[i].equals("BECMG") || items[i].equals("TEMPO") || items[i].startsWith("PROB")) {
                returnItem = returnItem + "\n";
            } else {
                if (i > 0) {
                    returnItem = returnItem + " ";
                }
            }
            returnItem = returnItem + items[i];
        }
        return returnItem;
    }


    /**
     * Stores the chosen index in the shared settings, so onPause writes it and onCreate restores
     * it, then applies it to the views.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        if (parent == spinnerDecode) {
            FileHandler.meteoFlag[0] = pos;
        }
        setVisibility();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Index 0 shows only raw data, 1 only decoded data, and 2 or more shows both.
     */
    private void setVisibility() {
        // 0 or both
        int rVisibility = (FileHandler.meteoFlag[0] == 1) ? View.GONE : View.VISIBLE;
        // 1 or both
        int dVisibility = (FileHandler.meteoFlag[0] < 1) ? View.GONE :  View.VISIBLE;
        metarRawData.setVisibility(rVisibility);
        tafRawData.setVisibility(rVisibility);
        metarDecData.setVisibility(dVisibility);
        tafDecData.setVisibility(dVisibility);
    }
    
    
    /**
     * Leaving the foreground clears the consumer id and writes the settings, including the spinner
     * index and manual ICAO code, without a success message.
     */
    @Override
    protected void onPause() {
        super.onPause();
        FileHandler.consumerId = 0;
        doWriteSettings(false);
    }

    /**
     * Marks this activity as the current consumer while it is in the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();
        FileHandler.consumerId = FileHandler.Act14_Consumer;
    }


    /**
     * Write errors are caught, so pausing never fails; the user sees a failure message and the
     * stack trace goes to the log.
     */
    private void doWriteSettings(boolean showSuccess) {
        try {
            beforeWrite();
            fhand.writeSettings(this);                // note: write also spinner index (app act = 14)
            if (showSuccess) {
                myMessage.showMessage(getString(R.string.writeFlags), -1);
            }
        } catch (Exception ex) {
            // Shown with duration 0, while success messages use -1.
            myMessage.showMessage(getString(R.string.writeFailed), 0);
            ex.printStackTrace();
        }
    }

    private void beforeWrite() {
    }
    
    /**
     * Key presses go to the framework first and then to the volume control. The event counts as
     * handled if either one took it.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean superHandled = super.onKeyDown(keyCode, event);
        boolean handled = volumeControl.handleKeyCode(this, myMessage, keyCode);
        replaySpeedChanged |= handled;
        return handled || superHandled;
    }


    /**
     * Runs when the user finishes typing in the ICAO field. The input is upper-cased, trimmed and
     * looked up, and then the reader is restarted with the result.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (v == manualICAO) {
            // process the input within EditText upon action is done
            String input = manualICAO.getText().toString().toUpperCase().trim();
            // An empty result means no airport was found for the input.
            String output = AirportData.searchICAOcode(input);
            FileHandler.logEntry(4, TAG + "onEditorAction;actionId;" + actionId
                    + ";event;" + event
                    + ";input;" + input
                    + ";output;" + output
            );
            // The found airport code is stored if there is one; otherwise the typed text is kept
            // as it stands. Empty input stores an empty string without a message.
            FileHandler.meteoText[0] = (output.length() > 0) ? output : input;
            if ((output.length() == 0) && (input.length() > 0)) {
                FileHandler.logEntry(TAG + "onEditorAction;no airport data found");
                myMessage.showMessage("no airport data found", 0);
            }
            manualICAO.setText(FileHandler.meteoText[0]);
            manualICAO.setCursorVisible(false);
            resetFlags();
            restartPeriodicMeteo("onEditorAction", true, true);
        }
        return false;   // false allows other handlers to process the event
    }


    /**
     * Applied at the end of onCreate, so the keyboard is hidden when the screen opens even though
     * the ICAO field exists.
     */
    private void hideKeyboard() {
        // always close the keyboard
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }
}
