/*
 * Checks the user-set order of the menu buttons. MenuLine.menuSequence maps each position in the
 * button row to a menu entry, and a long press followed by a drag rewrites it. Every screen builds
 * its row from this array, pausing a screen writes it to SensorSettings.ini as mliNN keys, and
 * FileHandler.readSettings restores it. The array is static, so each test leaves it as the
 * identity for the next one.
 */
package net.ixbedor.sensorrecording;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Button;

import net.ixbedor.sensorrecording.handlers.FileHandler;
import net.ixbedor.sensorrecording.handlers.MenuLine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Method;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MenuOrderTest extends AppTest {

    /**
     * Builds the unchanged order, where position i shows entry i. Its length follows menuSequence,
     * so it fits however many entries the menu has.
     */
    private static int[] identity() {
        int[] seq = new int[MenuLine.menuSequence.length];
        for (int i = 0; i < seq.length; i++) seq[i] = i;
        return seq;
    }

    @Test
    public void dragMovesEntryAndSettingsKeepTheOrder() throws Exception {
        Act01_Sensors launcher = startLauncher();
        Button graphic = launcher.findViewById(R.id.button04);
        // The graphic button starts at position 3, so dragging it to the left end moves it across
        // three entries.
        assertEquals(3, buttonRow(launcher).indexOfChild(graphic));

        // a long press released where it began leaves the order as it is
        graphic.performLongClick();
        long t0 = SystemClock.uptimeMillis();
        graphic.dispatchTouchEvent(MotionEvent.obtain(t0, t0, MotionEvent.ACTION_UP, graphic.getX() + 5, 10, 0));
        assertArrayEquals(identity(), MenuLine.menuSequence);
        // The release still opens the screen. Taking that intent off the queue here makes the
        // intent read after the drag the one the drag produced.
        shadowOf(launcher).getNextStartedActivity();

        // long press, then drag the entry to the left end of the line and release it there
        graphic.performLongClick();
        float x = graphic.getX() + 5;
        long t = SystemClock.uptimeMillis();
        graphic.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, 10, 0));
        graphic.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 0, 10, 0));
        graphic.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 0, 10, 0));
        // Moving entry 3 to the front shifts entries 0, 1 and 2 one place right, giving 3,0,1,2
        // followed by the untouched rest.
        int[] expected = identity();
        expected[0] = 3;
        expected[1] = 0;
        expected[2] = 1;
        expected[3] = 2;
        assertArrayEquals(expected, MenuLine.menuSequence);

        // the dragged screen opens with the new order and writes it when paused
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Act04_Graphic.class.getName(), intent.getComponent().getClassName());
        ActivityController<Act04_Graphic> screen = Robolectric.buildActivity(Act04_Graphic.class, intent).setup();
        assertEquals(R.id.button04, buttonRow(screen.get()).getChildAt(0).getId());
        screen.pause();
        String settings = new String(Files.readAllBytes(appFile("SensorSettings.ini").toPath()));
        assertTrue(settings.contains("mli00=3;"));
        assertTrue(settings.contains("mli03=2;"));

        // the next start reads the order back (Act01's own call)
        new FileHandler(app(), null).readSettings(app(), false);
        assertArrayEquals(expected, MenuLine.menuSequence);
    }

    @Test
    public void orderRules() throws Exception {
        // a sequence that is not a permutation falls back to the identity
        MenuLine.menuSequence[5] = MenuLine.menuSequence[6];
        // Index 5 now repeats the value at 6, so one entry appears twice and another is missing,
        // and building a MenuLine resets the whole array to the identity.
        MenuLine menuLine = new MenuLine(app());
        assertArrayEquals(identity(), MenuLine.menuSequence);

        // shiftSequence moves one entry and shifts the ones in between
        Method shift = MenuLine.class.getDeclaredMethod("shiftSequence", int.class, int.class);
        shift.setAccessible(true);
        // shiftSequence(from, to) takes the entry at position from and puts it at position to.
        // With 0,1,2,3, the call (0,2) gives 1,2,0,3, then (3,1) gives 1,3,2,0, and equal
        // positions change nothing.
        shift.invoke(menuLine, 0, 2);
        assertArrayEquals(new int[]{1, 2, 0, 3}, java.util.Arrays.copyOf(MenuLine.menuSequence, 4));
        shift.invoke(menuLine, 3, 1);
        assertArrayEquals(new int[]{1, 3, 2, 0, 4}, java.util.Arrays.copyOf(MenuLine.menuSequence, 5));
        shift.invoke(menuLine, 2, 2);
        assertArrayEquals(new int[]{1, 3, 2, 0, 4}, java.util.Arrays.copyOf(MenuLine.menuSequence, 5));
        // Restores the identity, since the static array outlives this test.
        System.arraycopy(identity(), 0, MenuLine.menuSequence, 0, MenuLine.menuSequence.length);
    }
}
