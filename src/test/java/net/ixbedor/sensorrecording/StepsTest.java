/*
 * Tests the pedometer screen while a recording runs on shadow sensors. The first test adds an
 * accelerometer and a step counter, sends GPS fixes and sensor events with pauses long enough for
 * each to be taken, and then compares the screen's texts with the service's static step count,
 * distance and time in motion in the chosen units. Unit spinners are set before any data arrives
 * and changed again at the end, to check the speed and distance conversions. The second test opens
 * the screen with no step sensors and expects the counter row hidden and the warning shown.
 */
package net.ixbedor.sensorrecording;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import net.ixbedor.sensorrecording.handlers.FileHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.util.Locale;

/** Job 11: the pedometer Act08_Steps, fed by a running recording. */
@RunWith(RobolectricTestRunner.class)
public class StepsTest extends AppTest {

    /**
     * The shadow sensor manager the events are sent through; addSensor sets it, so it must run
     * before event.
     */
    private SensorManager sensors;

    private Sensor addSensor(int type) {
        sensors = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = ShadowSensor.newInstance(type);
        // Each sensor gets a name derived from its type, so the two added sensors can be told
        // apart.
        shadowOf(sensor).setName("sensor " + type);
        shadowOf(sensors).addSensor(sensor);
        return sensor;
    }

    /** A sensor event; the recording takes one per sensor and update period (100 ms). */
    private void event(Sensor sensor, float... values) throws InterruptedException {
        // 150 ms is longer than the 100 ms update period, so every event arrives in a period of
        // its own and is taken.
        Thread.sleep(150);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensor).setValues(values).setTimestamp(1L).build());
    }

    private static String text(Act08_Steps steps, int id) {
        return ((TextView) steps.findViewById(id)).getText().toString();
    }

    private static float number(Act08_Steps steps, int id) {
        // Parses the number shown in a text field, so it can be compared with a computed value
        // within a tolerance.
        return Float.parseFloat(text(steps, id));
    }

    @Test
    public void stepsDistanceSpeedsAndStepSizesInChosenUnits() throws Exception {
        Sensor accel = addSensor(Sensor.TYPE_ACCELEROMETER);
        Sensor counter = addSensor(Sensor.TYPE_STEP_COUNTER);
        Act01_Sensors launcher = startLauncher();
        // Set before the recording starts, so distance comes from the GPS speed for the whole run.
        FileHandler.extraFlag[FileHandler.indexDistanceSource] = 0;   // settings: distance from the GPS speed
        SensorService service = startRecording(launcher);
        Act08_Steps steps = openMenu(launcher, R.id.button08);
        Spinner speedUnit = steps.findViewById(R.id.spinnerspeed);
        Spinner distanceUnit = steps.findViewById(R.id.spinnerdist);
        speedUnit.setSelection(1);                                                  // km/h
        ((Spinner) steps.findViewById(R.id.spinneravgspeed)).setSelection(2);        // kts
        ((Spinner) steps.findViewById(R.id.spinnerfrequ)).setSelection(1);           // per minute
        shadowOf(Looper.getMainLooper()).idle();
        // stepCount is static and may hold steps from earlier tests, so only the increase is
        // checked.
        int stepsBefore = SensorService.stepCount;

        Location fix = new Location("gps");
        fix.setLatitude(48.1);
        fix.setLongitude(11.5);
        fix.setSpeed(10);
        fix.setBearing(0);
        // The first fix supplies a speed of 10 m/s, which the speed field shows: 10 × 3.6 = 36.0
        // km/h.
        service.onLocationChanged(fix);
        // two steps: the magnitude drops below and rises above its running mean twice
        event(accel, 0F, 0F, 0F);
        event(accel, 0F, 0F, 30F);
        event(accel, 0F, 0F, 0F);
        event(accel, 0F, 0F, 30F);
        // The counter moves from 100 to 112, so the counter row shows 12, right-aligned to four
        // characters.
        event(counter, 100F);
        event(counter, 112F);
        Thread.sleep(150);
        // A copy of the first fix moved 0.0001° north, about 11 m, so the recording sees movement
        // over time.
        fix = new Location(fix);
        fix.setLatitude(48.1001);
        service.onLocationChanged(fix);
        shadowOf(Looper.getMainLooper()).idle();

        int n = SensorService.stepCount;
        float metres = SensorService.distanceTravelled;
        // The expected values below come from the service's own totals rather than fixed numbers,
        // because the time in motion depends on the sleeps.
        float seconds = SensorService.timeInMotion / 1000F;
        assertEquals(stepsBefore + 2, n);
        assertEquals(String.format(Locale.US, "%4d", n), text(steps, R.id.sl8avalue));
        assertEquals("  12", text(steps, R.id.sl8bvalue));
        assertEquals("36.0", text(steps, R.id.sl3value));
        // 0.051 allows for the shown value being rounded to one decimal.
        assertEquals(metres, number(steps, R.id.sl4value), 0.051);
        // Metres per second times 3600 gives metres per hour, and dividing by 1852 m per nautical
        // mile gives knots.
        assertEquals(metres / seconds * 3600 / 1852, number(steps, R.id.sl6value), 0.051);   // kts
        assertEquals(n / seconds * 60, number(steps, R.id.sl9value), 0.0051);               // per minute
        assertEquals(metres / n, number(steps, R.id.sl10value), 0.0051);                    // m per step
        assertEquals(seconds / n, number(steps, R.id.sl11value), 0.0051);                   // s per step
        assertEquals(n / metres, number(steps, R.id.sl12value), 0.0051);                    // steps per m

        speedUnit.setSelection(3);                                                  // mph
        distanceUnit.setSelection(1);                                               // km
        shadowOf(Looper.getMainLooper()).idle();
        // 10 m/s is 36 km/h, and 36 / 1.609 is about 22.37 mph, shown as 22.4.
        assertEquals("22.4", text(steps, R.id.sl3value));
        assertEquals(metres / 1000, number(steps, R.id.sl4value), 0.051);
    }

    @Test
    public void withoutStepSensorsTheCounterRowIsHiddenAndAWarningShown() {
        // No sensors are added, so the screen finds no step sensor.
        Act08_Steps steps = openMenu(startLauncher(), R.id.button08);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, steps.findViewById(R.id.stepCounter2).getVisibility());
        // The snackbar is looked up through the window's decor view.
        TextView message = steps.getWindow().getDecorView().findViewById(R.id.snackbar_text);
        assertEquals(steps.getString(R.string.warnAccel), message.getText().toString());
    }
}
