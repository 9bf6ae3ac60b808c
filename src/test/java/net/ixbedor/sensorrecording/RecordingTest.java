/*
 * Records with a real SensorService under Robolectric. The launcher's start button creates the
 * service, and the tests feed it shadow accelerometer and pressure events, simulated location
 * fixes, a sine wave from the microphone and a battery broadcast. They then read the dated CSV and
 * KML files it writes. The job tests run JobSchedulerService once and check, through the
 * SensorJobControl files and the list of running services, whether it starts the service again.
 * The last two tests call PositionFilter and FFT directly. Statics such as recStatus and
 * dontAskAgain are reset around each test because they persist across tests.
 */
package net.ixbedor.sensorrecording;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.PersistableBundle;
import android.os.SystemClock;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import net.ixbedor.sensorrecording.functions.FFT;
import net.ixbedor.sensorrecording.functions.JobSchedulerService;
import net.ixbedor.sensorrecording.functions.MySharedPreferences;
import net.ixbedor.sensorrecording.functions.PositionFilter;
import net.ixbedor.sensorrecording.handlers.FileHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Recording (job 2), the Lite limit (job 3), sound (job 25) and the job restart (job 28).
 * SensorService is instrumented so that its System.currentTimeMillis() runs on Robolectric's
 * clock: its throttles and the 60 s Lite limit then follow the idled main looper. Native graphics,
 * because the legacy canvas describes every drawBitmap of the spectrogram in a growing string.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(instrumentedPackages = "net.ixbedor.sensorrecording.SensorService")
public class RecordingTest extends AppTest {
    // microphone: a sine of 16 periods in each 2048-sample buffer (8000 Hz, Robolectric's minimum
    // buffer of 4000 bytes rounded up to 4096)
    private static final double AMPLITUDE = 10000;
    /**
     * 2048 / 128 gives the 16 periods in each buffer, so the spectrum's peak lies in bin 16.
     */
    private static final int PERIOD = 128;
    private static final int FFT_SIZE = 2048;

    /**
     * Both sensors are registered in setUp, and sendSensor uses them to address events to the
     * service's listeners.
     */
    private Sensor accelerometer, barometer;

