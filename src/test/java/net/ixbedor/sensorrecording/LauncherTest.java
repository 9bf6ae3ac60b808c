package net.ixbedor.sensorrecording;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TableLayout;
import android.widget.TableRow;

import net.ixbedor.sensorrecording.handlers.CustomHorizontalScrollView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest extends AppTest {
    @Test
    public void launcherBuildsSensorsMenuAndReceivers() {
        Act01_Sensors act = startLauncher();
        CustomHorizontalScrollView hsv = act.findViewById(R.id.hsv);
        TableRow buttons = (TableRow) ((TableLayout) hsv.getChildAt(0)).getChildAt(0);
        assertEquals(19, buttons.getChildCount());
        assertEquals(0, Act01_Sensors.seStack.getType(0));
        assertTrue(Act01_Sensors.seStack.getIndex(-1) >= 0);
        assertEquals(Act01_Sensors.seStack.getSize(), Act01_Sensors.indexFFT1);
        assertNotNull(Act01_Sensors.periodicMeteo);
        assertNotNull(Act01_Sensors.periodicGDL90);
    }
}
