package net.ixbedor.sensorrecording;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 14: mean and standard deviation of GPS fixes on Act11_Statistics. */
@RunWith(RobolectricTestRunner.class)
public class StatisticsTest extends AppTest {

    private SensorService service;

    /** A fix for the recording, which takes one per update period (100 ms). */
    private void fix(String provider, double lat, double lon, double alt) throws InterruptedException {
        // Sleeping 150 ms exceeds the 100 ms update period, so every fix is recorded.
        Thread.sleep(150);
        Location loc = new Location(provider);
        loc.setLatitude(lat);
        loc.setLongitude(lon);
        loc.setAltitude(alt);
        loc.setAccuracy(4);
        loc.setSpeed(1);
        service.onLocationChanged(loc);
    }

    /** Mean latitude, longitude, altitude, their standard deviations (lat/lon in m) and the count. */
    private static String shown(Act11_Statistics screen) {
        StringBuilder s = new StringBuilder();
        for (int id : new int[]{R.id.f22value, R.id.f32value, R.id.f42value, R.id.f72value, R.id.f82value,
                R.id.f92value, R.id.f112value}) {
            s.append(((TextView) screen.findViewById(id)).getText()).append(' ');
        }
        return s.toString().trim();
    }

    @Test
    public void meanAndDeviationOfGpsFixesWithStopAndStart() throws Exception {
        Act01_Sensors launcher = startLauncher();
        service = startRecording(launcher);
        Act11_Statistics screen = openMenu(launcher, R.id.button11);
        screen.findViewById(R.id.buttonStop).performClick();
        // Stop followed by Start begins a new run with empty sums.
        screen.findViewById(R.id.buttonStart).performClick();    // a new run

        fix("gps", 48.0000, 11.0000, 100);
        fix("gps", 48.0001, 11.0002, 102);
        // A network fix between GPS fixes must change neither the means nor the count.
        fix("network", 48.5, 11.5, 500);                         // network fixes are not counted
        fix("gps", 48.0002, 11.0004, 104);
        shadowOf(Looper.getMainLooper()).idle();
        // deviations 0.0001 deg latitude = 11.112 m, 0.0002 deg longitude at 48 deg = 14.871 m
        String firstRun = "48.00010000 11.00020000 102.000 11.112 14.871 2.000 3";
        assertEquals(firstRun, shown(screen));

        screen.findViewById(R.id.buttonStop).performClick();
        // A fix taken while stopped must leave the shown statistics unchanged.
        fix("gps", 48.0010, 11.0010, 200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(firstRun, shown(screen));

        screen.findViewById(R.id.buttonStart).performClick();
        fix("gps", 48.0020, 11.0000, 50);
        fix("gps", 48.0022, 11.0000, 54);
        shadowOf(Looper.getMainLooper()).idle();
        // For latitudes 48.0020 and 48.0022 the deviation is √(2 × 0.0001²) = 0.0001414° × 111120
        // m = 15.715 m; for altitudes 50 and 54 it is √8 = 2.828.
        assertEquals("48.00210000 11.00000000 52.000 15.715 0.000 2.828 2", shown(screen));
        assertEquals(2, SensorService.gpsData.getCount());        // the track starts anew too
    }
}
