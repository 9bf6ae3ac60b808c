/*
 * Drives the panel screen with a GPS fix sent straight to the recording service and checks the
 * shown values after the unit spinners change. It then checks the static unit functions of
 * Act07_Panel against the unit lists in the resources, whose indexes are the unit codes those
 * functions take. Each conversion also runs through its reverse to get the input back.
 */
package net.ixbedor.sensorrecording;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Resources;
import android.location.Location;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 10: the panel Act07_Panel and the unit functions the other screens call. */
@RunWith(RobolectricTestRunner.class)
public class PanelTest extends AppTest {

    @Test
    public void panelShowsFixInChosenUnits() {
        Act01_Sensors launcher = startLauncher();
        SensorService service = startRecording(launcher);
        Act07_Panel panel = openMenu(launcher, R.id.button07);
        Spinner speedUnit = panel.findViewById(R.id.p07spinnerspeed);
        speedUnit.setSelection(1);                                    // km/h
        ((Spinner) panel.findViewById(R.id.p07spinneraltgps)).setSelection(1);   // ft
        // Idling lets the spinner selections reach the panel before the fix arrives.
        shadowOf(Looper.getMainLooper()).idle();

        Location fix = new Location("gps");
        fix.setLatitude(48.1);
        fix.setLongitude(11.5);
        fix.setAltitude(500);
        fix.setSpeed(10);
        fix.setBearing(90);
        // The fix goes to the service's listener directly. Its 10 m/s shows as 36.0 km/h (10 ×
        // 3.6), and its 500 m altitude shows as 1640.4 ft (500 / 0.3048).
        service.onLocationChanged(fix);
        shadowOf(Looper.getMainLooper()).idle();
        TextView speed = panel.findViewById(R.id.p07speed);
        assertEquals("36.0", speed.getText().toString());
        assertEquals("1640.4", ((TextView) panel.findViewById(R.id.p07altgps)).getText().toString());

        speedUnit.setSelection(2);                                    // kts
        shadowOf(Looper.getMainLooper()).idle();
        // After switching to kts, 10 × 1.9438445 = 19.44 is shown as 19.4.
        assertEquals("19.4", speed.getText().toString());
    }

    @Test
    public void unitFunctionsFollowTheUnitListsAndConvertBack() {
        Resources res = app().getResources();
        float[] speed = {1F, 3.6F, 1.9438445F, 2.2369363F};           // 1 m/s in m/s, km/h, kts, mph
        // Each factor array must have as many entries as its unit list, so a unit added to the
        // resources without a factor here fails.
        assertEquals(speed.length, res.getStringArray(R.array.spinner_speed).length);
        for (int i = 0; i < speed.length; i++) {
            assertEquals(speed[i], Act07_Panel.adaptUnitSpeed(1F, i), 1e-5);
            // 7.5 converted to unit i and back must return 7.5 within 1e-5.
            assertEquals(7.5F, Act07_Panel.adaptUnitSpeedReverse(Act07_Panel.adaptUnitSpeed(7.5F, i), i), 1e-5);
        }
        // 1852 m is one nautical mile, so index 2 gives exactly 1.
        float[] distance = {1852F, 1.852F, 1F, 1.1507794F};           // 1852 m in m, km, NM, mile
        assertEquals(distance.length, res.getStringArray(R.array.spinner_distance).length);
        for (int i = 0; i < distance.length; i++) {
            assertEquals(distance[i], Act07_Panel.adaptUnitDistance(1852F, i), 1e-5);
            assertEquals(7.5F, Act07_Panel.adaptUnitDistanceReverse(Act07_Panel.adaptUnitDistance(7.5F, i), i), 1e-5);
        }
        float[] volume = {3.785411784F, 1F};                           // one US gallon in l, US gal
        assertEquals(volume.length, res.getStringArray(R.array.spinner_volume).length);
        for (int i = 0; i < volume.length; i++) {
            assertEquals(volume[i], Act07_Panel.adaptUnitVolume(3.785411784F, i), 1e-5);
            assertEquals(7.5F, Act07_Panel.adaptUnitVolumeReverse(Act07_Panel.adaptUnitVolume(7.5F, i), i), 1e-5);
        }
        // the lists with two entries: index 1 is the other unit
        for (int list : new int[]{R.array.spinner_height, R.array.spinner_qnh, R.array.spinner_climb, R.array.spinner_rot,
                R.array.spinner_frequ}) assertEquals(2, res.getStringArray(list).length);
        assertEquals(100.0, Act07_Panel.adaptUnitHeight(100, 0), 1e-9);
        // Index 0 leaves metres unchanged and index 1 gives feet, so 100 m is 328.084 ft.
        assertEquals(328.084, Act07_Panel.adaptUnitHeight(100, 1), 1e-3);                // ft
        assertEquals(1013.25, Act07_Panel.qnh_output(1013.25, 0), 1e-9);
        // 1013.25 hPa comes out as 29.92 inHg, rounded to two places.
        assertEquals(29.92, Act07_Panel.qnh_output(1013.25, 1), 1e-9);                   // inHg
        // A climb of 1 m/s is 60 × 3.2808 = 196.85 ft/min.
        assertEquals(196.85039F, Act07_Panel.getClimbRateValue(1F, 1), 1e-3);            // ft/min
        assertEquals("ft/min", Act07_Panel.getClimbRateUnit(1));
        // 3° per second over 60 s gives 180° per minute.
        assertEquals(180F, Act07_Panel.adaptUnitRot(3F, 1), 1e-5);                        // per minute
        assertEquals("\u00b0/min", Act07_Panel.getRotUnit(1));
        // Positions get five decimals and a hemisphere letter. With the last argument 1, a
        // negative value is marked W.
        assertEquals("48.10000\u00b0 N", Act07_Panel.adaptUnitPos(48.1, 0, 0));
        assertEquals("11.50000\u00b0 W", Act07_Panel.adaptUnitPos(-11.5, 0, 1));
    }
}
