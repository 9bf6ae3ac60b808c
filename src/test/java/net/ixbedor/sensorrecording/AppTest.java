package net.ixbedor.sensorrecording;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import net.ixbedor.sensorrecording.handlers.FileHandler;

import org.junit.After;
import org.robolectric.Robolectric;

import java.io.File;
import java.util.function.BooleanSupplier;

/**
 * Starts the app the way a user does: the launcher, then the buttons of its menu line.
 */
public abstract class AppTest {

    protected Application app() {
        return RuntimeEnvironment.getApplication();
    }

    protected Act01_Sensors startLauncher() {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.RECORD_AUDIO);
        return Robolectric.buildActivity(Act01_Sensors.class).setup().get();
    }

    /** Taps the menu button of the shown screen and starts the screen it asks for. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T openMenu(Activity from, int buttonId) {
        from.findViewById(buttonId).performClick();
        Intent intent = shadowOf(from).getNextStartedActivity();
        try {
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(cls, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** A file in the app's SensorRecording directory. */
    protected File appFile(String name) {
        return FileHandler.getPathName(app(), name);
    }

    /** Runs the main looper until the condition holds, for work that background threads post. */
    protected void waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timeout");
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void stopBackgroundTasks() {
        if (Act01_Sensors.periodicGDL90 != null) Act01_Sensors.periodicGDL90.stopPeriodicGDL90("test");
        if (Act01_Sensors.periodicMeteo != null) Act01_Sensors.periodicMeteo.stopPeriodicMeteo();
        FileHandler.abortReading = true;
    }
}
