/*
 * Feeds fixed METAR and TAF texts into PeriodicMeteo's static fields and marks both as present in
 * FileHandler. It then reads the decoded lines the meteo screen shows after one second of its
 * clock, so the decoder is checked without any network.
 */
package net.ixbedor.sensorrecording;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import net.ixbedor.sensorrecording.handlers.FileHandler;
import net.ixbedor.sensorrecording.handlers.PeriodicMeteo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** The METAR/TAF decoder of the meteo screen, fed with reports as the poller stores them. */
@RunWith(RobolectricTestRunner.class)
public class MetarDecodeTest extends AppTest {

    @Test
    public void metarAndTafTokensAreDecoded() {
        Act14_Meteo screen = openMenu(startLauncher(), R.id.button14);
        shadowOf(Looper.getMainLooper()).idle();     // the poller's first run: airport chosen, flags reset
        // The reports are set only after the poller's first run, because that run would otherwise
        // reset them.
        PeriodicMeteo.metarRawText = "EDDF 011150Z 27015G25KT 4000 -SHRA BKN012CB 15/08 Q1013 NOSIG RMK AO2 SLP013";
        PeriodicMeteo.tafRawText = "TAF EDDF 011100Z 0112/0218 24010KT 9999 SCT030 BECMG 0114/0116 BR"
                + " PROB30 TEMPO 0118/0120 TSRA XYZ12";
        FileHandler.metarExists = true;
        FileHandler.tafExists = true;
        // One second on the main looper lets the screen's redraw decode both texts into
        // metarDecData2 and tafDecData2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        String metar = ((TextView) screen.findViewById(R.id.metarDecData2)).getText().toString();
        // Each expected piece carries its surrounding line breaks, so every token must be decoded
        // onto a line of its own. For example, Q1013 must give 1013 hPa and 29.91 inHg.
        for (String line : new String[]{"EDDF = ICAO code\n",
                "\nwind: 270\u00b0 15 kts (27 km/h), gusts 25 kts (46 km/h)\n",
                "\nvisibility = 4000  m\n", "\nlight shower rain \n",
                "\nclouds: broken 1200 ft (cumulonimbus)\n",
                "\ntemperature = 15\u00b0C, ISA deviation = +0\u00b0C\ndew point = 8\u00b0C, rel. humidity = 63%\n",
                "\nQNH = 1013 hPa = 29.91 inHg\n",
                "\ntrend: no significant changes within the next 2 hours\n"})
            assertTrue(metar, metar.contains(line));
        // the remarks are shown once, as one line, and not decoded token by token
        assertTrue(metar, metar.endsWith("\nremarks: AO2 SLP013\n") && !metar.contains("(??)"));
        String taf = ((TextView) screen.findViewById(R.id.tafDecData2)).getText().toString();
        // Unlike the METAR remarks, the unknown TAF token XYZ12 is echoed on its own line and
        // marked with (??).
        for (String line : new String[]{"TAF = report type\nEDDF = ICAO code\n", "\nForecast from ",
                "\nwind: 240\u00b0 10 kts (18 km/h)\n", "\nvisibility = 10 km or more\n",
                "\nclouds: scattered 3000 ft\n", "\nbecoming\n", "\nmist \n",
                "\nprobability 30%\ntemporary\n", "\nthunderstorm rain \nXYZ12 (??)\n"})
            assertTrue(taf, taf.contains(line));
    }
}
