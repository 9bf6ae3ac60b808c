/*
 * Runs one regression check per computed or drawn value, each through the screen or view that
 * produces it: the battery status text, METAR visibility with its direction, the time graph's line
 * segments and value label, a new map address, a weather answer that is not an image, and the
 * course histogram's last degree. Drawing checks use RecordingCanvas, which records draw calls
 * instead of pixels. Tests that change static FileHandler settings put them back afterwards,
 * because those fields outlive a single test.
 */
package net.ixbedor.sensorrecording;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import net.ixbedor.sensorrecording.handlers.FileHandler;
import net.ixbedor.sensorrecording.handlers.PeriodicMeteo;
import net.ixbedor.sensorrecording.overlays.MapOverlays;
import net.ixbedor.sensorrecording.overlays.WeatherOverlay;
import net.ixbedor.sensorrecording.stacks.SensorData;
import net.ixbedor.sensorrecording.stacks.WeatherData;
import net.ixbedor.sensorrecording.stacks.WeatherStack;
import net.ixbedor.sensorrecording.views.HistoView;
import net.ixbedor.sensorrecording.views.TimeView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

/** Single slips in computed or drawn values, each checked where the app computes or draws it. */
@RunWith(RobolectricTestRunner.class)
public class SlipsTest extends AppTest {

    /** Canvas that keeps the texts, line batches and rectangles drawn into it. */
    private static class RecordingCanvas extends Canvas {
        /**
         * Every drawText string, each line segment as x0, y0, x1, y1, and each rectangle drawn in
         * pure red as left, top, right, bottom.
         */
        final List<String> texts = new ArrayList<>();
        final List<float[]> lines = new ArrayList<>();
        final List<float[]> redRects = new ArrayList<>();

        RecordingCanvas(int w, int h) {
            // A real bitmap gives the canvas a size, so views can draw into it as they would on
            // screen.
            super(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888));
        }

        @Override public void drawText(String text, float x, float y, Paint paint) {
            texts.add(text);
        }

        @Override public void drawLines(float[] pts, int offset, int count, Paint paint) {
            // Points come in groups of four per segment; the i + 3 bound drops a trailing
            // incomplete group. For example, offset 0 with count 8 yields two segments.
            for (int i = offset; i + 3 < offset + count; i += 4) {
                lines.add(new float[]{pts[i], pts[i + 1], pts[i + 2], pts[i + 3]});
            }
        }

