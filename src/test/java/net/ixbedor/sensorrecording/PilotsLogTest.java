package net.ixbedor.sensorrecording;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import net.ixbedor.sensorrecording.functions.PilotsLog;
import net.ixbedor.sensorrecording.stacks.PilotData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Pilot's log: GPS fixes reach PilotsLog through GeoData.setGeoValues, as the service and the CSV
 * replay send them. Default thresholds: block 5.144 m/s (10 kts), flight 25.722 m/s (50 kts).
 */
@RunWith(RobolectricTestRunner.class)
public class PilotsLogTest extends AppTest {
    // 2024-05-01 12:00:00 UTC, airport EDDF
    private static final long T0 = 1714564800000L;
    /**
     * The position never changes, so only time and speed move the log through its phases, and
     * every row names the same airport.
     */
    private static final double LAT = 50.0379326, LON = 8.5621518;

    /** The log keeps its session in statics: a test starts it as a new process would. */
    private void newProcess() throws Exception {
        // These statics are set by reflection back to their initial values. Otherwise the phase
        // and counters of an earlier test would carry over.
        Object[][] fresh = {{"phase", 0}, {"taxiCounter", 0}, {"pilotActive", false},
                {"firstRun", true}, {"suppressNextStart", false}};
        for (Object[] f : fresh) {
            Field field = PilotsLog.class.getDeclaredField((String) f[0]);
            field.setAccessible(true);
            field.set(null, f[1]);
        }
        // the service's start (SensorService.onStartCommand)
        PilotsLog.closePilotData(false, 1);
    }

    /** One GPS fix at T0 + seconds with the given speed in m/s, handed on as the service does. */
    private void fix(int seconds, float speed) {
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLatitude(LAT);
        loc.setLongitude(LON);
        // 1000L keeps the product a long: milliseconds after T0.
        loc.setTime(T0 + seconds * 1000L);
        loc.setSpeed(speed);
        // The same call the service makes for each GPS position, so the log sees exactly what a
        // recording would feed it.
        SensorService.gpsData.setGeoValues(app(), loc, 0F, false, 0, true, 0, 0, true);
    }

