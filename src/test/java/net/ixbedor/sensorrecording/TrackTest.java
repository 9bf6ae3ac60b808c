/*
 * Checks how the track screen's view draws GPS and network tracks, and how it pans, zooms and
 * resets. Fixes go into SensorService's shared GPS and network data before the screen is opened
 * from the launcher. The view is then drawn into a Canvas subclass that records plain line
 * segments by colour. Later drawings are compared with the first fitted one after a drag, after a
 * pinch sent to the view's own scale detector, and after the reset button. Each step builds on the
 * view state left by the one before.
 */
package net.ixbedor.sensorrecording;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import net.ixbedor.sensorrecording.views.GeoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Job 8: the track view Act05_Track with its GeoView. */
@RunWith(RobolectricTestRunner.class)
public class TrackTest extends AppTest {

    /** The track lines a view draws, by colour; symbols drawn in a saved (moved) canvas are left out. */
    private static class Lines extends Canvas {
        /**
         * GPS segments as {x1, y1, x2, y2}, matched by the exact ARGB colour 0xFF4876FF; a paint
         * of any other colour or alpha lands in neither list.
         */
        final List<float[]> gps = new ArrayList<>();
        final List<float[]> net = new ArrayList<>();
        /**
         * Depth of save() calls not yet restored; while it is above zero, drawLine records
         * nothing.
         */
        private int saved;

        @Override public int save() { saved++; return super.save(); }
        @Override public void restore() { saved--; super.restore(); }
        @Override public void drawLine(float x1, float y1, float x2, float y2, Paint paint) {
            if (saved > 0) return;
            if (paint.getColor() == 0xFF4876FF) gps.add(new float[]{x1, y1, x2, y2});
            if (paint.getColor() == Color.RED) net.add(new float[]{x1, y1, x2, y2});
        }
    }

    private static Lines draw(View view) {
        Lines lines = new Lines();
        view.draw(lines);
        return lines;
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, and meta state is 0; the event goes through the
        // view's normal touch dispatch.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /**
     * getDeclaredField searches only the runtime class itself, not its superclasses, so the field
     * must be declared on that exact class.
     */
    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * Euclidean length of a segment; the zoom check compares these lengths before and after the
     * pinch.
     */
    private static float length(float[] line) {
        return (float) Math.hypot(line[2] - line[0], line[3] - line[1]);
    }

    /** Stores fixes as SensorService.onLocationChanged does, one second apart. */
    private void track(String provider, double[][] latLon) {
        long time = System.currentTimeMillis();
        // Provider "gps" goes to gpsData and any other name to netData; only the first fix, i ==
        // 0, is passed with the flag set.
        for (int i = 0; i < latLon.length; i++) {
            Location loc = new Location(provider);
            loc.setLatitude(latLon[i][0]);
            loc.setLongitude(latLon[i][1]);
            loc.setSpeed(5);
            loc.setBearing(45);
            loc.setTime(time + 1000L * i);
            (provider.equals("gps") ? SensorService.gpsData : SensorService.netData)
                    .setGeoValues(app(), loc, 0F, i == 0, 0, true, 0, 0, true);
        }
    }

    @Test
    public void tracksDrawnPanZoomAndReset() throws Exception {
        Act01_Sensors launcher = startLauncher();
        // GeoView joins GPS fixes from the second one on (GeoView.onDraw, newSegment at i == 1), so the
        // track starts with a repeated fix
        track("gps", new double[][]{{48.100, 11.500}, {48.100, 11.500}, {48.101, 11.502}, {48.102, 11.503}});
        track("network", new double[][]{{48.1005, 11.5005}, {48.1010, 11.5010}, {48.1015, 11.5025}});
        Act05_Track screen = openMenu(launcher, R.id.button05);
        GeoView view = screen.findViewById(R.id.aGeoView);
        View reset = screen.findViewById(R.id.buttonReset);

        Lines fitted = draw(view);
        // Four GPS fixes give two lines because joining starts at the second fix; the three
        // network fixes also give two.
        assertEquals(2, fitted.gps.size());
        assertEquals(2, fitted.net.size());
        // the fit centres the GPS track and fills 80 % of the view in its longer direction
        float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        // Bounding box over all endpoints of the GPS lines; network lines are not part of the fit.
        for (float[] l : fitted.gps) {
            minX = Math.min(minX, Math.min(l[0], l[2])); maxX = Math.max(maxX, Math.max(l[0], l[2]));
            minY = Math.min(minY, Math.min(l[1], l[3])); maxY = Math.max(maxY, Math.max(l[1], l[3]));
        }
        assertEquals(view.getWidth() / 2f, (minX + maxX) / 2, 1);
        assertEquals(view.getHeight() / 2f, (minY + maxY) / 2, 1);
        // Either the width ratio or the height ratio must be 0.8; for a 500 px wide view whose
        // track is wider than tall, the span is 400 px.
        assertEquals(0.8, Math.max((maxX - minX) / view.getWidth(), (maxY - minY) / view.getHeight()), 0.01);
        assertEquals(View.INVISIBLE, reset.getVisibility());

        // drag by (30, 20)
        touch(view, MotionEvent.ACTION_DOWN, 100, 100);
        touch(view, MotionEvent.ACTION_MOVE, 130, 120);
        touch(view, MotionEvent.ACTION_UP, 130, 120);
        Lines moved = draw(view);
        for (int i = 0; i < 2; i++) {
            // Even j holds x and odd j holds y, so every x grows by 30 and every y by 20, within
            // 1.5 px.
            for (int j = 0; j < 4; j++) assertEquals(fitted.gps.get(i)[j] + (j % 2 == 0 ? 30 : 20), moved.gps.get(i)[j], 1.5);
        }
        assertEquals(View.VISIBLE, reset.getVisibility());

        // a pinch as the platform's gesture detector reports it (Robolectric's detector reports none)
        ScaleGestureDetector detector = (ScaleGestureDetector) field(view, "mScaleDetector");
        shadowOf(detector).setScaleFactor(1.25F);
        // Calls the listener directly, as if the detector had reported the 1.25 factor set just
        // before.
        shadowOf(detector).getListener().onScale(detector);
        Lines zoomed = draw(view);
        // Each GPS line grows by the pinch factor: a 100 px line becomes about 125 px, within 3 %.
        for (int i = 0; i < 2; i++) assertEquals(1.25F, length(zoomed.gps.get(i)) / length(fitted.gps.get(i)), 0.03);

        reset.performClick();
        Lines again = draw(view);
        // Reset brings back the fitted GPS lines to within 0.01 px, so both the pan and the zoom
        // are undone.
        for (int i = 0; i < 2; i++) assertArrayEquals(fitted.gps.get(i), again.gps.get(i), 0.01F);
        assertEquals(View.INVISIBLE, reset.getVisibility());
        assertEquals(2, again.net.size());
    }
}
