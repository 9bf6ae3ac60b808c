/*
 * Checks the search screen and the target stack behind it. The first test feeds GPS fixes straight
 * into a running recording and adds the current position as a target with the add button. It then
 * moves the device and checks that the compass view, the shared FileHandler.searchData array and
 * the target text all follow that target, and that choosing another spinner entry moves the active
 * flag. The second test builds a TgStack by hand to check which entry becomes active and how many
 * names count as date and time.
 */
package net.ixbedor.sensorrecording;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import net.ixbedor.sensorrecording.handlers.FileHandler;
import net.ixbedor.sensorrecording.stacks.TgStack;
import net.ixbedor.sensorrecording.stacks.TgValues;
import net.ixbedor.sensorrecording.views.CompassView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SearchTest extends AppTest {

    /**
     * Builds a GPS fix that is 5 m accurate, heads north at 10 m/s and is stamped with the current
     * time; the speed is what later turns the distance into a time to go.
     */
    private static Location gpsFix(double lat, double lon) {
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLatitude(lat);
        loc.setLongitude(lon);
        loc.setAccuracy(5f);
        loc.setSpeed(10f);
        loc.setBearing(0f);
        loc.setTime(System.currentTimeMillis());
        return loc;
    }

    /**
     * Reads a private float field of the compass view by reflection, so the test can check the
     * values the view draws with; the name must match a declared field, or getDeclaredField
     * throws.
     */
    private static float compassValue(CompassView view, String name) throws Exception {
        Field field = CompassView.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.getFloat(view);
    }

    @Test
    public void positionBecomesTargetAndCompassShowsDistanceAndBearing() throws Exception {
        Act01_Sensors launcher = startLauncher();
        SensorService service = startRecording(launcher);
        service.onLocationChanged(gpsFix(51.0, 7.0));

        Act09_Search search = openMenu(launcher, R.id.button09);
        int sizeBefore = FileHandler.tgStack1.getSize();
        search.findViewById(R.id.buttonAdd9).performClick();
        TgValues target = FileHandler.tgStack1.getActiveEntry();
        assertEquals(sizeBefore + 1, FileHandler.tgStack1.getSize());
        // The new target is named after the moment it was added, as year-month-day followed by
        // hours:minutes:seconds.
        assertTrue(target.comment.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}"));
        assertEquals(51.0, target.latitude, 1e-9);
        Spinner targets = search.findViewById(R.id.spinnertarget9);
        assertEquals(sizeBefore + 1, targets.getCount());
        assertEquals(target.comment, targets.getSelectedItem());

        // 0.01° north of the target: about 1112 m, bearing 180° back to it
        Thread.sleep(FileHandler.getUpdateRate() + 50);
        // The wait runs past one update period, so this fix is not dropped as too early. The
        // compass keeps the distance in km and searchData[7] keeps it in m, hence 1.112 against
        // 1112.
        service.onLocationChanged(gpsFix(51.01, 7.0));
        shadowOf(Looper.getMainLooper()).idle();
        CompassView compass = search.findViewById(R.id.compassView9);
        assertEquals(1.112f, compassValue(compass, "distance"), 0.005f);
        assertEquals(180f, compassValue(compass, "bearing"), 0.5f);
        assertEquals(1112f, FileHandler.searchData[7], 5f);
        assertEquals(180f, FileHandler.searchData[8], 0.5f);
        assertTrue(((TextView) search.findViewById(R.id.targetText9)).getText().toString().startsWith(target.comment));
        // 1112 m at 10 m/s take 111 s
        List<String> texts = new ArrayList<>();
        // An anonymous Canvas that only collects the strings passed to drawText, so the time-to-go
        // label can be found without reading pixels.
        compass.draw(new Canvas(Bitmap.createBitmap(compass.getWidth(), compass.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
            }
        });
        // 111 s is 1 min 51 s, shown as hours, minutes and seconds.
        assertTrue(texts.toString(), texts.contains("TTG: 00:01:51"));

        // another entry of the list becomes the active target
        targets.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(target.isActive);
        assertTrue(FileHandler.tgStack1.getEntry(0).isActive);
        // The distance now refers to entry 0, which must lie more than 1000 km away for this to
        // pass, so the check proves that searchData follows the newly active target.
        assertTrue(FileHandler.searchData[7] > 1e6f);
    }

    @Test
    public void targetStackActiveEntryAndDateTimeNames() {
        TgStack stack = new TgStack();
        String[] names = {"2024-05-01 12:00:00", "Home", "2024-05-02 08:30:15", "2024-05-03"};
        boolean[] visible = {true, true, true, false};
        for (int i = 0; i < names.length; i++) {
            TgValues entry = new TgValues();
            entry.comment = names[i];
            entry.isVisible = visible[i];
            entry.isActive = i == 0;
            stack.push(entry);
        }
        // Only entry 0 is active at first. The fourth entry is hidden, so the last visible one is
        // index 2; the flag moves there and entry 0 loses it.
        stack.setLastVisibleToActive();
        assertEquals(2, stack.getActiveEntry().index);
        assertFalse(stack.getEntry(0).isActive);
        // Of the four names, only the two with both a date and a time are counted; the plain word
        // and the date without a time are not.
        assertEquals(2, stack.getNumberOfDateAndTime());
    }
}
