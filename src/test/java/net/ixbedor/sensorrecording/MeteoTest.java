/*
 * Runs the meteo screen against the WeatherServer helper on port 443. A map centre written to
 * SensorSettings.ini picks the nearest airport, and the poller fetches that airport's METAR and
 * TAF. A typed ICAO code then switches the reports to another airport. The fetches run off the
 * main thread, so the code waits on FileHandler and PeriodicMeteo statics, then ticks the screen's
 * clock to redraw the views it reads.
 */
package net.ixbedor.sensorrecording;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import net.ixbedor.sensorrecording.handlers.FileHandler;
import net.ixbedor.sensorrecording.handlers.PeriodicMeteo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileWriter;
import java.time.Duration;

/** Job 17: METAR and TAF from the weather stand-in (stubs/WeatherServer.java, stubs/data/metar.txt). */
@RunWith(RobolectricTestRunner.class)
public class MeteoTest extends AppTest {

    @Test
    public void meteoShowsReportsOfNearestAndTypedAirport() throws Exception {
        // Passes the stubs directory and its data folder to the helper, then waits up to 30 s for
        // the port so the first poll finds it listening.
        startStandIn("WeatherServer", STUBS_DIR.toString(), "stubs/data");
        waitForPort(443, 30000);
        // the map centre the map screen keeps in the settings: near Frankfurt, nearest airport EDDF
        try (FileWriter settings = new FileWriter(appFile("SensorSettings.ini"))) {
            // Written before the launcher starts, so the settings read at start supply the map
            // centre as latitude and longitude.
            settings.write("md00=50.05\nmd01=8.60\n");
        }
        Act14_Meteo meteo = openMenu(startLauncher(), R.id.button14);

        waitFor(() -> FileHandler.metarExists && FileHandler.tafExists
                && PeriodicMeteo.metarRawText.startsWith("EDDF"), 20000);
        // The QNH comes from the Q group of the fetched METAR, Q1018 here.
        assertEquals(1018.0, FileHandler.QNHvalue, 1e-9);
        tick();
        assertTrue(text(meteo, R.id.metarAirport2).contains("EDDF  FRA"));
        assertTrue(text(meteo, R.id.metarRawData2).endsWith("18/09 Q1018 NOSIG"));
        String minutes = text(meteo, R.id.metarRawData3);
        // The first word of metarRawData3 is the report's age in minutes. A value under 30 without
        // the expired mark shows the report counts as current.
        int age = Integer.parseInt(minutes.split(" ")[0]);
        assertTrue(minutes, age < 30 && !minutes.contains("expired"));
        assertTrue(text(meteo, R.id.metarDecData2).contains("EDDF = ICAO code"));
        assertTrue(text(meteo, R.id.tafRawData2).contains("FEW035\nBECMG 1517/1519 VRB03KT\nTEMPO"));
        assertFalse(text(meteo, R.id.tafDecData2).contains("not available"));
        assertTrue(text(meteo, R.id.sourcePosition2).matches("(?s)map center\nsunrise sunset.*\n\\d\\d:\\d\\d    \\d\\d:\\d\\d    \\(UTC\\).*"));

        EditText icao = meteo.findViewById(R.id.manualICAOcode);
        icao.setText("eddm");
        // The done action makes the screen take the code, which it stores upper-cased, so eddm
        // becomes EDDM.
        icao.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("EDDM", FileHandler.meteoText[0]);
        waitFor(() -> FileHandler.metarExists && PeriodicMeteo.metarRawText.startsWith("EDDM"), 20000);
        // The new airport's report replaces the QNH, now from Q1021.
        assertEquals(1021.0, FileHandler.QNHvalue, 1e-9);
        tick();
        assertTrue(text(meteo, R.id.metarRawData2).endsWith("CAVOK 20/07 Q1021 NOSIG"));
    }

    /** One tick of the screen's 1-s clock, which redraws it. */
    private void tick() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static String text(Act14_Meteo meteo, int id) {
        return ((TextView) meteo.findViewById(id)).getText().toString();
    }
}
