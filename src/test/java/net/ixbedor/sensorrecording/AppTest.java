package net.ixbedor.sensorrecording;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;

import org.robolectric.RuntimeEnvironment;

import net.ixbedor.sensorrecording.handlers.FileHandler;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Starts the app the way a user does: the launcher, then the buttons of its menu line.
 */
public abstract class AppTest {

    static {
        // A spinner reports a selection only when it changes, as on a device. Robolectric's default
        // reports every setSelection at once, so a listener that sets the selection recurses.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    /** Folder of the trust store that the surefire argLine names; the weather stand-in writes it. */
    protected static final File STUBS_DIR =
            new File(System.getProperty("javax.net.ssl.trustStore", "target/stubs/x")).getParentFile();

    static {
        // The trust store must exist before anything opens HTTPS: the JVM's default SSL context
        // (Conscrypt's under Robolectric) is built once, and without the file it falls back to
        // SunJSSE, which fails under Conscrypt for the rest of the run.
        if (!new File(STUBS_DIR, "truststore.p12").exists()) {
            try {
                new ProcessBuilder(standInCommand("WeatherServer", STUBS_DIR.toString(), "--certificate"))
                        .inheritIO().start().waitFor();
            } catch (Exception e) {
                // A failure here stops class initialisation, so every test of the class fails.
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Processes started by startStandIn; stopStandIns ends them after each test.
     */
    private final List<Process> standIns = new ArrayList<>();

    @Before
    public void freshProcessState() {
        // static state that a new app process starts with; Robolectric keeps the app's statics
        SensorService.gpsData.clearValues();
        SensorService.netData.clearValues();
        Act01_Sensors.gdl90Stack.clear();
        Act01_Sensors.bdStack.clear();
        Act01_Sensors.globalLocOrigin = 0;
        Act01_Sensors.globalLocValid = false;
        Act97_Info.showAircraftType1 = false;
    }

    protected Application app() {
        return RuntimeEnvironment.getApplication();
    }

    protected Act01_Sensors startLauncher() {
        // Granted before the launcher is built, so its setup already runs with these permissions.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.RECORD_AUDIO);
        // setup() takes the activity through create, start and resume.
        return Robolectric.buildActivity(Act01_Sensors.class).setup().get();
    }

    /** The row of menu buttons in the menu line of a screen. */
    protected static TableRow buttonRow(Activity activity) {
        // Relies on hsv's first child being a TableLayout whose first row holds the buttons;
        // another layout makes the casts fail.
        return (TableRow) ((TableLayout) ((ViewGroup) activity.findViewById(R.id.hsv)).getChildAt(0)).getChildAt(0);
    }

    /** Taps the menu button of the shown screen and starts the screen it asks for. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T openMenu(Activity from, int buttonId) {
        from.findViewById(buttonId).performClick();
        // Returns null when the click started no activity, and the next line then fails.
        Intent intent = shadowOf(from).getNextStartedActivity();
        try {
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(cls, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    protected ServiceController<SensorService> recording;

    /** Taps the launcher's start button and runs the SensorService it starts; @After stops it. */
    protected SensorService startRecording(Act01_Sensors launcher) {
        launcher.findViewById(R.id.buttonStart).performClick();
        Intent intent = shadowOf(app()).getNextStartedService();
        assertEquals(SensorService.class.getName(), intent.getComponent().getClassName());
        // startCommand with flags 0 and start id 1, as the first start of the service.
        recording = Robolectric.buildService(SensorService.class, intent).create().startCommand(0, 1);
        return recording.get();
    }

    /** A file in the app's SensorRecording directory. */
    protected File appFile(String name) {
        // the app's own folder (Android 11 and later), also before the launcher has chosen it
        File dir = new File(app().getExternalFilesDir(null), FileHandler.sensorrecpathname);
        // The folder is created so a test can write the file before the app has made it.
        dir.mkdirs();
        return new File(dir, name);
    }

    /** Runs the main looper until the condition holds, for work that background threads post. */
    protected void waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timeout");
            // Runs work that background threads posted; the sleep gives those threads time to post
            // more.
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        // One more idle runs what was posted together with the change that made the condition
        // true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> standInCommand(String name, String... args) {
        List<String> command = new ArrayList<>(List.of(
                new File(System.getProperty("java.home"), "bin/java").toString(), "stubs/" + name + ".java"));
        command.addAll(List.of(args));
        return command;
    }

    /** Starts the stand-in stubs/NAME.java until the test ends; its output goes to STUBS_DIR/NAME.log. */
    protected void startStandIn(String name, String... args) {
        STUBS_DIR.mkdirs();
        try {
            standIns.add(new ProcessBuilder(standInCommand(name, args)).redirectErrorStream(true)
                    .redirectOutput(new File(STUBS_DIR, name + ".log")).start());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Waits until a stand-in answers on the loopback port. */
    protected void waitForPort(int port, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            // Ready means a connection is accepted; the socket is closed again at once.
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return;
            } catch (Exception e) {
                // Past the deadline, the last connect error is given as the cause.
                if (System.currentTimeMillis() > end) throw new AssertionError("nothing on port " + port, e);
            }
            try { Thread.sleep(100); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    @After
    public void stopStandIns() throws InterruptedException {
        for (Process process : standIns) {
            process.destroy();
            process.waitFor();
        }
    }

    @After
    public void stopBackgroundTasks() {
        // The service is destroyed only when a test started it and it is still running.
        if (recording != null && SensorService.serviceIsRunning) recording.destroy();
        // the screen shown last would be paused when the user leaves, and take its message handlers back
        SensorService.eventHandler = null;
        FileHandler.eventHandler3 = null;
        if (Act01_Sensors.periodicGDL90 != null) Act01_Sensors.periodicGDL90.stopPeriodicGDL90("test");
        if (Act01_Sensors.periodicMeteo != null) Act01_Sensors.periodicMeteo.stopPeriodicMeteo();
        FileHandler.abortReading = true;
    }
}
