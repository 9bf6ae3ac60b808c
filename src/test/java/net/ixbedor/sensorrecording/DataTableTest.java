/*
 * Starts a recording, opens the live data table Act03_Data, and feeds it an accelerometer event,
 * locations and battery broadcasts. It then reads the texts and text colours of the table's cells.
 * The first test checks values and units as shown. The second checks that a battery-low broadcast
 * and a network location are shown in Act01_Sensors.colorInvalid. Each test idles the main looper
 * after feeding, so the queued updates reach the table before it is read.
 */
package net.ixbedor.sensorrecording;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Looper;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** Job 6: the live data table Act03_Data, fed by a running recording. */
@RunWith(RobolectricTestRunner.class)
public class DataTableTest extends AppTest {

    private static String text(Act03_Data table, int id) {
        return ((TextView) table.findViewById(id)).getText().toString();
    }

    /**
     * Builds a location at longitude 11.5 with altitude 500 m, accuracy 5 m, speed 10 m/s and
     * bearing 90°. Only provider and latitude vary between calls.
     */
    private static Location fix(String provider, double latitude) {
        Location loc = new Location(provider);
        loc.setLatitude(latitude);
        loc.setLongitude(11.5);
        loc.setAltitude(500);
        loc.setAccuracy(5);
        loc.setSpeed(10);
        loc.setBearing(90);
        return loc;
    }

    @Test
    public void tableShowsSensorLocationAndBatteryValues() {
        // The shadow accelerometer is added before the launcher starts, so the recording registers
        // for it.
        SensorManager sensors = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
        Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accel);
        Act01_Sensors launcher = startLauncher();
        SensorService service = startRecording(launcher);
        Act03_Data table = openMenu(launcher, R.id.button03);

        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accel).setValues(new float[]{3F, 4F, 12F}).setTimestamp(1L).build());
        service.onLocationChanged(fix("gps", 48.1));
        // Battery state: level 45 of scale 100, 3800 mV, temperature 250 in tenths of a degree,
        // charging on AC, health good.
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        battery.putExtra(BatteryManager.EXTRA_LEVEL, 45);
        battery.putExtra(BatteryManager.EXTRA_SCALE, 100);
        battery.putExtra(BatteryManager.EXTRA_VOLTAGE, 3800);
        battery.putExtra(BatteryManager.EXTRA_TEMPERATURE, 250);
        battery.putExtra(BatteryManager.EXTRA_TECHNOLOGY, "Li-ion");
        battery.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING);
        battery.putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC);
        battery.putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD);
        app().sendBroadcast(battery);
        shadowOf(Looper.getMainLooper()).idle();

        // the accelerometer row: type, name, three values, unit, number of values, counter
        TableLayout rows = table.findViewById(R.id.Table_03_Data);
        // Six rows come before the sensor rows, so the accelerometer row sits at its stack index
        // plus 6.
        TableRow row = (TableRow) rows.getChildAt(Act01_Sensors.seStack.getIndex(Sensor.TYPE_ACCELEROMETER) + 6);
        String[] cells = new String[8];
        for (int i = 0; i < cells.length; i++) cells[i] = ((TextView) row.getChildAt(i)).getText().toString();
        // Each cell starts with a space. The cells are type 1, the name, the values 3, 4 and 12,
        // the unit, 3 values per event and a counter of 1.
        assertEquals("[ 1,  Accelerometer,  3,  4,  12,  m/s\u00b2,  3,  1]", java.util.Arrays.toString(cells));

        assertEquals("48.10000", text(table, R.id.aglx));
        assertEquals("11.50000", text(table, R.id.agly));
        assertEquals("500.0", text(table, R.id.aglz));
        assertEquals("5.0", text(table, R.id.aglacc));
        assertEquals("90.0", text(table, R.id.aglcog));
        // The speed of 10 m/s is shown as 36.0, which is 10 times 3.6 (km/h).
        assertEquals("36.0", text(table, R.id.aglsog));
        // The provider cell lists the total counts of the GPS and network stores.
        assertEquals("gps(" + SensorService.gpsData.getTotalCount() + "),net(" + SensorService.netData.getTotalCount() + ")",
                text(table, R.id.aglprov));
        // A GPS location is shown in the valid colour.
        assertEquals(Act01_Sensors.colorValid, ((TextView) table.findViewById(R.id.aglx)).getCurrentTextColor());

        assertEquals("45.0", text(table, R.id.abllevel));
        // 3800 mV is shown as 3.800 V, and 250 tenths as 25.0°.
        assertEquals("3.800", text(table, R.id.ablvolt));
        assertEquals("25.0", text(table, R.id.abltemp));
        // No battery-low broadcast has been sent yet, so this cell reads OK.
        assertEquals("OK", text(table, R.id.ablchgLOW));
        assertEquals(table.getString(R.string.nablcharg2), text(table, R.id.ablcharge));
        assertEquals(table.getString(R.string.nablplug1), text(table, R.id.ablplug));
        assertEquals(table.getString(R.string.nablhealth2), text(table, R.id.ablhealth));
        assertEquals("Li-ion", text(table, R.id.abltechno));
    }

    @Test
    public void lowBatteryAndNetworkFixShowInInvalidColour() {
        Act01_Sensors launcher = startLauncher();
        SensorService service = startRecording(launcher);
        Act03_Data table = openMenu(launcher, R.id.button03);

        // A battery-low broadcast and a network location are sent before one idle, so both invalid
        // cases show together.
        app().sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
        service.onLocationChanged(fix("network", 48.2));
        shadowOf(Looper.getMainLooper()).idle();

        TextView low = table.findViewById(R.id.ablchgLOW);
        assertEquals("LOW", low.getText().toString());
        assertEquals(Act01_Sensors.colorInvalid, low.getCurrentTextColor());
        TextView lat = table.findViewById(R.id.aglx);
        assertEquals("48.20000", lat.getText().toString());
        assertEquals(Act01_Sensors.colorInvalid, lat.getCurrentTextColor());
    }
}
