/*
 * Drives the wind-triangle screen by typing into its input fields, then reads the result TextViews
 * and the texts the wind view draws. One test works a crosswind case and then a wind above TAS
 * that has no solution. The other works a head wind, reverses the course, and switches the wind
 * direction from "from" to "to".
 */
package net.ixbedor.sensorrecording;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCanvas;

import java.util.ArrayList;
import java.util.List;

/** Wind triangle; default units: speeds in kts, distance in NM, fuel in l/h and l, variation 3°. */
@RunWith(RobolectricTestRunner.class)
public class WindTriangleTest extends AppTest {

    private static void type(Act15_Wind screen, int id, String text) {
        EditText field = screen.findViewById(id);
        field.setText(text);
        // Sends the Done action as the keyboard would; every assert reads the results right after
        // these calls.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    private static String shown(Act15_Wind screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static List<String> windViewTexts(Act15_Wind screen) {
        // A bitmap-backed canvas whose Robolectric shadow records each drawText call in order, so
        // the labels can be read back as strings.
        Canvas canvas = new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888));
        screen.findViewById(R.id.aWindView).draw(canvas);
        ShadowCanvas shadow = shadowOf(canvas);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < shadow.getTextHistoryCount(); i++) texts.add(shadow.getDrawnTextEvent(i).text);
        return texts;
    }

    @Test
    public void crosswindGivesHeadingsGroundSpeedTimeAndFuel() {
        Act15_Wind screen = openMenu(startLauncher(), R.id.button15);
        type(screen, R.id.e15tas, "100");
        type(screen, R.id.e15tc, "0");
        type(screen, R.id.e15ws, "20");
        type(screen, R.id.e15wd, "90");
        type(screen, R.id.e15var, "3");
        type(screen, R.id.e15dev, "-2");
        type(screen, R.id.e15dist, "100");
        type(screen, R.id.e15fc, "30");

        // Wind 20 kt from 90 across a course of 0 at TAS 100: WCA = asin(20/100) = 11.54°, and
        // true heading = 0 + 11.5.
        assertEquals("11.5", shown(screen, R.id.t15wca));
        assertEquals("11.5", shown(screen, R.id.t15th));
        // Magnetic heading = 11.5 - variation 3 = 8.5; compass heading = 8.5 - deviation (-2) =
        // 10.5.
        assertEquals("8.5", shown(screen, R.id.t15mh));
        assertEquals("10.5", shown(screen, R.id.t15ch));
        // GS = 100 · cos(11.54°) = 97.98; 100 NM / 97.98 kt = 1.0206 h = 1 h 1 min 14 s, and 30
        // l/h × 1.0206 h = 30.6 l.
        assertEquals("98.0", shown(screen, R.id.t15gs));
        assertEquals("01:01:14", shown(screen, R.id.t15ft));
        assertEquals("30.6", shown(screen, R.id.t15tf));
        List<String> drawn = windViewTexts(screen);
        assertTrue(drawn.toString(), drawn.containsAll(List.of("TAS", "WIND", "GND")));
        assertFalse(drawn.contains("crosswind above TAS"));

        // A crosswind of 120 kt would need sin(WCA) = 1.2, so no angle exists.
        type(screen, R.id.e15ws, "120");          // crosswind above TAS: no solution
        assertEquals("--:--:--", shown(screen, R.id.t15ft));
        drawn = windViewTexts(screen);
        assertTrue(drawn.toString(), drawn.containsAll(List.of("No solution:", "crosswind above TAS")));
    }

    @Test
    public void headAndTailWindReverseCourseAndWindTo() {
        Act15_Wind screen = openMenu(startLauncher(), R.id.button15);
        type(screen, R.id.e15tas, "100");
        type(screen, R.id.e15tc, "270");
        type(screen, R.id.e15ws, "20");
        type(screen, R.id.e15wd, "270");          // head wind
        assertEquals("0.0", shown(screen, R.id.t15wca));
        assertEquals("270.0", shown(screen, R.id.t15th));
        // Straight head wind: WCA 0, and GS = 100 - 20 = 80.
        assertEquals("80.0", shown(screen, R.id.t15gs));

        screen.findViewById(R.id.b15rev).performClick();   // return leg: tail wind
        assertEquals("90.0", ((EditText) screen.findViewById(R.id.e15tc)).getText().toString());
        // After reversing, the course is 90 while the wind still blows from 270, a tail wind: GS =
        // 100 + 20 = 120.
        assertEquals("90.0", shown(screen, R.id.t15th));
        assertEquals("120.0", shown(screen, R.id.t15gs));

        ((Spinner) screen.findViewById(R.id.spinnerWd)).setSelection(1);  // wind given as "to"
        // Lets the spinner's selection callback run; it turns the shown wind direction from 270
        // "from" into 90 "to".
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("90.0", ((EditText) screen.findViewById(R.id.e15wd)).getText().toString());
        type(screen, R.id.e15wd, "270");          // blowing to 270: from 90, head wind on 90
        // Wind blowing to 270 comes from 90, straight against the course of 90, so GS is 80 again.
        assertEquals("80.0", shown(screen, R.id.t15gs));
    }
}