    private SensorManager sensorManager() {
        return (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
    }

    @Before
    public void setUp() {
        // the device's sensors, present before the launcher builds seStack
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        barometer = ShadowSensor.newInstance(Sensor.TYPE_PRESSURE);
        shadowOf(sensorManager()).addSensor(accelerometer);
        shadowOf(sensorManager()).addSensor(barometer);
        // Every read fills the buffer from i = 0, so each buffer starts the sine at phase 0.
        // Because 2048 is a multiple of 128, consecutive buffers still join without a jump.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buf, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++)
                    buf[offset + i] = (short) Math.round(AMPLITUDE * Math.sin(2 * Math.PI * i / PERIOD));
                return size;
            }
        });
        // a new process has recorded nothing yet (statics outlive a Robolectric test)
        SensorService.recStatus = 0;
    }

    @After
    public void resetSoundSourceAndAskAgain() {
        ShadowAudioRecord.clearSource();
        // dontAskAgain is static and one test sets it, so it is cleared after each test.
        MySharedPreferences.dontAskAgain = false;
    }

    private void idle(long ms) {
        // Advances Robolectric's clock and runs the main looper's due work. Under the
        // instrumentation, this also moves the service's System.currentTimeMillis(), so throttles
        // and the Lite limit follow it.
        shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
    }

    private void sendSensor(Sensor sensor, float... values) {
        // The event timestamp comes from elapsedRealtimeNanos, the same clock the idle calls
        // advance.
        shadowOf(sensorManager()).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensor).setValues(values).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
    }

    private static Location fix(String provider, double lat, double lon) {
        Location loc = new Location(provider);
        loc.setLatitude(lat);
        loc.setLongitude(lon);
        loc.setAltitude(100);
        loc.setAccuracy(5);
        loc.setBearing(90);
        loc.setSpeed(10);
        // Wall time and elapsed time both come from the current clock, so the service sees the fix
        // as fresh. Altitude, accuracy, bearing and speed are fixed so the GPS line can be matched
        // field by field.
        loc.setTime(System.currentTimeMillis());
        loc.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return loc;
    }

    private File recorded(String name) {
        // The service prefixes its files with the current date in the default time zone, so this
        // finds them on the same day.
        return appFile(new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + "_" + name);
    }

    private List<String> lines(File file) throws IOException {
        return Files.readAllLines(file.toPath());
    }

    private static String lineStartingWith(List<String> lines, String start, String part) {
        // Returns the first line with both the given start and the given part. If none matches, it
        // throws with all lines listed to show what was written.
        for (String line : lines) if (line.startsWith(start) && line.contains(part)) return line;
        throw new AssertionError("no line " + start + "..." + part + " in " + lines);
    }

    private static String lastLine(List<String> lines) {
        // Skips blank trailing lines so the last written record is checked, and returns null only
        // when the file holds no text.
        for (int i = lines.size() - 1; i >= 0; i--) if (!lines.get(i).trim().isEmpty()) return lines.get(i);
        return null;
    }

    private static double dB(double value) {
        // Converts an amplitude to decibels, so 10000 gives 80 dB.
        return 20 * Math.log10(value);
    }

    // ---------------------------------------------------------------- job 2
    @Test
    public void startRecordsSensorLocationAndSoundAndStopClosesTheFiles() throws Exception {
        Act01_Sensors act = startLauncher();
        LocationManager locationManager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        // Enabling the network provider lets the second fix reach the service and the net KML
        // file.
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        SensorService svc = startRecording(act);

        Notification notification = shadowOf(svc).getLastForegroundNotification();
        assertNotNull(notification);
        assertEquals("42", notification.getChannelId());
        // The notification uses channel 42 and carries a single action, Stop.
        assertEquals(1, notification.actions.length);   // Stop
        assertTrue(SensorService.serviceIsRunning);
        assertFalse(act.findViewById(R.id.buttonStart).isEnabled());

        sendSensor(accelerometer, 3, 4, 0);
        idle(200);
        shadowOf(locationManager).simulateLocation(fix(LocationManager.GPS_PROVIDER, 51.0, 7.0));
        idle(200);
        shadowOf(locationManager).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 51.001, 7.002));
        idle(200);

        act.findViewById(R.id.buttonStop).performClick();
        assertEquals(SensorService.class.getName(),
                shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        // stopService does not run the service's lifecycle under Robolectric, so destroy is called
        // to make it close its files.
        recording.destroy();
        assertFalse(SensorService.serviceIsRunning);
        assertTrue(act.findViewById(R.id.buttonStart).isEnabled());

        List<String> csv = lines(recorded(FileHandler.sensordatafilename));
        assertTrue(csv.contains("header;start"));
        assertTrue(csv.contains("header;end"));
        // Values 3, 4 and 0 give an absolute value of 5, the square root of 9 + 16.
        lineStartingWith(csv, "1;", ";3.000;4.000;0.000;5.000;");                // x, y, z, abs
        // Longitude comes before latitude, followed by altitude, provider, accuracy, bearing and
        // speed.
        lineStartingWith(csv, "geo;", ";7.00000000;51.00000000;100.000;gps;5.000;90.000;10.000;");
        lineStartingWith(csv, "geo;", ";7.00200000;51.00100000;100.000;net;");
        lineStartingWith(csv, "micro;", "");
        assertTrue(lastLine(csv), lastLine(csv).startsWith("info;"));
        assertTrue(lastLine(csv), lastLine(csv).endsWith(";" + app().getString(R.string.stopRecord)
                + ";" + app().getString(R.string.stopNormal)));

        String gps = new String(Files.readAllBytes(recorded(FileHandler.sensorposGfilename).toPath()));
        String net = new String(Files.readAllBytes(recorded(FileHandler.sensorposNfilename).toPath()));
        assertTrue(gps, gps.contains("7.00000000,51.00000000,100.000"));
        assertTrue(net, net.contains("7.00200000,51.00100000,100.000"));
        assertTrue(gps.trim().endsWith("</kml>"));
        assertTrue(net.trim().endsWith("</kml>"));
        // The marker file is removed once the recording has ended normally.
        assertFalse(appFile("RecordingStarted.txt").exists());
    }

    // ---------------------------------------------------------------- job 3
    @Test
    public void liteRecordingStopsAfterOneMinuteAndAsksForTheUpgrade() throws Exception {
        Act01_Sensors act = startLauncher();
        startRecording(act);
        // 61 s of clock passes the 60 s Lite limit.
        idle(61_000);

        // recStatus 2 marks a recording ended by the limit. The exact-limit test shows that 1
        // stands for a running recording.
        assertEquals(2, SensorService.recStatus);
        Intent upgrade = shadowOf(app()).getNextStartedActivity();
        assertEquals(Act96_Upgrade.class.getName(), upgrade.getComponent().getClassName());
        assertEquals(SensorService.param96, upgrade.getIntExtra("upgrade", 0));

        File csvFile = recorded(FileHandler.sensordatafilename);
        List<String> csv = lines(csvFile);
        assertTrue(lastLine(csv), lastLine(csv).endsWith(";" + app().getString(R.string.timeExceed)));
        assertTrue(new String(Files.readAllBytes(recorded(FileHandler.sensorposGfilename).toPath())).trim().endsWith("</kml>"));
        // nothing more is written while the service keeps running
        long length = csvFile.length();
        sendSensor(accelerometer, 3, 4, 0);
        idle(5_000);
        assertEquals(length, csvFile.length());
    }

    // ---------------------------------------------------------------- job 25
    @Test
    public void soundWhileRecordingGivesPeakMeanRmsAndSpectrum() throws Exception {
        Act01_Sensors act = startLauncher();
        // Setting this flag to 1 makes the service write spectrum lines.
        FileHandler.extraFlag[FileHandler.indexFFTstorage] = 1;   // Config: store the spectrum
        startRecording(act);
        idle(1_000);

        // The microphone's values sit at the seStack index for -1.
        float[] micro = Act01_Sensors.sensorValue[Act01_Sensors.seStack.getIndex(-1)];
        assertEquals(dB(AMPLITUDE), micro[0], 0.01);                    // peak
        // The mean of |sin| is 2/π, so 10000 × 0.6366 ≈ 6366 gives 76.076 dB. The RMS is 10000/√2
        // ≈ 7071, giving 76.990 dB. These are the last two numbers matched in the micro line
        // below.
        assertEquals(dB(AMPLITUDE * 2 / Math.PI), micro[1], 0.01);      // mean of |x|
        assertEquals(dB(AMPLITUDE / Math.sqrt(2)), micro[2], 0.01);     // RMS

        float[] fft = SensorService.fftValue;
        // 2048 real samples give 1024 bins.
        assertEquals(FFT_SIZE / 2, fft.length);
        int peak = 0;
        for (int i = 0; i < fft.length; i++) if (fft[i] > fft[peak]) peak = i;
        assertEquals(FFT_SIZE / PERIOD, peak);
        // A sine of amplitude A over N samples has magnitude A·N/2 in its bin: 10000 × 1024 =
        // 10,240,000, about 140.2 dB.
        assertEquals(dB(AMPLITUDE * FFT_SIZE / 2), fft[peak], 0.1);
        // Every buffer is identical, so the maximum and average spectra equal the current one at
        // the peak.
        assertEquals(fft[peak], SensorService.fftMxVal[peak], 0.01);
        assertEquals(fft[peak], SensorService.fftAvrge[peak], 0.01);
        // The spectrogram bitmap has one column per bin.
        assertEquals(FFT_SIZE / 2, SensorService.fftMap.getWidth());

        recording.destroy();
        List<String> csv = lines(recorded(FileHandler.sensordatafilename));
        lineStartingWith(csv, "micro;", ";80.000;76.076;76.990");
        String[] spectrum = lineStartingWith(csv, "spectrum;", "").split(";");
        // Field 3 is the 8000 Hz sample rate and field 4 the bin count. The bins start at field 5,
        // each with one decimal in US format.
        assertEquals("8000", spectrum[3]);
        assertEquals("" + FFT_SIZE / 2, spectrum[4]);
        assertEquals(String.format(java.util.Locale.US, "%1.1f", fft[peak]), spectrum[5 + peak]);
    }

    // ---------------------------------------------------------------- job 28
    @Test
    public void scheduledJobRestartsTheRecordingThatShouldRun() throws Exception {
        Act01_Sensors act = startLauncher();
        act.findViewById(R.id.buttonStart).performClick();
        // Taking the start intent without building the service leaves no service running.
        shadowOf(app()).getNextStartedService();   // the system does not keep it running
        // The start also scheduled job 1, a periodic job on JobSchedulerService.
        JobInfo job = ((JobScheduler) app().getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(1);
        assertEquals(new ComponentName(app(), JobSchedulerService.class), job.getService());
        assertTrue(job.isPeriodic());

        runJob();

        // The job writes its check to SensorJobControl_2.ini. Here the first line reports no
        // running service, and the job then asks for a start.
        assertEquals("running=false", lines(appFile("SensorJobControl_2.ini")).get(0));
        Intent restart = shadowOf(app()).getNextStartedService();
        assertNotNull(restart);
        // The restart intent is built into a new service with start id 1, and its foreground
        // notification shows that it records again.
        recording = Robolectric.buildService(SensorService.class, restart).create().startCommand(0, 1);
        assertNotNull(shadowOf(recording.get()).getLastForegroundNotification());
        assertTrue(SensorService.serviceIsRunning);
    }

    @Test
    public void jobInANewProcessRestartsTheServiceThatRecordsIntoTheAppsFolder() throws Exception {
        // a new process: the launcher has not started, its static state is as the class loads it
        Act01_Sensors.targetSdkVersion = 0;
        Act01_Sensors.storageIsGranted = false;
        Act01_Sensors.seStack.clear();
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO);
        // This control file states that a recording should run, which is what the job acts on.
        Files.write(appFile("SensorJobControl_1.ini").toPath(), "running=true\n".getBytes());

        runJob();

        Intent restart = shadowOf(app()).getNextStartedService();
        assertNotNull(restart);
        recording = Robolectric.buildService(SensorService.class, restart).create().startCommand(0, 1);
        sendSensor(accelerometer, 3, 4, 0);
        idle(200);
        recording.destroy();
        // The restarted service still records the accelerometer line as a normal start does.
        lineStartingWith(lines(recorded(FileHandler.sensordatafilename)), "1;", ";3.000;4.000;0.000;5.000;");
    }

    private void runJob() {
        JobSchedulerService jobService = Robolectric.buildService(JobSchedulerService.class).create().get();
        // Job id 1 matches the job the start button schedules.
        JobParameters params = new JobParameters(null, null, 1, new PersistableBundle(), new Bundle(),
                null, 0, false, false, false, null, null, null);
        // onStartJob returns true, meaning the work goes on in the background, so the helper waits
        // up to 10 s for the job to report it finished.
        assertTrue(jobService.onStartJob(params));
        waitFor(() -> shadowOf(jobService).getIsJobFinished(), 10_000);
    }

    // ---------------------------------------------------------------- rules
    @Test
    public void jobRestartsNothingWhileTheServiceRunsOrAfterAStop() throws Exception {
        Act01_Sensors act = startLauncher();
        startRecording(act);
        // Lists SensorService as running, so the job writes running=true and starts nothing.
        runningServices(SensorService.class);
        runJob();
        assertEquals("running=true", lines(appFile("SensorJobControl_2.ini")).get(0));
        assertNull(shadowOf(app()).getNextStartedService());

        // Stop in the launcher
        act.findViewById(R.id.buttonStop).performClick();
        recording.destroy();
        runningServices();
        // Stop in the launcher also cancels job 1.
        assertNull(((JobScheduler) app().getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(1));
        runJob();
        assertEquals("running=false", lines(appFile("SensorJobControl_2.ini")).get(0));
        assertNull(shadowOf(app()).getNextStartedService());

        // Stop in the notification; the job is still scheduled
        SensorService svc = startRecording(act);
        // Sends the Stop action's PendingIntent. The service intent it produces is then delivered
        // by hand with start id 2, and the service stops itself.
        shadowOf(svc).getLastForegroundNotification().actions[0].actionIntent.send();
        recording.withIntent(shadowOf(app()).getNextStartedService()).startCommand(0, 2);
        assertTrue(shadowOf(svc).isStoppedBySelf());
        recording.destroy();
        runJob();
        // Even with job 1 still scheduled, the job starts nothing after this stop.
        assertNull(shadowOf(app()).getNextStartedService());
    }

    /**
     * Replaces the ActivityManager's list of running services with one entry per class. Calling it
     * with no arguments empties the list.
     */
    private void runningServices(Class<?>... classes) {
        List<ActivityManager.RunningServiceInfo> list = new ArrayList<>();
        for (Class<?> cls : classes) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app(), cls);
            list.add(info);
        }
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setServices(list);
    }

    @Test
    public void liteLimitEndsAfterExactlySixtySecondsWithTheMessageWhenNotAskedAgain() throws Exception {
        List<String> messages = new ArrayList<>();
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Collects the text1 extra of each snackbar broadcast.
                messages.add(intent.getStringExtra("text1"));
            }
        }, new IntentFilter("net.ixbedor.sensorrecording.ACTION_SNACKBAR"));
        Act01_Sensors act = startLauncher();
        MySharedPreferences.dontAskAgain = true;    // the user ticked "don't ask again" in Act96
        long start = SystemClock.uptimeMillis();
        startRecording(act);

        // Idles to exactly 60 s after the start, subtracting the time the start itself used. At
        // that moment the recording must still run.
        idle(60_000 - (SystemClock.uptimeMillis() - start));
        assertEquals(1, SensorService.recStatus);
        idle(1);
        // One millisecond past the limit, plus one sensor event, must bring recStatus to 2.
        sendSensor(accelerometer, 3, 4, 0);
        assertEquals(2, SensorService.recStatus);
        idle(10);
        assertTrue(messages.toString(), messages.contains(app().getString(R.string.timeExceed)));
        Intent next;
        // Drains every started activity. With dontAskAgain set, none of them may be the upgrade
        // screen.
        while ((next = shadowOf(app()).getNextStartedActivity()) != null)
            assertFalse(next.getComponent() != null
                    && Act96_Upgrade.class.getName().equals(next.getComponent().getClassName()));
    }

    @Test
    public void pressureAndBatteryLinesCarryTheirConvertedValues() throws Exception {
        Act01_Sensors act = startLauncher();
        startRecording(act);
        idle(200);
        sendSensor(barometer, 900F);
        app().sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, 3900).putExtra(BatteryManager.EXTRA_TEMPERATURE, 250)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC)
                .putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD)
                .putExtra(BatteryManager.EXTRA_TECHNOLOGY, "Li-ion"));
        idle(100);
        recording.destroy();

        List<String> csv = lines(recorded(FileHandler.sensordatafilename));
        // pressure; QNH; altitude (the pressure halves every 5500 m); climb rate
        String[] pressure = lineStartingWith(csv, "6;", ";900.000;1013.250;").split(";");
        // 1013.25 / 900 = 1.1258, whose log2 is about 0.171, so field 5 holds about 940.6 m.
        assertEquals(5500 * Math.log(1013.25 / 900) / Math.log(2), Double.parseDouble(pressure[5]), 0.01);
        // level %; V; °C; charge status 2 + plug 1 << 3 + screen on << 6
        lineStartingWith(csv, "battery;", ";45.000;3.900;25.000;74.000");
        lineStartingWith(csv, "action;", ";BATTERY_CHANGED;" + app().getString(R.string.nablhealth2) + ";OK;"
                + app().getString(R.string.nablcharg2) + ";" + app().getString(R.string.nablplug1)
                + ";45.0;3.9;25.0;Li-ion");
    }

    @Test
    public void positionFilterGivesSpeedAndCourseFromPositions() {
        PositionFilter pf = new PositionFilter();
        // 111120 m is 60 × 1852, the length of one degree of latitude.
        double m = 1.0 / 111120;   // degrees of latitude per metre
        // during the first 3 s after the start both stay 0
        pf.filterLatLon(true, 3000, 0, 50.0, 8.0, "gps");
        assertFalse(pf.hasSog());
        // 30 m north in 3 s
        pf.filterLatLon(false, 3000, 3000, 50.0 + 30 * m, 8.0, "gps");
        // 30 m over 3000 ms gives 10 m/s, and moving due north gives course 0.
        assertEquals(10.0, pf.getSog(), 0.01);
        assertEquals(0.0, pf.getCog(), 0.01);
        // 20 m east in 1 s
        double east = 20 * m / Math.cos(Math.toRadians(50.0 + 30 * m));
        pf.filterLatLon(false, 3000, 4000, 50.0 + 30 * m, 8.0 + east, "gps");
        assertEquals(20.0, pf.getSog(), 0.01);
        assertEquals(90.0, pf.getCog(), 0.01);
        // network fixes are not used
        assertEquals(0, pf.filterLatLon(false, 3000, 4500, 0.0, 0.0, "net"));
        assertEquals(90.0, pf.getCog(), 0.01);
        // standing still: speed 0, course kept, counted
        assertEquals(1, pf.filterLatLon(false, 3000, 5000, 50.0 + 30 * m, 8.0 + east, "gps"));
        assertEquals(0.0, pf.getSog(), 0.01);
        assertEquals(90.0, pf.getCog(), 0.01);
        // 5 m south and 10 m of longitude east across the date line in 1 s
        pf.filterLatLon(true, 0, 10000, -10.0, 180.0 - 5 * m, "gps");
        pf.filterLatLon(false, 0, 11000, -10.0 - 5 * m, -180.0 + 5 * m, "gps");
        double dy = 10 * Math.cos(Math.toRadians(-10.0 - 5 * m));
        assertEquals(Math.hypot(5, dy), pf.getSog(), 0.01);
        // dy = 10 × cos 10° ≈ 9.85 m east against 5 m south gives about 11.04 m/s on a course of
        // about 116.9°.
        assertEquals(Math.toDegrees(Math.atan2(dy, -5)), pf.getCog(), 0.01);
    }

    @Test
    public void fftFindsTheFrequenciesOfAKnownSignal() {
        int n = 16;
        double[] re = new double[n], im = new double[n];
        // A constant 1 plus a cosine of 3 periods over 16 samples.
        for (int k = 0; k < n; k++) re[k] = 1 + Math.cos(2 * Math.PI * 3 * k / n);
        new FFT(n).fft(re, im);
        for (int i = 0; i < n; i++) {
            // The constant goes to bin 0 with magnitude 16, the cosine splits into bins 3 and 13
            // with 8 each, and every other bin is 0.
            double expected = (i == 0) ? n : (i == 3 || i == n - 3) ? n / 2.0 : 0;
            assertEquals("bin " + i, expected, Math.hypot(re[i], im[i]), 1e-9);
        }
        try {
            // 12 is not a power of two, so the constructor must throw with the message checked
            // below.
            new FFT(12);
            throw new AssertionError("length 12 accepted");
        } catch (RuntimeException e) {
            assertEquals("FFT length must be power of 2", e.getMessage());
        }
    }
}
