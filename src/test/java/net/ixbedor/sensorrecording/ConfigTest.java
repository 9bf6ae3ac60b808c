/*
 * Opens the settings screen Act02_Config from the launcher and checks what its controls change.
 * This covers spinner choices and sensor modes in FileHandler and the sensor stack, and the values
 * written to SensorSettings.ini on pause. It also covers the clearing of stored GPS data when a
 * new stack limit is chosen, and the removal of a sensor listener when that sensor's mode is
 * changed during a recording. Selections made through setSelection are only seen after the main
 * looper is idled, so each test idles before asserting.
 */
package net.ixbedor.sensorrecording;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import net.ixbedor.sensorrecording.handlers.FileHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSensor;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/** Job 5: the settings screen Act02_Config. */
@RunWith(RobolectricTestRunner.class)
public class ConfigTest extends AppTest {

    /** The mode spinner of the sensor table row whose type column shows label. */
    private static Spinner modeSpinner(Act02_Config config, String label) {
        // Skips row 0. The type column text starts with a space, and column 2 holds the mode
        // spinner. If no row matches, the test fails with an AssertionError.
        TableLayout table = config.findViewById(R.id.Table_01_Sensors);
        for (int i = 1; i < table.getChildCount(); i++) {
            TableRow row = (TableRow) table.getChildAt(i);
            if (((TextView) row.getChildAt(0)).getText().toString().equals(" " + label)) return (Spinner) row.getChildAt(2);
        }
        throw new AssertionError("no row " + label);
    }

    /**
     * Runs the selection callbacks queued on the main looper.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void spinnersSetFlagsAndModesWrittenToSettingsOnPause() throws Exception {
        Act02_Config config = openMenu(startLauncher(), R.id.button02);
        // spinner5 is not in this list, so x05 keeps 00 and the picks go to x00..x04 and x06..x09.
        int[] spinners = {R.id.spinner0, R.id.spinner1, R.id.spinner2, R.id.spinner3, R.id.spinner4,
                R.id.spinner6, R.id.spinner7, R.id.spinner8, R.id.spinner9};
        // the last entry of each list (spinner4: GPS speed, its first entry)
        int[] picks = {2, 3, 9, 3, 0, 5, 1, 10, 4};
        for (int i = 0; i < spinners.length; i++) ((Spinner) config.findViewById(spinners[i])).setSelection(picks[i]);
        modeSpinner(config, "loc").setSelection(1);
        modeSpinner(config, "bat").setSelection(0);
        idle();
        // Pausing the screen is what writes the settings file.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(config);

        List<String> ini = Files.readAllLines(appFile("SensorSettings.ini").toPath());
        // Each x key holds a spinner position with two digits; for example, pick 9 of spinner2 is
        // stored as x02=09. The s keys hold sensor modes.
        assertTrue(ini.toString(), ini.containsAll(Arrays.asList("x00=02", "x01=03", "x02=09", "x03=03", "x04=00",
                "x05=00", "x06=05", "x07=01", "x08=10", "x09=04", "s0=1", "s-2=0", "s-1=2")));
        // what the entries picked mean to the rest of the app
        assertEquals("\u00B0K", FileHandler.getTempUnit());
        // The getters turn the stored positions into values: Kelvin as temperature unit, a space
        // as separator, 10000 for update rate and pause time, and a scale factor of 2.0 from the
        // stored value of extraFlag[9].
        assertEquals(" ", FileHandler.getSeparator());
        assertEquals(10000, FileHandler.getUpdateRate());
        assertEquals(10000, FileHandler.getPauseTime());
        assertEquals(2.0, FileHandler.getScaleFactor(FileHandler.extraFlag[9]), 1e-6);
    }

    @Test
    public void allRowSetsEverySensorAndShowsChooseAgain() {
        Act02_Config config = openMenu(startLauncher(), R.id.button02);
        // The row labelled ***** sets the mode of every sensor. Afterwards every stack entry has
        // modus 0, and the row's own spinner is back at position 3.
        Spinner all = modeSpinner(config, "*****");
        all.setSelection(0);
        idle();
        for (String label : new String[]{"loc", "bat", "mic"}) assertEquals(0, modeSpinner(config, label).getSelectedItemPosition());
        for (int i = 0; i < Act01_Sensors.seStack.getSize(); i++) assertEquals(0, Act01_Sensors.seStack.getEntry(i).modus);
        assertEquals(3, all.getSelectedItemPosition());
    }

    @Test
    public void newStackLimitClearsStoredValues() {
        Act01_Sensors launcher = startLauncher();
        Location fix = new Location("gps");
        fix.setLatitude(48.1);
        fix.setLongitude(11.5);
        // Stores a GPS location directly, so gpsData has a count before the screen opens.
        SensorService.gpsData.setGeoValues(app(), fix, 0F, true, 0, true, 0, 0, true);
        Act02_Config config = openMenu(launcher, R.id.button02);
        idle();
        assertTrue(SensorService.gpsData.getCount() > 0);   // opening the screen keeps them
        ((Spinner) config.findViewById(R.id.spinner6)).setSelection(3);
        idle();
        // Choosing a new value on spinner6 stores 3 in extraFlag[6], empties gpsData and shows the
        // clearAllData text in a snackbar.
        assertEquals(3, FileHandler.extraFlag[6]);
        assertEquals(0, SensorService.gpsData.getCount());
        TextView message = config.getWindow().getDecorView().findViewById(R.id.snackbar_text);
        assertEquals(config.getString(R.string.clearAllData), message.getText().toString());
    }

    @Test
    public void leavingSettingsWhileRecordingSwitchesSensorOff() {
        SensorManager sensors = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
        // The accelerometer must exist before start, so that the recording registers a listener
        // for it.
        Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accel);
        Act01_Sensors launcher = startLauncher();
        SensorService service = startRecording(launcher);
        assertTrue(shadowOf(sensors).hasListener(service, accel));
        Act02_Config config = openMenu(launcher, R.id.button02);
        // The row labelled 1 is the accelerometer, since Sensor.TYPE_ACCELEROMETER is 1. Mode 0
        // followed by the pause must remove the service's listener.
        modeSpinner(config, "1").setSelection(0);
        idle();
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(config);
        idle();
        assertFalse(shadowOf(sensors).hasListener(service, accel));
    }
}
