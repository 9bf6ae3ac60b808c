/*
 * Drives the cockpit screen Act13_Cockpit under Robolectric. The first test registers shadow
 * orientation and pressure sensors, starts a recording, sends sensor events and a GPS location to
 * the service, and reads back the texts each instrument view draws. The second test covers the
 * dialog shown on the first opening in a process. Its checkboxes set FileHandler.cockpitFlag at
 * once, and the negative button restores the earlier flags. After either button the flags are
 * found written to SensorSettings.ini. Setting the static firstRunCockpit back to true makes a
 * reopening count as a first opening.
 */
package net.ixbedor.sensorrecording;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import net.ixbedor.sensorrecording.handlers.FileHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class CockpitTest extends AppTest {

    /** The texts an instrument draws, the last of several draws (some values are low-pass filtered). */
    private static List<String> drawnTexts(View view) {
        // Draws 200 times, each into a fresh 400x400 canvas, so that filtered values can settle.
        // Only the last canvas is inspected, so its text history holds the texts of one draw.
        Canvas canvas = null;
        for (int i = 0; i < 200; i++) {
            canvas = new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888));
            view.draw(canvas);
        }
        ShadowCanvas shadow = shadowOf(canvas);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < shadow.getTextHistoryCount(); i++) texts.add(shadow.getDrawnTextEvent(i).text);
        return texts;
    }

    /**
     * Reads the whole settings file as UTF-8 text, so that keys on consecutive lines can be
     * matched together.
     */
    private static String settings(Context context) throws Exception {
        return new String(Files.readAllBytes(FileHandler.getPathName(context, "SensorSettings.ini").toPath()),
                StandardCharsets.UTF_8);
    }

    @Test
    public void instrumentsShowSensorAndGpsValues() throws Exception {
        // The sensors are added to the shadow manager before the launcher starts, so the recording
        // service finds them and registers for their events.
        SensorManager sm = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager shadowSm = shadowOf(sm);
        Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        Sensor pressure = ShadowSensor.newInstance(Sensor.TYPE_PRESSURE);
        shadowSm.addSensor(orientation);
        shadowSm.addSensor(pressure);
        Act01_Sensors launcher = startLauncher();
        SensorService service = startRecording(launcher);
        Act13_Cockpit cockpit = openMenu(launcher, R.id.button13);

        // Sends orientation values 100, -5 and 3, then a pressure of 1000 hPa, both with timestamp
        // 1.
        shadowSm.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(orientation)
                .setValues(new float[]{100F, -5F, 3F}).setTimestamp(1L).build());
        shadowSm.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(pressure)
                .setValues(new float[]{1000F}).setTimestamp(1L).build());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(50.1);
        fix.setLongitude(8.6);
        fix.setAltitude(500);
        fix.setSpeed(30F);
        fix.setBearing(123F);
        fix.setTime(System.currentTimeMillis());
        // The location goes straight to the service's listener. Idling the main looper then runs
        // whatever work is queued there before the views are drawn.
        service.onLocationChanged(fix);
        shadowOf(Looper.getMainLooper()).idle();

        // Gets the pressure sensor's index in the shared sensor stack. Its value at index 3 is the
        // climb rate the instrument must show.
        int p = Act01_Sensors.seStack.getIndex(Sensor.TYPE_PRESSURE);
        SimpleDateFormat utc = new SimpleDateFormat("HH:mm:ss", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Course and speed come from the location: 123° and 30 m/s.
        assertTrue(drawnTexts(cockpit.findViewById(R.id.aCockpitView0)).contains("course = 123.0\u00b0"));
        assertTrue(drawnTexts(cockpit.findViewById(R.id.aCockpitView1)).contains("speed = 30.0 m/s"));
        List<String> altimeter = drawnTexts(cockpit.findViewById(R.id.aCockpitView2));
        // The expected 104.4 m is not the location's altitude of 500 m. It goes with the pressure
        // of 1000 hPa against a QNH of 1013.25 hPa.
        assertTrue(altimeter.toString(), altimeter.contains("altitude = 104.4 m"));
        assertTrue(altimeter.toString(), altimeter.contains("pressure") && altimeter.contains("QNH = 1013.25 hPa"));
        // The expected texts are formatted from the app's own values, with a sign and one decimal.
        // The rate of turn is clamped to -9..9 first, so a rate of 12.3 would be expected as +9.0.
        assertTrue(drawnTexts(cockpit.findViewById(R.id.aCockpitView3)).contains(String.format(Locale.US,
                "climb rate = %+1.1f m/s", Act01_Sensors.sensorValue[p][3])));
        // The clock must show the location's time as HH:mm:ss in UTC.
        assertTrue(drawnTexts(cockpit.findViewById(R.id.aCockpitView4)).contains(
                "time = " + utc.format(fix.getTime()) + " UTC"));
        assertTrue(drawnTexts(cockpit.findViewById(R.id.aCockpitView5)).contains(String.format(Locale.US,
                "rate of turn = %+1.1f \u00b0/s", Math.max(Math.min(SensorService.rateOfTurn, 9), -9))));
    }

    /** Back to the launcher and to the cockpit again, as the first opening of a new process. */
    private Act13_Cockpit reopenInNewProcess(Act13_Cockpit cockpit) {
        // Set before the two openMenu calls, so the cockpit opened after going back to the
        // launcher acts as a first opening.
        Act13_Cockpit.firstRunCockpit = true;
        return openMenu(openMenu(cockpit, R.id.button01), R.id.button13);
    }

    @Test
    public void policyDialogSetsCockpitFlagsAndWritesThem() throws Exception {
        Act01_Sensors launcher = startLauncher();
        // Setting the static flag here makes this opening show the dialog, whatever earlier tests
        // left in it.
        Act13_Cockpit.firstRunCockpit = true;           // first opening in a new process
        Act13_Cockpit cockpit = openMenu(launcher, R.id.button13);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // abort gives back the flags as they were before the dialog
        dialog.findViewById(R.id.checkbox_0).performClick();
        assertTrue(FileHandler.cockpitFlag[0]);
        // Abort restores the flag to false, and the file holds false for the first two flags.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(FileHandler.cockpitFlag[0]);
        assertTrue(settings(cockpit).contains("cp00=false\ncp01=false\n"));

        // Second first opening: both checkboxes on, then the positive button, keeps both flags
        // true and writes them.
        cockpit = reopenInNewProcess(cockpit);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.checkbox_0).performClick();
        dialog.findViewById(R.id.checkbox_1).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertTrue(FileHandler.cockpitFlag[0] && FileHandler.cockpitFlag[1]);
        assertTrue(settings(cockpit).contains("cp00=true\ncp01=true\n"));

        // "don't show again": the next first opening shows no dialog
        reopenInNewProcess(cockpit);
        // No new dialog was created, so the latest dialog is still the one from the previous
        // opening.
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }
}
