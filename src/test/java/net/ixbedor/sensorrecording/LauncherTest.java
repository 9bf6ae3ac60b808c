/*
 * Checks the launcher start-up: the settings file written before launch, the permissions
 * requested, the sensor stack, the menu button row and the periodic receivers. It also checks that
 * SDK level Q adds the write-external-storage permission request. Finally it checks that the back
 * key finishes every screen opened from the menu row.
 */
package net.ixbedor.sensorrecording;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;

import net.ixbedor.sensorrecording.handlers.CustomHorizontalScrollView;
import net.ixbedor.sensorrecording.handlers.FileHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileWriter;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest extends AppTest {
    @Test
    public void launcherReadsSettingsBuildsSensorsMenuAndStartsReceivers() throws Exception {
        // The settings file is written before the launcher starts. Its rx00 entry must show up as
        // regExp[0] and in item 1 of the files spinner.
        try (FileWriter w = new FileWriter(appFile("SensorSettings.ini"))) {
            w.write("rx00=2020.*csv\n");
        }
        Act01_Sensors act = startLauncher();

        assertTrue(Arrays.asList(shadowOf(act).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.ACTIVITY_RECOGNITION));
        assertEquals("2020.*csv", FileHandler.regExp[0]);
        Spinner files = act.findViewById(R.id.spinnerFiles);
        assertTrue(files.getAdapter().getItem(1).toString().contains("2020.*csv"));

        assertEquals(0, Act01_Sensors.seStack.getType(0));
        assertTrue(Act01_Sensors.seStack.getIndex(-1) >= 0);
        // indexFFT1 must equal the stack size right after start-up.
        assertEquals(Act01_Sensors.seStack.getSize(), Act01_Sensors.indexFFT1);

        CustomHorizontalScrollView hsv = act.findViewById(R.id.hsv);
        TableRow buttons = (TableRow) ((TableLayout) hsv.getChildAt(0)).getChildAt(0);
        // The first row of the scroll view's table must hold 19 menu buttons.
        assertEquals(19, buttons.getChildCount());

        assertNotNull(Act01_Sensors.periodicMeteo);
        assertNotNull(Act01_Sensors.periodicGDL90);
    }

    @Test
    public void onAndroid10TheSharedStorageIsAskedFor() {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is a static final field, so it is overwritten by reflection to force the Android
        // 10 branch. The finally block puts the real value back for later tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.Q);
        try {
            Act01_Sensors act = startLauncher();
            assertTrue(Arrays.asList(shadowOf(act).getLastRequestedPermission().requestedPermissions)
                    .contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void theBackKeyClosesEveryScreen() {
        Act01_Sensors act = startLauncher();
        TableRow buttons = buttonRow(act);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            View button = buttons.getChildAt(i);
            // button01 stands for the launcher itself, so the launcher is used instead of being
            // opened again.
            Activity screen = button.getId() == R.id.button01 ? act : openMenu(act, button.getId());
            // Both DOWN and UP are sent, as with a real key press.
            screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            assertTrue(screen.getClass().getSimpleName(), screen.isFinishing());
        }
    }
}