    /** The rows of the stack as "phase nr time", touch-and-go shown as the app shows it. */
    private List<String> rows() {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < PilotsLog.pilotStack.getSize(); i++) {
            PilotData d = PilotsLog.pilotStack.getEntry(i);
            // The touchAndGo flag overrides the phase for the label.
            String phase = PilotsLog.phaseText[d.touchAndGo ? PilotsLog.indexTouchAndGo : d.phase];
            list.add(phase + " " + d.nr + " " + d.stringUTC);
        }
        return list;
    }

    @Test
    public void flightGivesLogRowsOnScreenAndInFile() throws Exception {
        File specials = appFile("SensorSpecials.ini");
        // Written before the launcher starts, so the launcher reads it.
        Files.write(specials.toPath(), "pilot=true\n".getBytes(StandardCharsets.UTF_8));
        Act01_Sensors launcher = startLauncher();
        Act12_PilotsLog screen = openMenu(launcher, R.id.button12);
        newProcess();

        // Default thresholds: 8 m/s is above block 5.144; 30 is above 1.05 × 25.722 = 27.0; 20 is
        // below 0.95 × 25.722 = 24.4; 3 is below block.
        fix(0, 0F);           // 12:00 standing
        fix(60, 8F);          // 12:01 taxi: off block
        fix(300, 30F);        // 12:05 start
        fix(1800, 20F);       // 12:30 landing
        fix(1980, 3F);        // 12:33 on block
        PilotsLog.closePilotData(true, 1);   // the service's end (SensorService.onDestroy)
        // One second lets the screen redraw the table.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        TableLayout table = screen.findViewById(R.id.PilotTable);
        // Flight time 12:05 to 12:30 = 00:25, block time 12:01 to 12:33 = 00:32. Only the first
        // row carries the airport's name.
        String[][] expected = {{"Off Block", "1", "12:01", "EDDF", "Frankfurt Main"},
                {"Start", "1", "12:05", "EDDF"}, {"Landing", "1", "12:30", "EDDF"},
                {"Flight Time", "1", "00:25"}, {"Block Time", "1", "00:32"},
                {"On Block", "1", "12:33", "EDDF"}, {"Total Flights", "1", "00:25"},
                {"Total Blocks", "1", "00:32"}, {"Landings", "1"}};
        // Child 0 is the header row, hence +1 on the count and k + 1 for each row.
        assertEquals(expected.length + 1, table.getChildCount());
        for (int k = 0; k < expected.length; k++) {
            TableRow row = (TableRow) table.getChildAt(k + 1);
            for (int c = 0; c < expected[k].length; c++)
                assertEquals("row " + k, expected[k][c], ((TextView) row.getChildAt(c)).getText().toString());
        }
        assertEquals("2024-05-01", ((TextView) screen.findViewById(R.id.date2)).getText().toString());

        // The file is named by the date of the GPS times, not by the day the test runs.
        String log = new String(Files.readAllBytes(appFile("Y_2024-05-01_PilotsLog.txt").toPath()),
                StandardCharsets.UTF_8);
        assertTrue(log, log.startsWith("threshold block:\t10.0 kts\nthreshold flight:\t50.0 kts\n"
                + "pilot's log, date:\t2024-05-01\n"));
        assertTrue(log, log.contains("Off Block 1: 12:01 UTC EDDF (Frankfurt Main)\n"));
        assertTrue(log, log.contains("Start 1: 12:05 UTC EDDF (Frankfurt Main)\n"
                + "Landing 1: 12:30 UTC EDDF (Frankfurt Main)\nFlight Time 1: 00:25\n"));
        assertTrue(log, log.contains("On Block 1: 12:33 UTC EDDF (Frankfurt Main)\n"));
        // The file ends with the landings count and an empty line.
        assertTrue(log, log.endsWith("Landings 1: \n\n"));
    }

    @Test
    public void typedThresholdsNeedFivePercentAboveForStartAndBelowForLanding() throws Exception {
        Act12_PilotsLog screen = openMenu(startLauncher(), R.id.button12);
        EditText block = screen.findViewById(R.id.edittext0);
        // 5 kts × 0.5144 = 2.572 m/s.
        block.setText("5");                   // kts: 2.572 m/s
        block.onEditorAction(EditorInfo.IME_ACTION_DONE);
        EditText flight = screen.findViewById(R.id.edittext1);
        flight.setText("40");                 // kts: 20.578 m/s
        flight.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // After Done the field is written back with one decimal.
        assertEquals("40.0", flight.getText().toString());
        newProcess();
        fix(0, 2.5F);         // below the block threshold
        assertEquals(0, PilotsLog.pilotStack.getSize());
        fix(60, 2.6F);        // off block
        // 1.05 × 20.578 = 21.61: 21.5 stays below it and 21.7, two lines down, goes above.
        fix(120, 21.5F);      // above 20.578 but below 1.05 * 20.578
        assertEquals(List.of("Off Block 1 12:01"), rows());
        fix(180, 21.7F);      // start
        // 0.95 × 20.578 = 19.55: 19.6 stays above it and 19.5 falls below.
        fix(900, 19.6F);      // below 20.578 but above 0.95 * 20.578
        assertEquals(List.of("Off Block 1 12:01", "Start 1 12:03"), rows());
        fix(960, 19.5F);      // landing
        // Flight time 12:03 to 12:16 = 00:13.
        assertEquals(List.of("Off Block 1 12:01", "Start 1 12:03", "Landing 1 12:16", "Flight Time 1 00:13"),
                rows());
        fix(1020, 30F);       // started again and the recording ends in the air
        PilotsLog.closePilotData(true, 1);
        // Ending above the flight threshold closes the log with this row: number -1 and an empty
        // time.
        assertEquals("Recording aborted -1 ", rows().get(rows().size() - 1));
    }

    @Test
    public void touchAndGoAndItsBounceAreJoinedIntoOneFlight() throws Exception {
        startLauncher();
        newProcess();
        fix(60, 8F);          // 12:01 off block
        fix(300, 30F);        // 12:05 start
        fix(1800, 20F);       // 12:30 landing
        // 50 s after the landing, which is less than a minute.
        fix(1850, 30F);       // 12:30:50 start again within a minute: touch and go
        // The touch and go splits the session: block time 12:01 to 12:30 = 00:29, a split row, and
        // flight 2 starts at once.
        assertEquals(List.of("Off Block 1 12:01", "Start 1 12:05", "Landing 1 12:30", "Flight Time 1 00:25",
                "Block Time 1 00:29", "Split Time 1 12:30", "Touch & Go 2 12:30"), rows());
        fix(1880, 20F);       // 12:31:20 down again at once: the touch and go was chatter
        // 30 s later the speed is down again. The split and the touch and go are dropped, the
        // landing moves to 12:31, and flight time grows to 00:26.
        assertEquals(List.of("Off Block 1 12:01", "Start 1 12:05", "Landing 1 12:31", "Flight Time 1 00:26"),
                rows());
    }

    @Test
    public void shortFlightSuppressesTheNextStart() throws Exception {
        startLauncher();
        newProcess();
        fix(60, 8F);          // 12:01 off block
        fix(300, 30F);        // 12:05 start
        // Only 30 s above the threshold: no landing row is written.
        fix(330, 20F);        // 12:05:30 below again: no landing row
        fix(360, 30F);        // 12:06 the next start is dropped
        assertEquals(List.of("Off Block 1 12:01", "Start 1 12:05"), rows());
        fix(2400, 20F);       // 12:40 landing of the one flight
        // The one flight lands at 12:40: 35 minutes after 12:05.
        assertEquals(List.of("Off Block 1 12:01", "Start 1 12:05", "Landing 1 12:40", "Flight Time 1 00:35"),
                rows());
    }
}
