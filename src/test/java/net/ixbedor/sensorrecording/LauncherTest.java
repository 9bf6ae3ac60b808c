package net.ixbedor.sensorrecording;

import static org.junit.Assert.assertEquals;

import android.widget.TableLayout;
import android.widget.TableRow;

import net.ixbedor.sensorrecording.handlers.CustomHorizontalScrollView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    @Test
    public void launcherShowsMenuLine() {
        Act01_Sensors act = Robolectric.buildActivity(Act01_Sensors.class).setup().get();
        CustomHorizontalScrollView hsv = act.findViewById(R.id.hsv);
        TableRow buttons = (TableRow) ((TableLayout) hsv.getChildAt(0)).getChildAt(0);
        assertEquals(19, buttons.getChildCount());
    }
}
