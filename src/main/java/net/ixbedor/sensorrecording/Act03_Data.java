/*
 * Shows the latest values of every entry in Act01_Sensors.seStack, plus position, clock and
 * battery state, in a table that is built once from the stack and then updated cell by cell.
 * onCreate binds the fixed views and appends one generated row per stack entry of non-zero type.
 * onResume paints all current data at once, then installs eventHandler0 as the handler of both
 * SensorService and FileHandler, so later messages carrying a sensor type in arg1 are routed to
 * the battery, location or sensor update method. onPause detaches that handler and writes the
 * settings. Message handling holds FileHandler.mutex1 while the update methods read static arrays
 * of Act01_Sensors and SensorService.
 */
package net.ixbedor.sensorrecording;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TableLayout;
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
import net.ixbedor.sensorrecording.stacks.SensorStack;
import net.ixbedor.sensorrecording.views.MyMessage;

public class Act03_Data extends Activity
        implements View.OnClickListener {

    /**
     * liest und zeigt die Daten, die mit dem Action Loop
     * gesammelt wurden
     */

    static final String TAG = "A03;";
    private MyMessage myMessage;
    private View myView;
    private static final boolean withAdditionalColumns = true;

    /**
     * Wall-clock milliseconds at the end of the latest handled message; it is only raised through
     * Math.max, so it never moves back, even if the clock does.
     */
    private static long timeOnDrawFinish;
    /**
     * Raised at the start of each handled message, before the mutex is taken, so while a message
     * waits or runs it is ahead of timeOnDrawFinish.
     */
    private static long timeInvalidate;

    /**
     * Static, so it covers every instance. Example: invalidate 1000 and finish 1003 gives true,
     * while a message starting at 1005 makes it false until its finally block stores a later
     * finish time. Both fields start at 0, so it is true before any message.
     */
    public static boolean isGraphicComplete() {
        return (timeOnDrawFinish >= timeInvalidate);
    }

    private FileHandler fhand;


    private TextView ahlhms;

    private TextView aglx;
    private TextView agly;
    private TextView aglz;
    private TextView aglprov;
    private TextView aglacc;
    private TextView aglcog;
    private TextView aglsog;

    private TextView abllevel;
    private TextView ablvolt;
    private TextView abltemp;
    private TextView ablunit3;
    private TextView ablhealth;
    private TextView ablchgLOW;
    private TextView ablcharge;
    private TextView ablplug;
    private TextView abltechno;

    private static TimeFunctions tf = new TimeFunctions();
    /**
     * Newest measurement time shown in ahlhms; location and sensor updates only move it forward,
     * so an older reading arriving later does not roll the clock back.
     */
    private long lastTimeStamp;
    private int lastOffsetUTC;

    /**
     * Labels indexed by a sensor accuracy value from 0 to 3; generateTable replaces the English
     * defaults with localized strings.
     */
    private final String[] accText = {"unreliable", "low", "medium", "high"};

    // Received Intents will be handled by this function
    private final BroadcastReceiver snackbarReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String staticText = intent.getStringExtra("text1");
            String dynamicText1 = intent.getStringExtra("text2");
            // A broadcast without a duration extra is passed on with -1.
            int duration = intent.getIntExtra("duration", -1);
            myMessage.showMessage(staticText, dynamicText1, duration);
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        // Registered in onStart and removed in onStop, so snackbar broadcasts are shown only
        // between those two calls.
        LocalBroadcastManager.getInstance(this).registerReceiver(
                snackbarReceiver, new IntentFilter("net.ixbedor.sensorrecording.ACTION_SNACKBAR"));
    }

    @Override
    protected void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(snackbarReceiver);
    }

    private String getVersionName() {
        String versionName = "";
        try {
            // If the lookup fails, the stack trace is printed and the initial empty string is
            // returned, so the headline ends without a version.
            versionName = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * Appends one nine-cell row per stack entry of non-zero type, in stack order, after the rows
     * defined in the layout. Cells are type, description, three value cells, unit, number of
     * values, counter and accuracy; msgSensorChanged and msgLocationChanged later address them by
     * these column indices.
     */
    private void generateTable(SensorStack stack) {
        int i, j, size;
        // Description, unit and accuracy are left-aligned; the numeric columns are right-aligned.
        final boolean[] leftAlign = {false, true, false, false, false,true,
                false, false, true};
        // Reused for every row; all nine cells are reset on each pass, so no text carries over
        // from the previous sensor.
        final String[] s = new String[9];
        TableLayout tl_main = (TableLayout) findViewById(R.id.Table_03_Data);

        size = stack.getSize();
        for (i = 0; i < size; i++) {
            // Loop ueber alle Zeilen (Sensoren)
            if (stack.getType(i) != 0) {
                // fuer GPS-Koord. (Typ 0) ist eine Zeile selbst erzeugt worden
                TableRow tr = new TableRow(this);
                s[0] = "" + stack.getEntry(i).type;
                s[1] = "" + stack.getEntry(i).description;
                s[2] = "";
                s[3] = "";
                s[4] = "";
                s[5] = "" + stack.getEntry(i).unit;
                s[6] = "";
                s[7] = "";
                s[8] = "";
                // Temperature sensors show the user's chosen temperature unit instead of the unit
                // stored in the entry.
                if (stack.getEntry(i).isTemperature) {
                    s[5] = FileHandler.getTempUnit();
                }
                // Negative types get a localized label instead of the number; for -2 the unit cell
                // lists the units of its three values.
                if (stack.getEntry(i).type == -1) {
                    s[0] = getString(R.string.na14type);
                }
                if (stack.getEntry(i).type == -2) {
                    s[0] = getString(R.string.battType);
                    s[5] = "%,V," + FileHandler.getTempUnit();
                }
                for (j = 0; j < 9; j++) {
                    TextView tv;
                    if (leftAlign[j]) {
                        tv = new TextView(this, null, 0, R.style.TableEntry_Left);
                    } else {
                        tv = new TextView(this, null, 0, R.style.TableEntry_Right);
                    }
                    tv.setText(" " + s[j]);
                    // Every new cell starts in the valid color; the update methods recolor the
                    // value cells later.
                    tv.setTextColor(Act01_Sensors.colorValid);
                    tr.addView(tv);
                }
                tl_main.addView(tr);
            }
        } // end for

        TextView tv;
        TableRow tr;

        // Child indices 3 and 6 are rows from the layout, not generated rows, so they must have at
        // least eight and nine cells for these captions to be set.
        tr = (TableRow) tl_main.getChildAt(3);
        tv = (TextView) tr.getChildAt(6);
        tv.setText(getString(R.string.nnumvalues));
        tv = (TextView) tr.getChildAt(7);
        tv.setText(getString(R.string.ncounter));

        tr = (TableRow) tl_main.getChildAt(6);
        tv = (TextView) tr.getChildAt(6);
        tv.setText(getString(R.string.nnumvalues));
        tv = (TextView) tr.getChildAt(7);
        tv.setText(getString(R.string.ncounter));
        tv = (TextView) tr.getChildAt(8);
        tv.setText(getString(R.string.naccuracy));
        // Runs on every table rebuild, so the labels are simply reloaded each time.
        accText[0] = getString(R.string.nacc_0);
        accText[1] = getString(R.string.nacc_1);
        accText[2] = getString(R.string.nacc_2);
        accText[3] = getString(R.string.nacc_3);
    } // end generateTable()

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content view is set first, because every findViewById below depends on it.
        setContentView(R.layout.act03_data);
        myView = findViewById(android.R.id.content);
        final Resources res = getResources();
        myMessage = new MyMessage(this, myView);

        Headline h = new Headline(this);
        // Headline text is the app name, the flavor label indexed by getAppFlavor, and the version
        // name.
        h.waitForHeadline((TextView) findViewById(R.id.headline),
                getString(R.string.app_name) + " " +
                        MySharedPreferences.flavorHeadline[
                                MySharedPreferences.getAppFlavor()] + " " +
                        getVersionName(),
                res);

        MenuLine menu = new MenuLine(this);
        CustomHorizontalScrollView hsv = findViewById(R.id.hsv);
        menu.setMenuLine(this, getLayoutInflater(), hsv, R.id.button03);

        // Created after myView is known, since FileHandler receives it.
        fhand = new FileHandler(this, myView);

        ahlhms = findViewById(R.id.ahlhms);

        aglx = findViewById(R.id.aglx);
        agly = findViewById(R.id.agly);
        aglz = findViewById(R.id.aglz);
        aglprov = findViewById(R.id.aglprov);
        aglacc = findViewById(R.id.aglacc);
        aglcog = findViewById(R.id.aglcog);
        aglsog = findViewById(R.id.aglsog);

        abllevel = findViewById(R.id.abllevel);
        ablvolt = findViewById(R.id.ablvolt);
        abltemp = findViewById(R.id.abltemp);
        ablunit3 = findViewById(R.id.ablunit3);
        ablhealth = findViewById(R.id.ablhealth);
        ablchgLOW = findViewById(R.id.ablchgLOW);
        ablcharge = findViewById(R.id.ablcharge);
        ablplug = findViewById(R.id.ablplug);
        abltechno = findViewById(R.id.abltechno);
        // Matches the unit text generateTable writes for the -2 row.
        ablunit3.setText("%,V," + FileHandler.getTempUnit());

        // Needs the views above to exist, because it also writes captions into layout rows 3 and
        // 6.
        generateTable(Act01_Sensors.seStack);

        // A new Act01_Sensors instance is used only to call keepScreenOn on this activity's
        // window, depending on whether the service runs at creation time.
        Act01_Sensors act01 = new Act01_Sensors();
        act01.keepScreenOn(this.getWindow(), SensorService.serviceIsRunning);
    } // end onCreate()

    /**
     * zeigt die aktuelle Position und die Zaehler der Positionsanbieter an
     *
     * @param sensor der Sensortyp der Position
     * @param cols   Anzahl der Messwerte (hier nicht ausgewertet)
     */
    private void msgLocationChanged(int sensor, int cols) {
        // Reads every field from Act01_Sensors.globalLoc; sensor selects the stack entry whose row
        // and counters are updated, and cols is not read.
        int index, color;
        double lon = Act01_Sensors.globalLoc.getLongitude();
        double lat = Act01_Sensors.globalLoc.getLatitude();
        double alt = Act01_Sensors.globalLoc.getAltitude();
        float acc = Act01_Sensors.globalLoc.getAccuracy();
        float brg = Act01_Sensors.globalLoc.getBearing();
        // Geschwindigkeit in km/h, auf eine Nachkommastelle gerundet
        float spd = (int) (Act01_Sensors.globalLoc.getSpeed() * 3.6f * 10.0f + 0.5) / 10.0f;
        // Cut to at most three characters, so the comparison with "gps" below works on the
        // shortened text.
        String prov = tf.limitString(Act01_Sensors.globalLoc.getProvider(), 3); // text zu gps oder net abkuerzen

        if (Act01_Sensors.globalLocValid) {
            // Longitude goes to agly and latitude to aglx, with five decimals and Locale.US so the
            // decimal point is a dot.
            agly.setText(String.format(Locale.US, "%1.5f", lon));
            aglx.setText(String.format(Locale.US, "%1.5f", lat));
        } else {
            agly.setText("??");
            aglx.setText("??");
        }

        index = Act01_Sensors.seStack.getIndex(sensor);
        if (index != SensorStack.invalidType) {
            color = Act01_Sensors.colorInvalid;
            // Values are colored valid only when all five conditions hold: valid location,
            // provider "gps", no GPS timeout, a non-zero modus and a running service.
            if (Act01_Sensors.globalLocValid && prov.equals("gps")
                    && !SensorService.gpsTimeout
                    && Act01_Sensors.seStack.getEntry(index).modus != 0
                    && SensorService.serviceIsRunning) {
                color = Act01_Sensors.colorValid;
            }
            aglx.setTextColor(color);
            agly.setTextColor(color);
            aglz.setTextColor(color);
            aglacc.setTextColor(color);
            aglcog.setTextColor(color);
            aglsog.setTextColor(color);
        }
        // Provider counters come from SensorService and are shown whether or not the location is
        // valid.
        String mesg = "gps(" + SensorService.gpsData.getTotalCount()
                + "),net(" + SensorService.netData.getTotalCount() + ")";
        aglprov.setText(mesg);

        if (Act01_Sensors.globalLoc.hasAltitude()) {
            aglz.setText(String.format(Locale.US, "%1.1f", alt));
        } else {
            aglz.setText("??");
        }
        if (Act01_Sensors.globalLoc.hasAccuracy()) {
            // Capped at 9999 m, so a huge accuracy radius still fits the cell.
            aglacc.setText(String.format(Locale.US, "%1.1f", Math.min(acc, 9999.0f)));
        } else {
            aglacc.setText("??");
        }
        if (Act01_Sensors.globalLoc.hasBearing()) {
            aglcog.setText(String.format(Locale.US, "%1.1f", brg));
        } else {
            aglcog.setText("??");
        }
        if (Act01_Sensors.globalLoc.hasSpeed()) {
            aglsog.setText(String.format(Locale.US, "%1.1f", spd));
        } else {
            aglsog.setText("??");
        }

        long timeStamp = Act01_Sensors.globalLoc.getTime();
        int offsetUTC = Act01_Sensors.globalOffsetUTC;
        // Only a strictly newer time replaces the clock text.
        if (timeStamp > lastTimeStamp) {
            lastTimeStamp = timeStamp;
            lastOffsetUTC = offsetUTC;
            // The formatted time is cut to its first 8 characters.
            ahlhms.setText(tf.limitString(
                    tf.timeToString(timeStamp, offsetUTC), 8));
        }

        final TableLayout tl_main = findViewById(R.id.Table_03_Data);
        // The position entry's row is found at index + 5, while generated sensor rows sit at index
        // + 6; with the position entry at stack index 0 this is layout row 5.
        TableRow tr = (TableRow) tl_main.getChildAt(index + 5);
        int numValues = Act01_Sensors.seStack.getEntry(index).numValues;
        TextView tv = (TextView) tr.getChildAt(6);
        // Counts are written only when positive, so a zero leaves the cell's earlier text in
        // place.
        if (numValues > 0) {
            tv.setText(" " + numValues);
        }
        int counter = Act01_Sensors.seStack.getEntry(index).counter;
        tv = (TextView) tr.getChildAt(7);
        if (counter > 0) {
            tv.setText(" " + counter);
        }
    } // end msgLocationChanged()

    /**
     * zeichnet/aktualisiert alle Werte in dieser Activity
     *
     * @param sensor der zu verarbeitende Sensor
     * @param cols   Anzahl der anzuzeigenden Messwerte (hoechstens 3)
     */
    private void msgSensorChanged(int sensor, int cols) {
        String row2table;
        int index, color, j;
        String format, sign1, sign2;
        int cols2use;

        // Writes up to three current values of one sensor into its row, then its counts and
        // accuracy, and finally advances the clock.
        index = Act01_Sensors.seStack.getIndex(sensor);
        if (index != SensorStack.invalidType) {
            final TableLayout tl_main = findViewById(R.id.Table_03_Data);
            // A replay may have added a sensor to seStack: the generated rows (behind the seven
            // rows of the layout) are built anew for it.
            if (tl_main.getChildCount() != Act01_Sensors.seStack.getSize() + 6) {
                // Removing from child 7 keeps the seven layout rows. The expected count, size + 6,
                // is seven layout rows plus size − 1 generated rows, since generateTable skips the
                // type 0 entry.
                tl_main.removeViews(7, tl_main.getChildCount() - 7);
                generateTable(Act01_Sensors.seStack);
            }
            // With the type 0 entry at stack index 0, stack index 1 maps to row 7, the first
            // generated row.
            TableRow tr = (TableRow) tl_main.getChildAt(index + 6);
            color = Act01_Sensors.colorInvalid;
            if (Act01_Sensors.seStack.getEntry(index).modus != 0 &&
                    Act01_Sensors.seStack.getEntry(index).exists &&
                    SensorService.serviceIsRunning) {
                color = Act01_Sensors.colorValid;
            }
            // At most the three value cells exist; for example cols 6 is cut to 3, filling cells 2
            // to 4.
            cols2use = Math.min(cols, 3);
            format = Act01_Sensors.seStack.getEntry(index).format;
            sign1 = "";
            sign2 = "";
            // One-shot sensors (reportingMode 2) have their formatted value wrapped in
            // parentheses.
            if (Act01_Sensors.seStack.getEntry(index).reportingMode == 2) {
                // bei einem one shot trigger
                sign1 = "(";
                sign2 = ")";
            }
            for (j = 0; j < cols2use; j++) {
                // ueber alle Messwerte, die beruecksichtigt werden sollen
                TextView tv = (TextView) tr.getChildAt(j + 2);
                // An invalid value blanks its cell instead of leaving the old number.
                if (Act01_Sensors.sensorValid[index][j]) {
                    float x = Act01_Sensors.sensorValue[index][j];
                    if (Act01_Sensors.seStack.getEntry(index).isTemperature
                            && j == 0) {
                        // nur einer der drei moeglichen Sensorwerte
                        // ist eine Temperatur, und zwar der Erste...
                        x = FileHandler.temp_converted(x);
                    }
                    // The battery row holds level, voltage and temperature, so only its third
                    // value is converted, matching its unit caption.
                    if (Act01_Sensors.seStack.getEntry(index).type == -2
                        && j == 2) {
                          // Temperatur ist hier (Battery temp) als 3. Wert
                        x = FileHandler.temp_converted(x);
                    }

                    // The format string comes from the stack entry; Locale.US keeps a dot as
                    // decimal separator.
                    tv.setText(" " + sign1 + String.format(Locale.US,
                            format, x) + sign2);
                } else {
                    tv.setText(" ");
                }
                tv.setTextColor(color);
            }

            int numValues = Act01_Sensors.seStack.getEntry(index).numValues;
            TextView tv = (TextView) tr.getChildAt(6);
            if (numValues > 0) {
                tv.setText(" " + numValues);
            }
            int counter = Act01_Sensors.seStack.getEntry(index).counter;
            tv = (TextView) tr.getChildAt(7);
            if (counter > 0) {
                tv.setText(" " + counter);
            }

            int accuracy = Act01_Sensors.seStack.getEntry(index).accuracy;
            tv = (TextView) tr.getChildAt(8);
            // Example: accuracy 3 shows "   3" plus the label accText[3] in parentheses; accuracy
            // 5 shows only "   5"; a negative accuracy leaves the cell unchanged.
            if (accuracy >= 0) {
                row2table = "   " + accuracy;
                if (accuracy < accText.length) {
                    row2table = row2table + " (" + accText[accuracy] + ")";
                }
                tv.setText(row2table);
            }
        } // end if (index)

        // Uhrzeit der neuesten Messung anzeigen
        if (Act01_Sensors.sensorValid[index][0]) {
            // Only the first value's validity decides whether this sensor's time stamp may advance
            // the clock.
            long timeStamp = Act01_Sensors.sensorTimeStamp[index];
            int offsetUTC = Act01_Sensors.sensorOffsetUTC[index];
            if (timeStamp > lastTimeStamp) {
                lastTimeStamp = timeStamp;
                lastOffsetUTC = offsetUTC;
                ahlhms.setText(tf.limitString(
                        tf.timeToString(lastTimeStamp, offsetUTC), 8));
            }
        }
        } // end msgSensorChanged()

    // aktualisiert die Batterieanzeige; bei -5 nur den Ladezustand
    public void msgBatteryChanged(int sensor, int x) {
        float bl, bv, bt;
        String ss;

        // Any other sensor value, such as -4 from onResume or the handler, rewrites every battery
        // field.
        if (sensor == -5) {
            ss = SensorService.batteryText[1];
            ablchgLOW.setText(ss);
        } else {
            // batteryValue holds level, voltage and temperature in that order; only the
            // temperature is converted to the display unit.
            bl = SensorService.batteryValue[0];
            bv = SensorService.batteryValue[1];
            bt = SensorService.batteryValue[2];
            bt = FileHandler.temp_converted(bt);

            // Text slots map as 0 technology, 1 charge-low state, 2 charge state, 3 plug, 4
            // health.
            String s0 = SensorService.batteryText[0];
            ss = SensorService.batteryText[1];
            String s2 = SensorService.batteryText[2];
            String s3 = SensorService.batteryText[3];
            String s4 = SensorService.batteryText[4];

            // Level and temperature use one decimal, voltage three.
            abllevel.setText
                    (String.format(Locale.US, "%3.1f",
                            bl));
            ablvolt.setText
                    (String.format(Locale.US, "%1.3f",
                            bv));
            abltemp.setText
                    (String.format(Locale.US, "%3.1f",
                            bt));
            ablhealth.setText(s4);
            ablchgLOW.setText(ss);
            ablcharge.setText(s2);
            ablplug.setText(s3);
            abltechno.setText(s0);
        }

        int color = Act01_Sensors.colorInvalid;
        if (SensorService.serviceIsRunning) {
            color = Act01_Sensors.colorValid;
        }
        abllevel.setTextColor(color);
        ablvolt.setTextColor(color);
        abltemp.setTextColor(color);
        ablhealth.setTextColor(color);
        ablchgLOW.setTextColor(color);
        ablcharge.setTextColor(color);
        ablplug.setTextColor(color);
        abltechno.setTextColor(color);
        // The charge-low cell is drawn in the invalid color whenever its text is not exactly "OK",
        // even while the service runs.
        if (!ss.equals("OK")) {
            color = Act01_Sensors.colorInvalid;
            ablchgLOW.setTextColor(color);
        }
    } // msgBatteryChanged()

    public void onProviderDisabled(String provider) {
    }

    public void onProviderEnabled(String provider) {
    }

    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Pending messages are removed before the references are cleared, so queued updates are
        // not delivered after pausing; this relies on onResume having set both handlers.
        SensorService.eventHandler.removeCallbacksAndMessages(null);
        FileHandler.eventHandler3.removeCallbacksAndMessages(null);
        SensorService.eventHandler = null;
        FileHandler.eventHandler3 = null;
        // Undoes the consumer id that onResume set.
        FileHandler.consumerId = 0;
        doWriteSettings();
    } // end onPause()

    /**
     * A failed write only shows a message and prints the trace; onPause still completes.
     */
    private void doWriteSettings() {
        // Fehler beim Schreiben der Einstellungen nur melden
        try {
            fhand.writeSettings(this);
        } catch (Exception e) {
            myMessage.showMessage(
                    getString(R.string.writeFailed), 0);
            e.printStackTrace();
        }
    } // doWriteSettings()

    @Override
    protected void onResume() {
        super.onResume();

        // -4 selects the full battery update in msgBatteryChanged.
        if (SensorService.batteryDataValid) {
            // force display of headline mit aktuellen Daten
            msgBatteryChanged(-4, 0);
        }

        // alle vorhandenen Positions- und Sensordaten sofort anzeigen
        for (int i = 0; i < Act01_Sensors.seStack.getSize(); i++) {
            int sensor = Act01_Sensors.seStack.getType(i);
            if (sensor == 0) {
                msgLocationChanged(sensor, 6);
            } else {
                msgSensorChanged(sensor, Act01_Sensors.seStack.getEntry(i).numValues);
            }
        }

        // Installed last, so live messages arrive only after the initial painting; the same
        // handler serves both SensorService and FileHandler.
        SensorService.eventHandler = eventHandler0;
        FileHandler.eventHandler3 = eventHandler0;
        FileHandler.consumerId = FileHandler.Act03_Consumer;
    } // end onResume()

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    /**
     * Latches to true once VolumeControl handles any key, since it is only ever combined with |=.
     */
    private boolean replaySpeedChanged = false;
    private final VolumeControl volumeControl = new VolumeControl();
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The key is also passed to the default handling; the result returned is whether
        // VolumeControl or the default handling used it.
        boolean superHandled = super.onKeyDown(keyCode, event);
        boolean handled =
                volumeControl.handleKeyCode(this, myMessage, keyCode);
        replaySpeedChanged |= handled;
        return handled || superHandled;
    }

    /**
     * arg1 carries the sensor type and arg2 is passed on as the method's second argument. -5 and
     * -4 go to the battery, 0 to the location, and other types only when their stack index lies
     * between 1 and size − 1.
     */
    private final Handler eventHandler0 = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg != null) {
                try {
                    // Marked before waiting for the mutex, so isGraphicComplete already returns
                    // false while this message waits.
                    timeInvalidate = Math.max(timeInvalidate,
                            System.currentTimeMillis());
                    FileHandler.mutex1.acquire();
                    int sensor = msg.arg1;
                    int phase = msg.arg2;
                    int i = Act01_Sensors.seStack.getIndex(sensor);
                    if (sensor == -5) {
                        msgBatteryChanged(sensor, phase);
                    } else if (sensor == -4) {
                        msgBatteryChanged(sensor, phase);
                    } else if (sensor == 0) {
                        msgLocationChanged(sensor, phase);
                    } else if (i > 0 && i < Act01_Sensors.seStack.getSize()) {
                        msgSensorChanged(sensor, phase);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } finally {
                    FileHandler.mutex1.release();
                    // In finally, so the finish time is recorded on every path through the
                    // handler.
                    timeOnDrawFinish = Math.max(timeOnDrawFinish,
                            System.currentTimeMillis());
                }
            }
            // Returning false lets the Handler's own handleMessage run too, which does nothing for
            // a plain Handler.
            return false;
        }
    });
    @Override
    public void onClick(View v) {
    }

} // end class
