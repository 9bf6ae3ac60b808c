package net.ixbedor.sensorrecording;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.location.Location;
import android.location.LocationManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import net.ixbedor.sensorrecording.functions.AirportData;
import net.ixbedor.sensorrecording.handlers.FileHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The built-in airport list: the airport of a position and the search by code or name. */
@RunWith(RobolectricTestRunner.class)
public class AirportDataTest extends AppTest {
    /**
     * Metres to degrees of latitude, for example 7900 m north is 7900 / 111120, about 0.0711
     * degrees.
     */
    private static final double M2DEG = 1 / 111120.0;    // the list's metres per degree of latitude

    /** getLocData of a fix at 12:34:56 UTC, the given metres north of an airport. */
    private String[] locData(String icao, double metresNorth) {
        AirportData airport = AirportData.getAirportData(icao);
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLatitude(airport.latitude + metresNorth * M2DEG);
        loc.setLongitude(airport.longitude);
        loc.setTime(1714566896000L);
        return AirportData.getLocData(app(), loc, false);
    }

    @Test
    public void nearestAirportCountsWithinTwiceItsGuessedRunway() {
        startLauncher();
        // Out of range, the time is still given, and both code and name are questionMarks.
        String[] none = {"12:34", AirportData.questionMarks, AirportData.questionMarks};
        // "Flughafen": 4000 m runway
        assertArrayEquals(new String[]{"12:34", "EDDF", "Frankfurt Main"}, locData("EDDF", 7900));
        // 7900 and 8100 m lie 100 m on either side of the limit of 2 × 4000 = 8000 m.
        assertArrayEquals(none, locData("EDDF", 8100));
        // with an IATA code: 2000 m
        assertArrayEquals(new String[]{"12:34", "EDAC", "Leipzig-Altenburg"}, locData("EDAC", 3900));
        assertArrayEquals(none, locData("EDAC", 4100));
        // no IATA code: 1000 m
        assertArrayEquals(new String[]{"12:34", "EDFE", "Frankfurt-Egelsbach"}, locData("EDFE", -1900));
        assertArrayEquals(none, locData("EDFE", -2100));
    }

    @Test
    public void typedAirportIsFoundByIataOrName() {
        Act14_Meteo meteo = openMenu(startLauncher(), R.id.button14);
        EditText field = meteo.findViewById(R.id.manualICAOcode);
        // IATA code, part of the name; with no match the typed code is kept
        String[][] typedFound = {{"FRA", "EDDF"}, {"egelsbach", "EDFE"}, {"xyzq", "XYZQ"}};
        for (String[] tf : typedFound) {
            field.setText(tf[0]);
            field.onEditorAction(EditorInfo.IME_ACTION_DONE);
            // The found code goes both into meteoText[0] and back into the field.
            assertEquals(tf[1], FileHandler.meteoText[0]);
            assertEquals(tf[1], field.getText().toString());
        }
    }
}
