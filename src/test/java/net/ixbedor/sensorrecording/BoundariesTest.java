/*
 * Writes recorded csv and kml files for three dates of the current year into the app's file area,
 * starts the launcher and checks the bounding box that Act01_Sensors.bdStack holds for each date,
 * including which file supplies it. The static helpers build file contents in the recording's
 * layouts. entry looks a date up in the shared static stack, and assertBox compares its corners.
 * The test then opens the chart screen, finds its MapView in the view tree and checks that each
 * RectOverlay is labelled with the number of stack entries of this year. The files are written
 * before startLauncher, since the stack is filled after the app starts.
 */
package net.ixbedor.sensorrecording;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import net.ixbedor.sensorrecording.functions.TimeFunctions;
import net.ixbedor.sensorrecording.handlers.FileHandler;
import net.ixbedor.sensorrecording.overlays.RectOverlay;
import net.ixbedor.sensorrecording.stacks.BdValues;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.RobolectricTestRunner;

import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Job 27: at the start of the app the bounding boxes of the recorded files fill bdStack, one per
 * date (GPS kml before csv before network kml), and the map draws them.
 */
@RunWith(RobolectricTestRunner.class)
public class BoundariesTest extends AppTest {
    /**
     * Used by the static helpers to format the time fields of csv lines and the start and stop
     * infos of the kml tracks.
     */
    private static final TimeFunctions tf = new TimeFunctions();
    // the map shows the boxes of the dates that match the default filter "<year>.*kml"
    private static final String YEAR = new SimpleDateFormat("yyyy", Locale.US).format(new Date());

    /**
     * Overwrites the named file in the app's file area. try-with-resources closes the writer, so
     * the content is on disk before the launcher starts.
     */
    private void write(String name, String content) throws IOException {
        try (FileWriter w = new FileWriter(appFile(name))) {
            w.write(content);
        }
    }

    /**
     * Builds one csv data line: the time fields for time 0, then longitude and latitude with eight
     * decimals, altitude 100, the provider, and fixed accuracy, course, speed, distance and climb
     * rate. Locale.US keeps a decimal point, so a comma never appears next to the ';' separators.
     */
    private static String geo(double lon, double lat, String provider) {
        return "geo" + tf.beginOfLine(0L, ";") + String.format(Locale.US,
                ";%1.8f;%1.8f;100.000;%s;5.000;90.000;10.000;0.000;0.000\n", lon, lat, provider);
    }

    /**
     * Builds a csv file with a header block and three locations: two GPS points 0.1 degree apart
     * and one network point 5 degrees below both. For csv(9.0, 48.0) the GPS box runs from 48.0 to
     * 48.1 and from 9.0 to 9.1. The test's expected size of 0.1 holds only if the network point is
     * left out.
     */
    private static String csv(double lon, double lat) {
        return " \nheader;start\n"
                + "geo;time;excel time;lon;lat;alt;provider;accuracy;course;speed;distance;climb rate GPS\n"
                + "header;end\n"
                + geo(lon, lat, "gps") + geo(lon + 0.1, lat + 0.1, "gps") + geo(lon - 5, lat - 5, "net");
    }

    /** A track from (lon, lat) to (lon + 0.2, lat + 0.2) as the recording writes it. */
    private static String kml(double lon, double lat) {
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
                .append("<kml xmlns=\"http://www.opengis.net/kml/2.2\">\n  <Document>\n\n    <Placemark>\n")
                .append("      <Info>SensorRecording</Info>\n")
                .append("      <Info>Start at ").append(tf.timeToStringUTC(0L)).append("</Info>\n")
                .append("      <Info>UpdateRate 1000 msec</Info>\n")
                .append("      <Style>\n      <LineStyle>\n        <color>0xff0000ff</color>\n")
                .append("        <width>4</width>\n      </LineStyle>\n      </Style>\n")
                .append("      <LineString>\n        <extrude>0</extrude>\n        <tessellate>0</tessellate>\n")
                .append("        <altitudeMode>clampToGround</altitudeMode>\n        <coordinates>\n\n");
        // Adds k / 10.0 to both coordinates for k = 0, 1, 2. For kml(6.0, 51.0) the points are
        // (6.0, 51.0), (6.1, 51.1) and (6.2, 51.2), which gives a box of size 0.2.
        for (int k = 0; k < 3; k++) {
            b.append(String.format(Locale.US, "%1.8f,%1.8f,%1.3f\n", lon + k / 10.0, lat + k / 10.0, 100.0));
        }
        return b.append("\n        </coordinates>\n      </LineString>\n")
                .append("      <Info>Stop2 at ").append(tf.timeToStringUTC(2000L)).append("</Info>\n")
                .append("      <Info>Stop at ").append(tf.timeToString(2000L, tf.getOffsetFromUTC())).append("</Info>\n")
                .append("      <Info>Comment: Recording stopped</Info>\n    </Placemark>\n\n")
                .append("  </Document>\n</kml>\n").toString();
    }