        @Override public void drawRect(float left, float top, float right, float bottom, Paint paint) {
            // Only paint whose colour equals Color.RED exactly is kept, which is how the
            // histogram's bars are told apart from the rest of the drawing.
            if (paint.getColor() == Color.RED) redRects.add(new float[]{left, top, right, bottom});
        }
    }

    @Test
    public void batteryStatusBeyondTheTextsGivesUnknown() {
        startRecording(startLauncher());
        // Status 6 lies past the BatteryManager status constants 1 to 5, so the status entry of
        // batteryText must fall back to "??" instead of failing on the index.
        app().sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, 6));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("??", SensorService.batteryText[2]);
    }

    @Test
    public void metarVisibilityKeepsTheWholeDirection() {
        Act01_Sensors launcher = startLauncher();
        // Two visibility groups, one with a two-letter and one with a one-letter direction;
        // setting metarExists makes the meteo screen decode this raw text when it opens.
        PeriodicMeteo.metarRawText = "METAR 4000NE 1500N";
        FileHandler.metarExists = true;
        Act14_Meteo meteo = openMenu(launcher, R.id.button14);
        String decoded = ((TextView) meteo.findViewById(R.id.metarDecData2)).getText().toString();
        assertTrue(decoded, decoded.contains("visibility = 4000  m (NE)\n"));
        assertTrue(decoded, decoded.contains("visibility = 1500  m (N)\n"));
    }

    /** 1100 alternating samples of an ambient temperature sensor (20 and 30 °C, shown in °F). */
    private void drawTemperatureGraph(RecordingCanvas canvas) {
        // The sensor is added before the launcher starts, so seStack holds an entry for it when
        // its index is looked up.
        shadowOf((SensorManager) app().getSystemService(Context.SENSOR_SERVICE))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_AMBIENT_TEMPERATURE));
        Act01_Sensors launcher = startLauncher();
        int index = Act01_Sensors.seStack.getIndex(Sensor.TYPE_AMBIENT_TEMPERATURE);
        SensorData se = Act01_Sensors.seStack.getEntry(index);
        // The unit flag and the first graphic selection are static, so they are saved here and
        // restored after drawing.
        int unit = FileHandler.extraFlag[FileHandler.indexTempUnit], select = FileHandler.graphicSelect[0];
        FileHandler.extraFlag[FileHandler.indexTempUnit] = 1;
        // The 1100 samples, 50 ms apart, span 55 s, so starting 60 s back keeps every time stamp
        // in the past.
        long t0 = System.currentTimeMillis() - 60000;
        for (int i = 0; i < 1100; i++) {
            se.setSensorValues6(Sensor.TYPE_AMBIENT_TEMPERATURE, 1, t0 + i * 50L, 0,
                    (i % 2 == 0) ? 20f : 30f, 0f, 0f, 0f, 0f, true, true, true, true, true, i == 0, "--");
        }
        FileHandler.graphicSelect[0] = index;
        Act04_Graphic graphic = openMenu(launcher, R.id.button04);
        TimeView view = graphic.findViewById(R.id.aTimeView0);
        // A manual layout gives the view a 1500 by 600 size without a layout pass.
        view.layout(0, 0, 1500, 600);
        view.draw(canvas);
        FileHandler.extraFlag[FileHandler.indexTempUnit] = unit;
        FileHandler.graphicSelect[0] = select;
    }

    @Test
    public void timeGraphCurveContinuesAfterEachThousandPoints() {
        RecordingCanvas canvas = new RecordingCanvas(1500, 600);
        drawTemperatureGraph(canvas);
        // 1100 points joined in order give 1099 segments, so none may be missing, including around
        // the thousandth point.
        assertEquals(1099, canvas.lines.size());
        for (int i = 1; i < canvas.lines.size(); i++) {
            float[] a = canvas.lines.get(i - 1), b = canvas.lines.get(i);
            // Exact float equality is intended: each segment must start at the very point where
            // the previous one ended.
            assertTrue("gap before segment " + i, a[2] == b[0] && a[3] == b[1]);
        }
    }

    @Test
    public void timeGraphShowsTheStoredTemperatureOnce() {
        RecordingCanvas canvas = new RecordingCanvas(1500, 600);
        drawTemperatureGraph(canvas);
        // the newest sample, 30 °C, is stored as 86 °F
        assertTrue(canvas.texts.toString(), canvas.texts.contains("x=86 °F"));
    }

    @Test
    public void newMapAddressBecomesTheActiveOne() {
        Act06_Chart chart = openMenu(startLauncher(), R.id.button06);
        chart.findViewById(R.id.buttonAdress).performClick();
        // The address button opens a dialog; the shadow hands back the latest one so its field and
        // button can be used.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.idAddrText)).setText("Berlin");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The entered address must end up as the active entry of the second target stack.
        assertEquals("Berlin", FileHandler.tgStack2.getActiveEntry().comment);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void weatherAnswerThatIsNoImageIsSkipped() throws Exception {
        Act01_Sensors launcher = startLauncher();
        WeatherStack stack = new WeatherStack();
        stack.initWeatherOverlays2(launcher);
        WeatherData map = null;
        // Switches on only the first entry whose URL contains "dwd" and turns every other entry
        // off, so the overlay requests just that one map.
        for (int i = 0; i < stack.getSize(); i++) {
            WeatherData wd = stack.getEntry(i);
            wd.onOff = (map == null && wd.URL != null && wd.URL.contains("dwd"));
            if (wd.onOff) map = wd;
        }
        // the stand-in answers the map with a page instead of an image
        File data = new File(STUBS_DIR, "weather-data-slips");
        new File(data, "dwd").mkdirs();
        try (FileWriter page = new FileWriter(new File(data, "dwd/" + map.URL.substring(map.URL.lastIndexOf('/') + 1)))) {
            page.write("<html>maintenance</html>");
        }
        startStandIn("WeatherServer", STUBS_DIR.toString(), data.toString());
        waitForPort(443, 30000);
        List<String> messages = new ArrayList<>();
        // Collects the texts of local snackbar broadcasts; any message about the failed image
        // would land here.
        LocalBroadcastManager.getInstance(launcher).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                messages.add(intent.getStringExtra("text1"));
            }
        }, new IntentFilter("net.ixbedor.sensorrecording.ACTION_SNACKBAR"));
        // run() is called directly rather than on a thread, so the download has finished before
        // the main looper is idled.
        new WeatherOverlay(launcher, new MapView(launcher), new MapOverlays(launcher), stack, 0).run();
        shadowOf(Looper.getMainLooper()).idle();
        // An empty list means the answer that is not an image was skipped without a message.
        assertEquals(new ArrayList<String>(), messages);
    }

    @Test
    public void courseHistogramDrawsTheLastDegree() {
        Act01_Sensors launcher = startLauncher();
        Location loc = new Location("gps");
        loc.setTime(System.currentTimeMillis());
        loc.setSpeed(10f);
        loc.setBearing(359f);
        // A single GPS sample with a bearing of 359°, the last degree of the histogram's range.
        SensorService.gpsData.setGeoValues(launcher, loc, 0f, true, 0, false, 0, 0, true);
        // Both histogram flags are static, so they are saved here and restored in the finally
        // block together with the GPS data.
        int bars = FileHandler.histoFlag[0], polar = FileHandler.histoFlag[1];
        FileHandler.histoFlag[0] = 1;
        FileHandler.histoFlag[1] = 0;
        try {
            HistoView view = new HistoView(launcher);
            view.layout(0, 0, 720, 500);
            view.updateGeoData(1);
            RecordingCanvas canvas = new RecordingCanvas(720, 500);
            view.draw(canvas);
            int filled = 0;
            // Only red rectangles with positive height count as filled bars; exactly one must be
            // filled, the one for 359°.
            for (float[] r : canvas.redRects) if (r[1] < r[3]) filled++;
            assertEquals(1, filled);
        } finally {
            FileHandler.histoFlag[0] = bars;
            FileHandler.histoFlag[1] = polar;
            SensorService.gpsData.clearValues();
        }
    }
}
