/*
 * Tests the speed and course histograms. One test records three fixes through the service, then
 * draws both views onto a recording Canvas subclass. It checks them in their default bar and polar
 * modes and again after both spinners are set to position 0. The other test puts fixes straight
 * into the shared GPS data and checks the bin counts and axis limits of a new HistoData. Drawing
 * sorts draw calls by paint colour, so bars can be compared with the peak of the line curve. Each
 * test idles the main looper before drawing, so that posted updates have reached the views.
 */
package net.ixbedor.sensorrecording;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;

import net.ixbedor.sensorrecording.views.HistoData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Job 13: speed and course histograms on Act10_Histo, and their binning (views/HistoData). */
@RunWith(RobolectricTestRunner.class)
public class HistoTest extends AppTest {

    /** What a histogram view draws: bars, lines by colour, circles and texts. */
    private static class Drawing extends Canvas {
        /**
         * A bar entry is {centre x, top, bottom}. A rectangle whose paint is not blue is filed as
         * red.
         */
        final List<float[]> blueBars = new ArrayList<>(), redBars = new ArrayList<>();
        final List<float[]> blueLines = new ArrayList<>(), redLines = new ArrayList<>();
        final List<String> texts = new ArrayList<>();
        int circles;

        @Override public void drawRect(float l, float t, float r, float b, Paint paint) {
            // A rectangle of zero or negative height is not recorded, so the bar lists count only
            // filled bins: one speed in one bin gives exactly one bar.
            if (b - t <= 0) return;     // empty bins
            (paint.getColor() == Color.BLUE ? blueBars : redBars).add(new float[]{(l + r) / 2, t, b});
        }
        /**
         * Only pure blue and pure red lines are kept. Lines in any other colour are ignored, so
         * the peak search sees only the data curves.
         */
        @Override public void drawLine(float x1, float y1, float x2, float y2, Paint paint) {
            if (paint.getColor() == Color.BLUE) blueLines.add(new float[]{x1, y1, x2, y2});
            if (paint.getColor() == Color.RED) redLines.add(new float[]{x1, y1, x2, y2});
        }
        /**
         * Only the number of circles matters: one in polar mode, none in linear mode.
         */
        @Override public void drawCircle(float x, float y, float radius, Paint paint) { circles++; }
        /**
         * Every label is collected, so the tests check for labels with contains and not by
         * position.
         */
        @Override public void drawText(String text, float x, float y, Paint paint) { texts.add(text); }
    }

    /**
     * Each call gives a fresh recorder, so results from an earlier draw never mix in.
     */
    private static Drawing draw(View view) {
        Drawing drawing = new Drawing();
        view.draw(drawing);
        return drawing;
    }

    /** The highest point of the lines of one colour. */
    private static float[] peak(List<float[]> lines) {
        // The search starts at y = Float.MAX_VALUE, so any endpoint is higher. Screen y grows
        // downwards, so the smallest y is the highest point. With no lines the result stays {0,
        // MAX_VALUE}.
        float[] top = {0, Float.MAX_VALUE};
        for (float[] l : lines) {
            // Both endpoints of every segment are checked. Because the comparison is strict, a tie
            // keeps the first point found.
            if (l[1] < top[1]) top = new float[]{l[0], l[1]};
            if (l[3] < top[1]) top = new float[]{l[2], l[3]};
        }
        return top;
    }

    /**
     * Longitude is fixed at 11.5. Speed is in m/s and bearing in degrees, so speed 10 is 36 km/h.
     */
    private static Location fix(double lat, float speed, float bearing) {
        Location loc = new Location("gps");
        loc.setLatitude(lat);
        loc.setLongitude(11.5);
        loc.setSpeed(speed);
        loc.setBearing(bearing);
        return loc;
    }

