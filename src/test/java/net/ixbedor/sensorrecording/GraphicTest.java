/*
 * Records accelerometer samples through the service and checks the graphics screen Act04_Graphic.
 * The two graph spinners store their choice in FileHandler.graphicSelect, and the sampled values
 * reach the chosen TimeView. The curve dialog of each view switches a curve for that view only. A
 * drag on one view redraws the other once the main looper runs. With the spectrum chosen, the
 * dialog switches spectrum curves. drawnLines tells whether a curve is drawn by counting line
 * segments per paint colour.
 */
package net.ixbedor.sensorrecording;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Spinner;

import net.ixbedor.sensorrecording.handlers.FileHandler;
import net.ixbedor.sensorrecording.views.TimeView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class GraphicTest extends AppTest {
    /** Counts the line segments a view draws, per paint colour. */
    private static Map<Integer, Integer> drawnLines(TimeView view) {
        Map<Integer, Integer> lines = new HashMap<>();
        // The anonymous Canvas records drawLines calls instead of drawing. Each segment takes four
        // floats, so count / 4 is the number of segments; 8 floats give 2. Only this drawLines
        // overload is counted.
        Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawLines(float[] pts, int offset, int count, Paint paint) {
                lines.merge(paint.getColor(), count / 4, Integer::sum);
            }
        };
        view.draw(canvas);
        return lines;
    }

    @Test
    public void recordedValuesReachTheChosenGraphsCurveSwitchAndPan() throws Exception {
        SensorManager sensorManager = app().getSystemService(SensorManager.class);
        Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensorManager).addSensor(accel);
        Act01_Sensors launcher = startLauncher();
        startRecording(launcher);

        Act04_Graphic graphic = openMenu(launcher, R.id.button04);
        int acc = Act01_Sensors.seStack.getIndex(Sensor.TYPE_ACCELEROMETER);
        Spinner spinner0 = graphic.findViewById(R.id.spinnerGraphic0);
        Spinner spinner1 = graphic.findViewById(R.id.spinnerGraphic1);
        // The second spinner lists every graph up to indexGraphicOFF, including the spectrum and
        // spectrogram entries.
        assertEquals(Act01_Sensors.indexGraphicOFF + 1, spinner1.getCount());
        assertEquals(graphic.getString(R.string.a04_spectrum), spinner1.getItemAtPosition(Act01_Sensors.indexFFT1));
        assertEquals(graphic.getString(R.string.a04_spectrogram), spinner1.getItemAtPosition(Act01_Sensors.indexFFT2));
        // Both views are set to the accelerometer, selected by its stack index.
        spinner0.setSelection(acc);
        spinner1.setSelection(acc);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(acc, FileHandler.graphicSelect[0]);
        assertEquals(acc, FileHandler.graphicSelect[1]);

        // two samples of the accelerometer, recorded by the service
        shadowOf(sensorManager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accel, new float[]{1f, 2f, 30f}).build());
        // The pause is longer than the update rate, so the two events fall into separate update
        // periods.
        Thread.sleep(FileHandler.getUpdateRate() + 50);
        shadowOf(sensorManager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accel, new float[]{2f, 3f, 31f}).build());
        shadowOf(Looper.getMainLooper()).idle();

        TimeView view0 = graphic.findViewById(R.id.aTimeView0);
        TimeView view1 = graphic.findViewById(R.id.aTimeView1);
        // maxValS reaching 31 shows that the second sample was recorded. Red segments in view 0
        // show the curve that the dialog below switches off.
        assertTrue(Act01_Sensors.seStack.getEntry(acc).maxValS >= 31f);
        assertTrue(drawnLines(view0).getOrDefault(Color.RED, 0) > 0);

        // the curve dialog of view 0 switches the x curve off there only
        graphic.findViewById(R.id.buttonConfig0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Item 0 switches the x curve of view 0, stored in graphOnOff[0][0]. View 1 still draws
        // red.
        shadowOf(dialog).clickOnItem(0);
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(Act01_Sensors.seStack.getEntry(acc).graphOnOff[0][0]);
        assertEquals(0, (int) drawnLines(view0).getOrDefault(Color.RED, 0));
        assertTrue(drawnLines(view1).getOrDefault(Color.RED, 0) > 0);

        // a drag on view 0 redraws view 1 through TimeView.eventHandler
        shadowOf(view1).clearWasInvalidated();
        long t = SystemClock.uptimeMillis();
        // Down at x 100, then a move to x 60: a drag of 40 pixels to the left.
        view0.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 50, 0));
        view0.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 60, 50, 0));
        // View 1 is not invalidated during the touch calls. It is only invalidated once the main
        // looper is idled.
        assertFalse(shadowOf(view1).wasInvalidated());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(view1).wasInvalidated());

        // with the spectrum chosen, the dialog of view 1 switches the spectrum curves
        spinner1.setSelection(Act01_Sensors.indexFFT1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Act01_Sensors.indexFFT1, FileHandler.graphicSelect[1]);
        graphic.findViewById(R.id.buttonConfig1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The spectrum dialog lists spectrumData.graphNum curves. Item 3 toggles graphOnOff[3][1],
        // the flag for view 1, and leaves the view 0 flag on.
        assertEquals(Act01_Sensors.spectrumData.graphNum, dialog.getListView().getCount());
        shadowOf(dialog).clickOnItem(3);
        assertFalse(Act01_Sensors.spectrumData.graphOnOff[3][1]);
        assertTrue(Act01_Sensors.spectrumData.graphOnOff[3][0]);
    }
}
