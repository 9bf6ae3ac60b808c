package net.ixbedor.sensorrecording;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import net.ixbedor.sensorrecording.overlays.GroundOverlay2;
import net.ixbedor.sensorrecording.overlays.WeatherOverlay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

/** Job 9, weather images: the discrete-weather map loads them from the stand-in (stubs/WeatherServer.java). */
@RunWith(RobolectricTestRunner.class)
public class WeatherMapTest extends AppTest {

    @Test
    public void satelliteImageOfQuarterHourBeforeIsLoadedWhenCurrentIsMissing() throws Exception {
        // the stand-in's data folder holds the reports of stubs/data and the infrared image of the
        // quarter hour before the current one only
        long quarter = 15 * 60 * 1000L;
        long time = System.currentTimeMillis() / quarter * quarter - quarter;
        SimpleDateFormat name = new SimpleDateFormat("yyyyMMddHHmm");
        name.setTimeZone(TimeZone.getTimeZone("UTC"));
        File data = new File(STUBS_DIR, "weather-data");
        File infrared = new File(data, "meteoplaza/satellite-europe-infrared");
        infrared.mkdirs();
        for (File old : infrared.listFiles()) old.delete();
        Files.copy(new File("stubs/data/metar.txt").toPath(), new File(data, "metar.txt").toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        Files.copy(new File("stubs/data/meteoplaza/satellite-europe-infrared/202506151200.jpg").toPath(),
                new File(infrared, name.format(time) + ".jpg").toPath(), StandardCopyOption.REPLACE_EXISTING);
        startStandIn("WeatherServer", STUBS_DIR.toString(), data.toString());
        waitForPort(443, 30000);
        // no location source yet, as in a new process (earlier tests in this JVM may leave a fix)
        Act01_Sensors.globalLocOrigin = 0;
        Act01_Sensors.globalLocValid = false;
        // the map centred near Frankfurt, map type 9 = DISCRETE_WEATHER in MapTileSource's list, whose
        // infrared images are on by default
        try (FileWriter settings = new FileWriter(appFile("SensorSettings.ini"))) {
            settings.write("md00=50.05\nmd01=8.60\nmi01=9\n");
        }
        Act06_Chart chart = openMenu(startLauncher(), R.id.button06);
        MapView mapView = chart.findViewById(R.id.mapview);
        WeatherOverlay weather = null;
        for (Overlay overlay : mapView.getOverlays()) {
            if (overlay instanceof WeatherOverlay) weather = (WeatherOverlay) overlay;
        }
        assertNotNull(weather);

        weather.draw(new Canvas(), mapView, false);   // the map's draw pass starts the download
        waitFor(() -> Act01_Sensors.wdStack.noOfDownloadedMaps() == 6, 30000);
        int images = 0;
        for (Overlay overlay : mapView.getOverlays()) {
            if (overlay instanceof GroundOverlay2) {
                Bitmap image = ((GroundOverlay2) overlay).getImage();
                assertEquals(64, image.getWidth());
                assertEquals(40, image.getHeight());
                images++;
            }
        }
        assertEquals(6, images);
        SimpleDateFormat shown = new SimpleDateFormat("yyyy-MM-dd HH:mm 'UTC'");
        shown.setTimeZone(TimeZone.getTimeZone("UTC"));
        assertEquals(shown.format(time), WeatherOverlay.timeForAct06);
        assertEquals(1, WeatherOverlay.tlsStatus);   // through the trusted HTTPS connection
    }
}
