/*
 * Tests of reading recordings back: each test writes files in the app's CSV or KML layout and a
 * settings file into app storage, starts the launcher, picks a spinner row and presses the read
 * button. It then waits until the read button is enabled again and checks the status text, the
 * broadcast end message and the static fix and sensor data. `snackbarTexts` is the shared state:
 * the receiver that `launch` registers fills it, `read` clears it and `endMessage` searches it.
 * Files and settings are written before `launch`, because the test at once expects the launcher to
 * show the stored filter.
 */
package net.ixbedor.sensorrecording;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import net.ixbedor.sensorrecording.functions.TimeFunctions;
import net.ixbedor.sensorrecording.handlers.FileHandler;
import net.ixbedor.sensorrecording.views.ExtendedLocation;
import net.ixbedor.sensorrecording.views.GeoData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileWriter;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Replay of recorded files from the launcher (job 4), the replay speed keys (job 26) and the
 * parsing rules of the CSV and KML reader.
 */
@RunWith(RobolectricTestRunner.class)
public class ReplayTest extends AppTest {
    /**
     * Shared by the static builders, which format the start of each line and the start and stop
     * times with it.
     */
    private static final TimeFunctions tf = new TimeFunctions();
    // an hour ago, whole seconds: the recording's UTC offset is the one the app writes now
    private static final long T0 = (System.currentTimeMillis() / 1000 - 3600) * 1000;
    /**
     * Texts of the ACTION_SNACKBAR broadcasts received since the last call of read, in the order
     * they arrived.
     */
    private final List<String> snackbarTexts = new ArrayList<>();

    // ---------------------------------------------------------------- files in the app's format
    private void write(String name, String content) throws IOException {
        // Overwrites the file. Try-with-resources closes the writer, so all content is on disk
        // before the app lists or reads it.
        try (FileWriter w = new FileWriter(appFile(name))) {
            w.write(content);
        }
    }

    /** The settings the user keeps: the file filter (rx) and the replay pause index (x08). */
    private void settings(String filter, int pauseIndex) throws IOException {
        // Writes two key=value lines. For example settings("kml", 0) gives "rx00=kml\nx08=0\n".
        // The tests pair index 7 with 1000 ms per second and index 10 with 10000 ms per second.
        write(FileHandler.sensorsettfilename, "rx00=" + filter + "\nx08=" + pauseIndex + "\n");
    }

    /**
     * Puts the kind first, then the columns TimeFunctions.beginOfLine yields for t, then each
     * field after its own ';' separator, ending with a newline.
     */
    private static String line(String kind, long t, String... fields) {
        StringBuilder b = new StringBuilder(kind).append(tf.beginOfLine(t, ";"));
        for (String f : fields) b.append(';').append(f);
        return b.append('\n').toString();
    }

    /**
     * Locale.US keeps the decimal point whatever the default locale is. For example f("%1.3f",
     * 9.75) gives "9.750".
     */
    private static String f(String format, double v) {
        return String.format(Locale.US, format, v);
    }

    /** Header block of SensorService/FileHandler.createCsvFile and the start info line. */
    private static String csvHeader(long t) {
        // Starts with a line of one space. It is also used in the middle of a file, where it opens
        // a second recording that the reader counts as a new segment.
        return " \nheader;start\nheader;app name;SensorRecording\n"
                + "geo;time;excel time;lon;lat;alt;provider;accuracy;course;speed;distance;climb rate GPS\n"
                + "1=accelerometer;time;excel time;x;y;z;abs value;steps\n"
                + "header;end\n"
                + line("info", t, "Recording started", tf.timeToStringUTC(t));
    }

    private static String geo(long t, double lon, double lat, String provider, double speed) {
        // The columns are lon and lat with 8 decimals, then altitude 100, provider, accuracy 5,
        // course 90, the given speed, distance 0 and climb 0. Course 90 is the bearing the parsing
        // test expects.
        return line("geo", t, f("%1.8f", lon), f("%1.8f", lat), f("%1.3f", 100.0), provider,
                f("%1.3f", 5.0), f("%1.3f", 90.0), f("%1.3f", speed), f("%1.3f", 0.0), f("%1.3f", 0.0));
    }

