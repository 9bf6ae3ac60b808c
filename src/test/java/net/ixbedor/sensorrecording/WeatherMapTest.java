package net.ixbedor.sensorrecording;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import net.ixbedor.sensorrecording.handlers.FileHandler;

import net.ixbedor.sensorrecording.overlays.GroundOverlay2;
import net.ixbedor.sensorrecording.overlays.WeatherOverlay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

/** Job 9, weather images: the discrete-weather map loads them from the stand-in (stubs/WeatherServer.java). */
@RunWith(RobolectricTestRunner.class)
public class WeatherMapTest extends AppTest {

    private MapView mapView;
    private WeatherOverlay weather;
    private long time;

    /**
     * The stand-in's data folder holds the reports of stubs/data and the infrared image of one
     * quarter hour only, the current one or one before; the map, centred near Frankfurt, shows map type 9
     * (DISCRETE_WEATHER in MapTileSource's list), whose infrared images are on by default.
     */
    private void openWeatherMap(File certDir, int quartersBack) throws Exception {
        long quarter = 15 * 60 * 1000L;
        time = System.currentTimeMillis() / quarter * quarter - quartersBack * quarter;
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
        startStandIn("WeatherServer", certDir.toString(), data.toString());
        waitForPort(443, 60000);
        try (FileWriter settings = new FileWriter(appFile("SensorSettings.ini"))) {
            settings.write("md00=50.05\nmd01=8.60\nmi01=9\n");
        }
        Act06_Chart chart = openMenu(startLauncher(), R.id.button06);
        mapView = chart.findViewById(R.id.mapview);
        for (Overlay overlay : mapView.getOverlays()) {
            if (overlay instanceof WeatherOverlay) weather = (WeatherOverlay) overlay;
        }
        assertNotNull(weather);
    }

    private int loadedImages() {
        int images = 0;
        for (Overlay overlay : mapView.getOverlays()) {
            // the weather overlay's own images ("Ground <index> = <name>")
            if (overlay instanceof GroundOverlay2 && ((GroundOverlay2) overlay).getId().startsWith("Ground ")
                    && ((GroundOverlay2) overlay).getImage() != null) {
                Bitmap image = ((GroundOverlay2) overlay).getImage();
                assertEquals(64, image.getWidth());
                assertEquals(40, image.getHeight());
                images++;
            }
        }
        return images;
    }

    @Test
    public void satelliteImageOfQuarterHourBeforeIsLoadedWhenCurrentIsMissing() throws Exception {
        openWeatherMap(STUBS_DIR, 1);
        weather.draw(new Canvas(), mapView, false);   // the map's draw pass starts the download
        waitFor(() -> Act01_Sensors.wdStack.noOfDownloadedMaps() == 6, 30000);
        assertEquals(6, loadedImages());
        SimpleDateFormat shown = new SimpleDateFormat("yyyy-MM-dd HH:mm 'UTC'");
        shown.setTimeZone(TimeZone.getTimeZone("UTC"));
        assertEquals(shown.format(time), WeatherOverlay.timeForAct06);
        assertEquals(1, WeatherOverlay.tlsStatus);   // through the trusted HTTPS connection
    }

    @Test
    public void untrustedCertificateAsksAndIgnoringItLoadsTheImages() throws Exception {
        // a certificate of its own that the test JVM's trust store does not hold
        // only the quarter hour before has an image: the client that ignores certificates moves
        // on to it too
        FileHandler.mapBoolean[8] = false;   // as in a new process: the settings hold no certificate choice
        openWeatherMap(new File(STUBS_DIR, "untrusted"), 1);
        FileHandler.mapBoolean[9] = false;
        weather.draw(new Canvas(), mapView, false);
        waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.checkbox_9) != null, 30000);
        assertEquals(2, WeatherOverlay.tlsStatus);
        // until Yes, the other maps of the run are fetched with certificates checked too
        assertTrue(FileHandler.mapBoolean[8]);
        assertEquals(0, loadedImages());

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(FileHandler.mapBoolean[8]);
        weather.draw(new Canvas(), mapView, false);   // the failed run asked for the next one at once
        // the refused status is kept, so all maps, the first too, come through the client that
        // ignores certificates
        waitFor(() -> Act01_Sensors.wdStack.noOfDownloadedMaps() == 6, 30000);
        assertEquals(6, loadedImages());
    }
}
