/*
 * Tests the debug log filter of the info screen. One test sets the screen's filter text and case
 * checkbox while log entries are written, then reads what the debug text view shows. The other
 * test calls the static filter rule directly. The filter text, the case toggle and
 * FileHandler.debugLevel are all static, so the @After method resets them and later tests start
 * unfiltered with debugging off.
 */
package net.ixbedor.sensorrecording;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import net.ixbedor.sensorrecording.handlers.FileHandler;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class InfoTest extends AppTest {

    @Test
    public void debugLinesPassTheFilterAndItsCaseToggle() {
        Act01_Sensors launcher = startLauncher();
        // debug level 1, as SensorSpecials.ini "debug=1" sets it (without opening the log file,
        // which would stay open for the tests that follow)
        FileHandler.debugLevel = 1;
        Act97_Info info = openMenu(launcher, R.id.button97);

        EditText filter = info.findViewById(R.id.filterText);
        filter.setText("FilterMark");
        // The filter is confirmed with the DONE editor action before any entry is logged.
        filter.onEditorAction(EditorInfo.IME_ACTION_DONE);
        FileHandler.logEntry("line A FilterMark");
        FileHandler.logEntry("line B filtermark");
        FileHandler.logEntry("line C other");
        // Entries A to C are logged without case matching and D and E with it. That is why B shows
        // but D does not.
        info.findViewById(R.id.checkCase).performClick();
        FileHandler.logEntry("line D filtermark");
        FileHandler.logEntry("line E FilterMark");
        // Advances one second of virtual time so delayed updates to the debug text have run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        String shown = ((TextView) info.findViewById(R.id.debugText)).getText().toString();
        assertTrue(shown, shown.contains("line A FilterMark"));
        assertTrue(shown.contains("line B filtermark"));
        assertFalse(shown.contains("line C"));
        assertFalse(shown.contains("line D"));
        assertTrue(shown.contains("line E FilterMark"));
    }

    @Test
    public void filterRules() {
        // A null or empty filter passes every line, whatever the case flag is.
        assertTrue(Act97_Info.isFilteredDebugText("any line", null, true));
        assertTrue(Act97_Info.isFilteredDebugText("any line", "", false));
        // The third argument turns on case matching: "gps" matches "GPS fix" only when it is
        // false, and "GPS" matches when it is true.
        assertTrue(Act97_Info.isFilteredDebugText("A;GPS fix", "gps", false));
        assertFalse(Act97_Info.isFilteredDebugText("A;GPS fix", "gps", true));
        assertTrue(Act97_Info.isFilteredDebugText("A;GPS fix", "GPS", true));
        assertFalse(Act97_Info.isFilteredDebugText("A;net fix", "gps", false));
    }

    /**
     * Runs after every test so the static filter state never leaks into the next one.
     */
    @After
    public void debugOff() {
        FileHandler.debugLevel = 0;
        Act97_Info.myFilterText = "";
        Act97_Info.toggleCase = false;
    }
}