    private static String accelerometer(long t, double x, double y, double z) {
        // The abs value is computed from x, y and z. For example (0.5, 0.25, 9.75) gives
        // sqrt(95.375), written as "9.766". Steps is always 0.
        return line("1", t, f("%1.3f", x), f("%1.3f", y), f("%1.3f", z),
                f("%1.3f", Math.sqrt(x * x + y * y + z * z)), f("%1.3f", 0.0));
    }

    /** A csv recording of n GPS fixes one second apart, at latitude lat + k/1000. */
    private static String csvTrack(int n, double lat) {
        StringBuilder b = new StringBuilder(csvHeader(T0));
        // Fix k lies at T0 + k s and lat + k/1000. For example csvTrack(30, 53.0) ends with 53.029
        // at T0 + 29000, and onTrack(lat) still holds for every fix.
        for (int k = 0; k < n; k++) b.append(geo(T0 + 1000L * k, 7.0, lat + k / 1000.0, "gps", 10.0));
        return b.toString();
    }

    /** A kml track as FileHandler.createKmlFile, writeKmlHeaderPart2 and writeKmlFooter write it. */
    private static String kmlPlacemark(long start, long stop, double[][] points) {
        // Start is written in UTC, Stop2 in UTC and Stop with the current UTC offset. The
        // coordinates block is framed by blank lines, as the reader must skip them.
        StringBuilder b = new StringBuilder("\n    <Placemark>\n")
                .append("      <Info>SensorRecording</Info>\n")
                .append("      <Info>Start at ").append(tf.timeToStringUTC(start)).append("</Info>\n")
                .append("      <Info>UpdateRate 1000 msec</Info>\n")
                .append("      <Style>\n      <LineStyle>\n        <color>0xffff7648</color>\n")
                .append("        <width>4</width>\n      </LineStyle>\n      </Style>\n")
                .append("      <LineString>\n        <extrude>0</extrude>\n        <tessellate>0</tessellate>\n")
                .append("        <altitudeMode>clampToGround</altitudeMode>\n        <coordinates>\n\n");
        // Each point is {lon, lat, alt}, written as lon,lat,alt with 8, 8 and 3 decimals.
        for (double[] p : points) {
            b.append(f("%1.8f", p[0])).append(',').append(f("%1.8f", p[1])).append(',')
                    .append(f("%1.3f", p[2])).append('\n');
        }
        return b.append("\n        </coordinates>\n      </LineString>\n")
                .append("      <Info>Stop2 at ").append(tf.timeToStringUTC(stop)).append("</Info>\n")
                .append("      <Info>Stop at ").append(tf.timeToString(stop, tf.getOffsetFromUTC())).append("</Info>\n")
                .append("      <Info>Comment: Recording stopped</Info>\n    </Placemark>\n\n").toString();
    }

    private static String kml(String... placemarks) {
        // Wraps the placemarks in the XML declaration, the kml root with its namespace and one
        // Document. Each placemark becomes a segment of the read.
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
                .append("<kml xmlns=\"http://www.opengis.net/kml/2.2\">\n  <Document>\n");
        for (String p : placemarks) b.append(p);
        return b.append("  </Document>\n</kml>\n").toString();
    }