    /**
     * Searches the static stack by date and returns null while the date has no entry. The waitFor
     * condition relies on that null.
     */
    private static BdValues entry(String date) {
        for (int i = 0; i < Act01_Sensors.bdStack.getSize(); i++) {
            BdValues bd = Act01_Sensors.bdStack.getEntry(i);
            if (bd.date.equals(date)) return bd;
        }
        return null;
    }

    /**
     * Bottom-left must equal (lat, lon), and top-right adds size to each, within 1e-6. Latitude
     * comes before longitude here, the reverse of the csv and kml helpers.
     */
    private static void assertBox(String date, String provider, double lat, double lon, double size) {
        BdValues bd = entry(date);
        assertNotNull(date, bd);
        assertEquals(date, provider, bd.provider);
        assertEquals(date, lat, bd.bottomLeft.getLatitude(), 1e-6);
        assertEquals(date, lon, bd.bottomLeft.getLongitude(), 1e-6);
        assertEquals(date, lat + size, bd.topRight.getLatitude(), 1e-6);
        assertEquals(date, lon + size, bd.topRight.getLongitude(), 1e-6);
    }

    /**
     * Searches the view tree depth first and returns the first MapView found, or null if there is
     * none.
     */
    private static MapView findMap(View v) {
        if (v instanceof MapView) return (MapView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                MapView m = findMap(((ViewGroup) v).getChildAt(i));
                if (m != null) return m;
            }
        }
        return null;
    }

    @Test
    public void recordedFilesGiveOneBoxPerDateOnTheMap() throws Exception {
        // Every date starts with YEAR, so under the default filter all three boxes belong on the
        // map.
        String d1 = YEAR + "-03-11", d2 = YEAR + "-03-12", d3 = YEAR + "-03-13";
        write(d1 + "_SensorData.csv", csv(7.0, 50.0));
        write(d1 + "_SensorPosGPS.kml", kml(6.0, 51.0));
        write(d1 + "_SensorPosNet.kml", kml(5.0, 52.0));
        write(d2 + "_SensorData.csv", csv(9.0, 48.0));
        write(d2 + "_SensorPosNet.kml", kml(8.0, 47.0));
        write(d3 + "_SensorPosNet.kml", kml(4.0, 46.0));

        // The stack is filled after start, so the test waits up to 10000 ms for the last date to
        // get an entry.
        Act01_Sensors act = startLauncher();
        waitFor(() -> entry(d3) != null, 10000);

        assertBox(d1, "gps", 51.0, 6.0, 0.2);      // the GPS track wins
        assertBox(d2, "gps", 48.0, 9.0, 0.1);      // then the GPS fixes of the csv file
        assertBox(d3, "net", 46.0, 4.0, 0.2);      // a network track when nothing else exists
        // Three files were written for d1, and count must equal that number.
        assertEquals(3, entry(d1).count);

        // the map draws every box of the dates that match the filter
        assertTrue(FileHandler.mapBoolean[FileHandler.indexGeoBoundary]);
        // Opening the chart screen builds its map. The overlay label must count every stack entry
        // whose date starts with YEAR, and the loop below counts them the same way.
        Act06_Chart chart = openMenu(act, R.id.button06);
        MapView map = findMap(chart.getWindow().getDecorView());
        assertNotNull(map);
        int shown = 0;
        for (int i = 0; i < Act01_Sensors.bdStack.getSize(); i++) {
            if (Act01_Sensors.bdStack.getEntry(i).date.startsWith(YEAR)) shown++;
        }
        // At least one RectOverlay must be present, and each one must carry that label.
        boolean drawn = false;
        for (Overlay o : map.getOverlays()) {
            if (o instanceof RectOverlay) {
                drawn = true;
                assertEquals("GeoBounds Stack (" + shown + " elements)", ((RectOverlay) o).getId());
            }
        }
        assertTrue(drawn);
    }
}