    @Test
    public void speedAndCourseHistogramsAsBarsPolarLinesAndLinear() throws Exception {
        Act01_Sensors launcher = startLauncher();
        SensorService service = startRecording(launcher);
        Act10_Histo screen = openMenu(launcher, R.id.button10);
        View speedView = screen.findViewById(R.id.aHistoView0);
        View courseView = screen.findViewById(R.id.aHistoView1);
        // The fixes are 0.0001 degrees of latitude apart, all at 10 m/s and course 90, so every
        // one lands in the same speed bin and course bin.
        for (int i = 0; i < 3; i++) {
            Thread.sleep(150);   // the recording takes one fix per update period
            service.onLocationChanged(fix(48.1 + 0.0001 * i, 10F, 90F));   // 36 km/h to the east
        }
        // Runs the posted work so both views hold the three fixes before they are drawn.
        shadowOf(Looper.getMainLooper()).idle();

        // defaults: bars, polar
        Drawing speed = draw(speedView);
        assertTrue(speed.texts.contains("3"));           // highest count
        assertTrue(speed.texts.contains("sog=36.0"));
        assertEquals(1, speed.blueBars.size());
        // The bar is kept so it can be compared with the line peak after the switch. Worked number
        // for the check below: 36 * 1.1F = 39.6, cast to 39, so the bar centre must sit at 36 / 39
        // ≈ 0.923 of the view width.
        float[] bar = speed.blueBars.get(0);
        // 36 km/h on an axis to 1.1 x 36 km/h
        assertEquals(36F / (int) (36 * 1.1F), bar[0] / speedView.getWidth(), 0.001);
        Drawing course = draw(courseView);
        assertTrue(course.texts.containsAll(Arrays.asList("N", "E", "S", "W", "cog=90.0")));
        assertEquals(1, course.circles);
        // The radius is 0.85 of half the smaller side; a 400 x 300 view gives 0.85 * 150 = 127.5.
        float radius = 0.85F * 0.5F * Math.min(courseView.getWidth(), courseView.getHeight());
        boolean east = false;
        // A red line ending within half a unit of (radius, 0), in the coordinates passed to
        // drawLine, points along the positive x axis from the origin. That direction is course 90,
        // east.
        for (float[] l : course.redLines) east |= Math.abs(l[2] - radius) < 0.5 && Math.abs(l[3]) < 0.5;
        assertTrue(east);

        ((Spinner) screen.findViewById(R.id.spinnerhi0)).setSelection(0);   // lines
        ((Spinner) screen.findViewById(R.id.spinnerhi1)).setSelection(0);   // linear
        // Runs the spinner selection handlers before the views are drawn again.
        shadowOf(Looper.getMainLooper()).idle();
        speed = draw(speedView);
        assertEquals(0, speed.blueBars.size());
        // The top of the blue curve must fall on the old bar's centre x and top y, within 0.01.
        assertEquals(bar[0], peak(speed.blueLines)[0], 0.01);
        assertEquals(bar[1], peak(speed.blueLines)[1], 0.01);
        course = draw(courseView);
        // Worked number for the check below: course 90 of a 0 to 360 axis is 90 / 360 = 0.25 of
        // the width.
        assertEquals(0, course.circles);
        // 90 degrees under the axis label 90, a quarter of the width
        assertEquals(0.25F, peak(course.redLines)[0] / courseView.getWidth(), 0.0001);
    }

    @Test
    public void binsRoundClampAndSkipFixesWithoutMotion() {
        startLauncher();
        // In km/h these speeds are 36.0, 36.468, 36.72, 0 and 43.2.
        float[][] fixes = {          // speed m/s, bearing; with bearing -1 none
                {10F, 90F}, {10.13F, 90.4F}, {10.2F, 359.7F}, {0F, 45F}, {12F, -1F}};
        for (float[] f : fixes) {
            Location loc = fix(48.1, f[0], f[1]);
            // removeBearing makes this fix carry no course at all.
            if (f[1] < 0) loc.removeBearing();
            // Each fix goes straight into the static gpsData with source 0, bypassing the
            // service's update period.
            SensorService.gpsData.setGeoValues(app(), loc, 0F, false, 0, true, 0, 0, true);
        }
        // a fix read back from a KML file (source 1)
        SensorService.gpsData.setGeoValues(app(), fix(48.1, 300F, 180F), 0F, false, 1, true, 0, 0, true);

        // The counts are checked on a HistoData built after all six fixes are in.
        HistoData histo = new HistoData();
        // Speeds are binned by rounding: 36.0 and 36.468 are below 36.5 and share bin 36, while
        // 36.72 goes to bin 37.
        assertEquals(2, histo.sogCount[36]);        // 36.0 and 36.47 km/h
        assertEquals(1, histo.sogCount[37]);        // 36.72 km/h
        // 300 m/s * 3.6 = 1080 km/h, which is past the last index, so it is clamped to bin 999.
        assertEquals(1, histo.sogCount[999]);       // 1080 km/h in the top bin
        assertEquals(0, histo.sogCount[0] + histo.sogCount[43]);   // standing, and without course
        // Only 36 and 37 count toward the axis length, even though bin 999 holds the KML fix.
        assertEquals(37, histo.maxSogIndex);        // a single KML fix does not stretch the axis
        assertEquals(2, histo.maxSogCount);
        // 90.0 and 90.4 both round to 90.
        assertEquals(2, histo.cogCount[90]);
        // 359.7 rounds to 360, yet it is held at 359 and not wrapped to bin 0.
        assertEquals(1, histo.cogCount[359]);       // 359.7 degrees stays in the last bin
        assertEquals(1, histo.cogCount[180]);
        // Bearing 45 came only from the standing fix, which is skipped in both histograms.
        assertEquals(0, histo.cogCount[45]);
    }
}