    // ---------------------------------------------------------------- what the user sees
    private Act01_Sensors launch() {
        // The receiver is registered after the launcher has started. Every later ACTION_SNACKBAR
        // broadcast adds its "text1" extra to snackbarTexts, including a null one.
        Act01_Sensors act = startLauncher();
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                snackbarTexts.add(intent.getStringExtra("text1"));
            }
        }, new IntentFilter("net.ixbedor.sensorrecording.ACTION_SNACKBAR"));
        return act;
    }

    private void read(Act01_Sensors act, String fileRow) {
        // Clearing first makes endMessage see only the messages of this read.
        snackbarTexts.clear();
        Spinner spinner = act.findViewById(R.id.spinnerFiles);
        // Selects the row whose text equals fileRow; if several match, the last one wins. If none
        // matches, the assert below fails.
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).equals(fileRow)) spinner.setSelection(i);
        }
        assertEquals(fileRow, spinner.getSelectedItem());
        // The click starts the read. The tests then wait for the read button to be enabled again.
        act.findViewById(R.id.buttonRead).performClick();
    }

    /** Types the launcher's file filter and ends the input with the keyboard's Done action. */
    private static void typeFilter(Act01_Sensors act, String filter) {
        EditText field = act.findViewById(R.id.filterFiles);
        field.setText(filter);
        // Sends the Done action the keyboard would send, so the launcher applies the typed filter
        // to its file list.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    private void waitForEnd(Act01_Sensors act, long ms) {
        // The enabled read button is the end condition of every replay in these tests.
        waitFor(() -> act.findViewById(R.id.buttonRead).isEnabled(), ms);
    }

    /** The end message of the read, broadcast to the snackbar of the screen. */
    private String endMessage(String start) {
        // Returns the first text with the given prefix and skips nulls. If none matches, it fails
        // with all texts collected, so the actual messages show up in the failure.
        for (String text : snackbarTexts) if (text != null && text.startsWith(start)) return text;
        throw new AssertionError(snackbarTexts.toString());
    }

    private String status(Activity act) {
        return ((TextView) act.findViewById(R.id.readStatus)).getText().toString();
    }

    /** The last fix replayed lies on the track that starts at latitude lat. */
    private static boolean onTrack(double lat) {
        // Checks the range [lat, lat + 0.1). The track start latitudes used with it (53.0 and
        // 55.0) lie far apart, and a track adds at most 0.029.
        double last = Act01_Sensors.globalLoc.getLatitude();
        return last >= lat && last < lat + 0.1;
    }

    /**
     * The tolerance 1e-7 allows for the 8-decimal text form and its parse back to double. For
     * example 50.003 matches "50.00300000".
     */
    private static int countLatitude(GeoData data, double lat) {
        int n = 0;
        for (int i = 0; i < data.getCount(); i++) {
            if (Math.abs(data.getValues(i).loc.getLatitude() - lat) < 1e-7) n++;
        }
        return n;
    }

    /**
     * Returns the first fix with that latitude, so the latitudes within one test are kept
     * distinct.
     */
    private static ExtendedLocation findLatitude(GeoData data, double lat) {
        for (int i = 0; i < data.getCount(); i++) {
            if (Math.abs(data.getValues(i).loc.getLatitude() - lat) < 1e-7) return data.getValues(i);
        }
        throw new AssertionError("no fix at latitude " + lat);
    }

    /**
     * Reads what is really on screen: every view with the snackbar_text id in the window's view
     * tree, not the broadcasts.
     */
    private static List<String> snackbarOf(Activity act) {
        List<String> texts = new ArrayList<>();
        collect(act.getWindow().getDecorView(), texts);
        return texts;
    }

    /**
     * Walks the view tree depth first and adds each match in tree order.
     */
    private static void collect(View v, List<String> texts) {
        if (v.getId() == R.id.snackbar_text) texts.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), texts);
        }
    }

    // ---------------------------------------------------------------- job 4
    @Test
    public void csvRecordingIsReadBackAndShownOnTheDataScreen() throws Exception {
        // The stored filter "kml" lists no CSV file. The test changes the filter itself before
        // picking the file.
        settings("kml", 0);
        String name = "2024-05-01_SensorData.csv";
        // Three fixes (two gps, one net) and two accelerometer lines. The counts "1 / 3 / 2" agree
        // with one header block, three geo lines and two sensor lines.
        write(name, csvHeader(T0)
                + geo(T0, 7.0, 50.001, "gps", 10.0)
                + accelerometer(T0 + 100, 0.5, 0.25, 9.75)
                + geo(T0 + 1000, 7.1, 50.002, "net", 0.0)
                + accelerometer(T0 + 1100, 0.75, 0.5, 9.5)
                + geo(T0 + 2000, 7.2, 50.003, "gps", 12.0)
                + line("info", T0 + 3000, "Recording stopped", "Stop"));
        Act01_Sensors act = launch();
        // the filter of the settings lists no CSV file: the user types one that does
        assertEquals("kml", ((EditText) act.findViewById(R.id.filterFiles)).getText().toString());
        typeFilter(act, "SensorData");
        read(act, name);
        waitForEnd(act, 10000);

        assertEquals(act.getString(R.string.readComplete), status(act));
        assertEquals(act.getString(R.string.readComplete) + "\n" + act.getString(R.string.readBackData)
                + "\n1 / 3 / 2", endMessage(act.getString(R.string.readComplete)));
        // Fixes are split by provider: the gps fix lands in gpsData and the net fix in netData.
        assertEquals(1, countLatitude(SensorService.gpsData, 50.003));
        assertEquals(1, countLatitude(SensorService.netData, 50.002));
        // the device has no accelerometer: the replay adds it and its values reach the screens
        int index = Act01_Sensors.seStack.getIndex(1);
        // 0.75 is the x value of the last accelerometer line, so later lines overwrite earlier
        // ones.
        assertEquals(0.75F, Act01_Sensors.sensorValue[index][0], 1e-6);

        Act03_Data data = openMenu(act, R.id.button03);
        // The data screen shows the last fix (50.003, 7.2) with five decimals.
        assertEquals("50.00300", ((TextView) data.findViewById(R.id.aglx)).getText().toString());
        assertEquals("7.20000", ((TextView) data.findViewById(R.id.agly)).getText().toString());
    }

    private static String cell(Act03_Data data, int type, int column) {
        TableLayout rows = data.findViewById(R.id.Table_03_Data);
        // The sensor rows come after six rows, so the sensor's seStack index plus 6 gives its
        // table row.
        TableRow row = (TableRow) rows.getChildAt(Act01_Sensors.seStack.getIndex(type) + 6);
        return ((TextView) row.getChildAt(column)).getText().toString();
    }

    @Test
    public void aSensorThatTheDeviceLacksGetsItsOwnRowOnTheOpenDataScreen() throws Exception {
        settings("SensorData", 7);   // real time: the screen handles each line before the next
        write("2024-05-01_SensorData.csv", csvHeader(T0)
                + line("6", T0 + 1000, "1005.000", "1013.250", "0.000", "0.000")
                + line("micro", T0 + 2000, "-20.500", "-30.000", "-25.000")
                + line("info", T0 + 3000, "Recording stopped", "Stop"));
        Act01_Sensors act = launch();
        // The data screen is opened before the read, so rows for sensor types first seen in the
        // file have to be added to a screen that is already shown.
        Act03_Data data = openMenu(act, R.id.button03);
        read(act, "2024-05-01_SensorData.csv");
        waitForEnd(act, 10000);

        assertEquals(act.getString(R.string.readComplete), status(act));
        assertTrue(cell(data, 6, 1), cell(data, 6, 1).contains("Pressure"));
        assertEquals(" 1005.000", cell(data, 6, 2));
        // Type -1 (the micro line) gets a row named by na14type, with a leading space like the
        // values.
        assertEquals(" " + data.getString(R.string.na14type), cell(data, -1, 0));
        assertEquals(" -20.500", cell(data, -1, 2));
    }

    @Test
    public void abortEndsTheReplayWithTheAbortedResult() throws Exception {
        settings("SensorData", 7);   // 1000 ms per s: real time, 30 s for this track
        write("2024-05-01_SensorData.csv", csvTrack(30, 53.0));
        Act01_Sensors act = launch();
        read(act, "2024-05-01_SensorData.csv");
        ProgressBar progress = act.findViewById(R.id.progressBar);
        // Waits until the replay has moved the progress bar and replayed a fix of this track, so
        // the abort comes in the middle of the replay.
        waitFor(() -> progress.getProgress() > 0 && onTrack(53.0), 5000);
        assertEquals(View.VISIBLE, act.findViewById(R.id.buttonAbort).getVisibility());

        act.findViewById(R.id.buttonAbort).performClick();
        waitForEnd(act, 3000);

        assertEquals(act.getString(R.string.readAborted), status(act));
        String end = endMessage(act.getString(R.string.readAborted));
        assertTrue(end, end.startsWith(act.getString(R.string.readAborted) + "\n"
                + act.getString(R.string.readBackData) + "\n1 / "));
        // At real time, the fix at 53.029 (29 s in) is never reached before the abort.
        assertEquals(0, countLatitude(SensorService.gpsData, 53.029));
    }

    @Test
    public void allFilesOfTheFilterAreReadInTurn() throws Exception {
        settings("2024-05", 7);      // real time: each file takes two seconds, as a user sees it
        write("2024-05-01_SensorData.csv", csvTrack(3, 54.0));
        write("2024-05-02_SensorPosGPS.kml", kml(kmlPlacemark(T0 + 3000, T0 + 5000,
                new double[][]{{8.0, 54.101, 50.0}, {8.1, 54.102, 60.0}, {8.2, 54.103, 70.0}})));
        Act01_Sensors act = launch();
        // The row text is filesAll followed by the filter in quotes, and it selects every file
        // that the filter lists.
        read(act, act.getString(R.string.filesAll) + " \"2024-05\"");

        // every message of the reader is handled on its own, so each text it shows is seen
        List<String> shown = new ArrayList<>();
        // Runs the main looper one task at a time, so each status set by the reader is recorded
        // before the next task replaces it. If the looper is idle, the read is still running on
        // another thread, so the loop sleeps and tries again until the 20 s timeout.
        long timeout = System.currentTimeMillis() + 20000;
        while (!act.findViewById(R.id.buttonRead).isEnabled()) {
            if (System.currentTimeMillis() > timeout) throw new AssertionError("timeout " + shown);
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(10);
                continue;
            }
            shadowOf(Looper.getMainLooper()).runOneTask();
            if (!shown.contains(status(act))) shown.add(status(act));
        }

        assertTrue(shown.toString(), shown.contains("File 1 of 2: 2024-05-01_SensorData.csv"));
        assertTrue(shown.toString(), shown.contains("File 2 of 2: 2024-05-02_SensorPosGPS.kml"));
        assertEquals(act.getString(R.string.readComplete), status(act));
        // Runs the tasks still queued, so the end broadcast has reached snackbarTexts.
        shadowOf(Looper.getMainLooper()).idle();
        String end = endMessage(act.getString(R.string.readComplete));
        assertTrue(end, end.startsWith(act.getString(R.string.readComplete) + "\n"
                + act.getString(R.string.readMultiple) + "\n2 / "));
        // 54.002 is the last fix of the CSV and 54.103 the last KML point, so both files reached
        // gpsData.
        assertEquals(1, countLatitude(SensorService.gpsData, 54.002));
        assertEquals(1, countLatitude(SensorService.gpsData, 54.103));
    }

    // ---------------------------------------------------------------- job 26
    @Test
    public void volumeKeysDuringReplayChangeThePause() throws Exception {
        // Index 10 replays at 10 s per fix, so the replay is still running while the keys are
        // pressed.
        settings("SensorData", 10);  // 10000 ms per s: 10 s per fix
        write("2024-05-01_SensorData.csv", csvTrack(6, 55.0));
        Act01_Sensors act = launch();
        read(act, "2024-05-01_SensorData.csv");
        waitFor(() -> onTrack(55.0), 5000);

        Act03_Data data = openMenu(act, R.id.button03);
        assertTrue(data.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        // One press lowers the index from 10 to 9 and the pause from 10000 to 5000 ms.
        assertEquals(9, FileHandler.extraFlag[8]);
        assertEquals(5000, FileHandler.getPauseTime());
        // Advances the looper by 500 ms so the snackbar with the new pause is laid out and found
        // in the view tree.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(snackbarOf(data).toString(), snackbarOf(data).contains(data.getString(R.string.na35elem) + ": 5000"));

        // Nine more presses take the index from 9 down to 0.
        for (int i = 0; i < 9; i++) {
            assertTrue(data.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        }
        // at the fastest pause the key is not consumed
        assertFalse(data.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertEquals(0, FileHandler.getPauseTime());
        // With a pause of 0 the remaining fixes follow without waiting, so the replay ends within
        // 3 s.
        waitForEnd(act, 3000);

        assertEquals(act.getString(R.string.readComplete), status(act));
        // the last fixes came after the data screen opened: they reached it during the replay
        assertEquals("55.00500", ((TextView) data.findViewById(R.id.aglx)).getText().toString());
    }

    // ---------------------------------------------------------------- rules
    @Test
    public void csvLinesSegmentsAndSensorsAreParsed() throws Exception {
        settings("SensorData", 0);
        // Two gps fixes (speed 10 and speed 0), one net fix, a micro line, a pressure line with
        // QNH 1020, then a second header that opens a new recording at T0 + 60 s.
        write("2024-05-01_SensorData.csv", csvHeader(T0)
                + geo(T0, 7.0, 56.001, "gps", 10.0)
                + geo(T0 + 500, 7.0, 56.002, "net", 10.0)
                + geo(T0 + 1000, 7.0, 56.003, "gps", 0.0)
                + line("micro", T0 + 1100, "-20.500", "-30.000", "-25.000")
                + line("6", T0 + 1200, "1000.000", "1020.000", "0.000", "0.000")
                + csvHeader(T0 + 60000)
                + geo(T0 + 60000, 7.0, 56.004, "gps", 10.0));
        Act01_Sensors act = launch();
        read(act, "2024-05-01_SensorData.csv");
        waitForEnd(act, 10000);

        assertEquals(act.getString(R.string.readComplete) + "\n" + act.getString(R.string.readBackData)
                + "\n2 / 4 / 2", endMessage(act.getString(R.string.readComplete)));
        // The first fix of a recording has the start flag, its recorded time within 1 ms, and the
        // course column as its bearing.
        ExtendedLocation first = findLatitude(SensorService.gpsData, 56.001);
        assertTrue(first.start);
        assertEquals(T0, first.timeStamp, 1);
        assertEquals(90F, first.loc.getBearing(), 1e-3);
        // a network fix has no course and speed, a GPS fix at speed 0 no course
        ExtendedLocation net = findLatitude(SensorService.netData, 56.002);
        assertFalse(net.loc.hasSpeed() || net.loc.hasBearing());
        ExtendedLocation still = findLatitude(SensorService.gpsData, 56.003);
        assertFalse(still.start || still.loc.hasBearing());
        // the second recording in the file starts a new segment
        assertTrue(findLatitude(SensorService.gpsData, 56.004).start);
        // micro is type -1; the recorded QNH is taken over and the altitude computed from it
        assertEquals(-20.5F, Act01_Sensors.sensorValue[Act01_Sensors.seStack.getIndex(-1)][0], 1e-6);
        // The second value of the type 6 line becomes FileHandler.QNHvalue. Value [2] of type 6
        // holds the altitude computed from 1000 hPa against that QNH.
        assertEquals(1020.0, FileHandler.QNHvalue, 1e-6);
        assertEquals((float) SensorService.getAltitudeFromPressure(1000.0, 1020.0),
                Act01_Sensors.sensorValue[Act01_Sensors.seStack.getIndex(6)][2], 1e-3);
    }

    @Test
    public void kmlSegmentsCorruptFilesAndReadErrors() throws Exception {
        settings("SensorPos", 0);
        // The first segment has three points over 2 s and the second two points over 1 s, 60 s
        // later, giving the counts "2 / 5 / 0".
        write("2024-05-01_SensorPosGPS.kml", kml(
                kmlPlacemark(T0, T0 + 2000, new double[][]{{6.0, 57.001, 10.0}, {6.1, 57.002, 20.0}, {6.2, 57.003, 30.0}}),
                kmlPlacemark(T0 + 60000, T0 + 61000, new double[][]{{6.3, 57.004, 40.0}, {6.4, 57.005, 50.0}})));
        // coordinates without any placemark: times are made up, the file counts as corrupt
        write("2024-05-02_SensorPosGPS.kml", "6.0,57.101,10.0\n6.1,57.102,10.0\n6.2,57.103,10.0\nnot a coordinate\n");
        // a line of four numbers is no coordinate triple: line 22 of this file
        String broken = kml(kmlPlacemark(T0, T0 + 2000, new double[][]{{6.0, 57.201, 10.0}}))
                .replace("6.00000000,57.20100000,10.000\n", "6.00000000,57.20100000,10.000\n6.1,57.202,10.0,4.0\n");
        // The replace adds a line of four numbers right after the single point.
        write("2024-05-03_SensorPosGPS.kml", broken);
        Act01_Sensors act = launch();

        read(act, "2024-05-01_SensorPosGPS.kml");
        waitForEnd(act, 10000);
        assertEquals(act.getString(R.string.readComplete) + "\n" + act.getString(R.string.readBackData) + "\n2 / 5 / 0",
                endMessage(act.getString(R.string.readComplete)));
        // points are spread over the recorded start and stop times of their segment
        assertEquals(T0, findLatitude(SensorService.gpsData, 57.001).timeStamp);
        // The first point takes the recorded start time and the last point the recorded stop time
        // of its placemark.
        assertEquals(T0 + 2000, findLatitude(SensorService.gpsData, 57.003).timeStamp);
        // The second placemark begins a new segment.
        assertTrue(findLatitude(SensorService.gpsData, 57.004).start);
        assertEquals(T0 + 61000, findLatitude(SensorService.gpsData, 57.005).timeStamp);

        read(act, "2024-05-02_SensorPosGPS.kml");
        waitForEnd(act, 10000);
        String corrupt = endMessage(act.getString(R.string.readComplete));
        assertTrue(corrupt, corrupt.startsWith(act.getString(R.string.readComplete) + "\n"));
        // A file of bare coordinates still ends complete, and its end message has the corrupt
        // notice as its last line.
        assertTrue(corrupt, corrupt.endsWith("\n" + act.getString(R.string.readBackCorrupt)));

        read(act, "2024-05-03_SensorPosGPS.kml");
        waitForEnd(act, 10000);
        // The error text names the line number and the file, and is both broadcast and shown as
        // status.
        String error = act.getString(R.string.readError) + " 22 (2024-05-03_SensorPosGPS.kml)";
        assertEquals(error, endMessage(act.getString(R.string.readError)));
        assertEquals(error, status(act));
    }

    @Test
    public void aSpaceSeparatedCsvReadAfterATimelessKmlIsReadWhole() throws Exception {
        settings("2024-06", 0);
        // The same timeless and corrupt layout as above. The read is chained with the next one, so
        // any state it leaves behind meets the CSV file.
        write("2024-06-01_SensorPosGPS.kml", "6.0,58.101,10.0\n6.1,58.102,10.0\n6.2,58.103,10.0\nnot a coordinate\n");
        // recorded with the space as the value separator (Config's CSV separator setting)
        write("2024-06-02_SensorData.csv", csvTrack(3, 58.2).replace(';', ' '));
        Act01_Sensors act = launch();
        read(act, "2024-06-01_SensorPosGPS.kml");
        waitForEnd(act, 10000);

        // The message must be exactly the counts with no corrupt line, so nothing from the corrupt
        // KML carries over to this read.
        read(act, "2024-06-02_SensorData.csv");
        waitForEnd(act, 10000);
        // its fixes are read, and the csv file is not called a corrupt kml file
        assertEquals(act.getString(R.string.readComplete) + "\n" + act.getString(R.string.readBackData) + "\n1 / 3 / 0",
                endMessage(act.getString(R.string.readComplete)));
        assertEquals(1, countLatitude(SensorService.gpsData, 58.202));
    }

    @Test
    public void anInvalidFilterListsNoFilesAndTheMapStillOpens() throws Exception {
        // No settings file is written here, so the launcher starts with the filter it uses by
        // default.
        write("2024-05-01_SensorData.csv", csvTrack(3, 58.0));
        Act01_Sensors act = launch();
        // Waits until bdStack holds an entry before the filter is changed.
        waitFor(() -> Act01_Sensors.bdStack.getSize() > 0, 10000);
        // "2026[" has an unclosed bracket, so it is not a valid regular expression.
        typeFilter(act, "2026[");
        Spinner spinner = act.findViewById(R.id.spinnerFiles);
        // Only two rows remain: the count row with 0 and the row for all files, which is pressed
        // below.
        assertEquals(2, spinner.getCount());
        assertEquals(act.getString(R.string.filesFound) + ": 0", spinner.getItemAtPosition(0));

        // the row "all files" with nothing to read leaves the read button usable
        act.findViewById(R.id.buttonRead).performClick();
        // Runs the work queued by the click. The read button stays enabled because there is
        // nothing to read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(act.findViewById(R.id.buttonRead).isEnabled());
        // the map filters the boundaries of the recordings with the same expression
        assertTrue(openMenu(act, R.id.button06) instanceof Act06_Chart);
    }
}
