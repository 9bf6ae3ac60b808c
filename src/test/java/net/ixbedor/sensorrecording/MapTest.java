/*
 * Tests the osmdroid map screen and finds what it draws by overlay class and id prefix. Each test
 * opens the map through the launcher. It can start recording first, keeping the service in
 * recorder. It then feeds GPS fixes, GDL90 traffic or settings files, and drives the configuration
 * and address dialogs through the latest shown dialog. After every click or selection the main
 * looper is idled, so posted work has run before anything is checked. find and only read the
 * MapView's overlay list and get ids by reflection. A Geocoder shadow lets the address test choose
 * between a failing service and a fixed result.
 */
package net.ixbedor.sensorrecording;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import net.ixbedor.sensorrecording.handlers.ColorHandler;
import net.ixbedor.sensorrecording.handlers.FileHandler;
import net.ixbedor.sensorrecording.overlays.CircleOverlay;
import net.ixbedor.sensorrecording.overlays.ColorOverlay;
import net.ixbedor.sensorrecording.overlays.GroundOverlay2;
import net.ixbedor.sensorrecording.overlays.MapTileSource;
import net.ixbedor.sensorrecording.overlays.PipOverlay;
import net.ixbedor.sensorrecording.overlays.RectOverlay;
import net.ixbedor.sensorrecording.stacks.GDL90Data;
import net.ixbedor.sensorrecording.stacks.WeatherStack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polyline;
import org.osmdroid.views.overlay.gridlines.LatLonGridlineOverlay2;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** Job 9: the osmdroid map (Act06_Chart, menu button06). */
@RunWith(RobolectricTestRunner.class)
// While recording, the spectrogram draws its bitmap into itself; the legacy canvas's text of that
// bitmap doubles each time until OutOfMemoryError. The native canvas draws.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapTest extends AppTest {

    @Test
    public void mapShowsOwnPositionAndTrackAndConfigDialogChangesThem() throws Exception {
        // Recording is started because feedGpsFixes goes through recorder, which stays null after
        // openMap(false).
        Act06_Chart map = openMap(true);
        feedGpsFixes(50.0, 8.0, 3);
        Marker own = (Marker) only(map, Marker.class, "Own Symbol");
        // The fixes are at 50.000, 50.001 and 50.002, and the own symbol sits on the last one.
        assertEquals(50.002, own.getPosition().getLatitude(), 1e-9);
        Polyline track = (Polyline) only(map, Polyline.class, "Track Polygon 0 (3 gps)");
        assertEquals(3, track.getActualPoints().size());
        assertEquals(1, find(map, LatLonGridlineOverlay2.class, "").size());

        AlertDialog config = openConfig(map);
        // The click turns the grid off. Spinner position 0 keeps only the net track, so the GPS
        // track polygon has to disappear.
        config.findViewById(R.id.checkbox_1).performClick();   // lat/lon grid off
        select(config, R.id.spinner1, 0);                      // net track only
        press(config, DialogInterface.BUTTON_POSITIVE);
        assertFalse(FileHandler.mapBoolean[1]);
        assertEquals(0, FileHandler.mapInt[2]);
        // The choices are written to the ini file under keys built from array and index:
        // mapBoolean[1] as mb01 and mapInt[2] as mi02.
        String ini = new String(Files.readAllBytes(appFile("SensorSettings.ini").toPath()));
        assertTrue(ini.contains("mb01=false"));
        assertTrue(ini.contains("mi02=0"));
        assertEquals(0, find(map, LatLonGridlineOverlay2.class, "").size());
        assertEquals(0, find(map, Polyline.class, "Track Polygon").size());
        assertNotNull(only(map, Marker.class, "Own Symbol"));
    }

    @Test
    public void colourTableFromThreeOnDrawsHeatMapAndAbortKeepsIt() throws Exception {
        Act06_Chart map = openMap(true);
        feedGpsFixes(50.0, 8.0, 3);
        AlertDialog config = openConfig(map);
        select(config, R.id.spinner5, 3);                      // first heat-map colour table
        press(config, DialogInterface.BUTTON_POSITIVE);
        // The heat map id must not report zero elements, because the three fixes feed it.
        String heat = id(only(map, ColorOverlay.class, "HeatMap ("));
        assertNotEquals("HeatMap (0 elements)", heat);
        assertEquals(0, find(map, Polyline.class, "Track Polygon").size());
        assertNotNull(only(map, PipOverlay.class, "Mini Histogram"));
        // The colour for RGBmax is saved to prove that Abort restores the table.
        int hottest = Act01_Sensors.chand1.indexToColor(ColorHandler.RGBmax);

        // Abort puts back the saved colour table and track type, also for the map drawn next
        config = openConfig(map);
        select(config, R.id.spinner5, 0);
        select(config, R.id.spinner1, 0);
        press(config, DialogInterface.BUTTON_NEGATIVE);
        // After Abort the colour table is back at 3 and the track type at 2, its value before this
        // dialog.
        assertEquals(3, FileHandler.mapInt[6]);
        assertEquals(2, FileHandler.mapInt[2]);
        assertEquals(hottest, Act01_Sensors.chand1.indexToColor(ColorHandler.RGBmax));
        // A new fix redraws the overlays, and the heat map must still be drawn from the restored
        // settings.
        feedGpsFixes(50.003, 8.0, 1);
        assertNotNull(only(map, ColorOverlay.class, "HeatMap ("));
    }

    @Test
    public void weatherListTapTogglesMapsAndDwdGroupKeepsOne() {
        Act06_Chart map = openMap(false);
        AlertDialog config = openConfig(map);
        // Choosing the discrete-weather tile source is what makes the weather list visible.
        select(config, R.id.spinner0, MapTileSource.indexDiscreteWeather);
        assertEquals(View.VISIBLE, config.findViewById(R.id.List_Of_Weather_Maps).getVisibility());
        ExpandableListView list = config.findViewById(R.id.lvExp);
        TextView count = config.findViewById(R.id.noOfMapsValue);
        WeatherStack wd = Act01_Sensors.wdStack;
        assertEquals("6 / 23", count.getText().toString());    // infrared maps are on by default

        // Row 0 is the first group header; expanding it gives its maps the rows right after it.
        tap(list, 0);                                          // expand the infrared group
        tap(list, 1);                                          // its first map: on -> off
        assertFalse(wd.getEntry(wd.getWeatherIndex(0, 0)).onOff);
        assertFalse(checkBox(list, 1).isChecked());
        assertEquals("5 / 23", count.getText().toString());

        // Row positions include the children of expanded groups, so the DWD header is at row 8
        // only while the infrared group is open.
        tap(list, 8);                                          // expand the DWD group (rows 9..19)
        tap(list, 9);
        // Worked count: 5 after the first tap, then 6 when row 9 turns on. Row 10 turns on as row
        // 9 turns off, which leaves 6.
        tap(list, 10);                                         // a second DWD map replaces the first
        assertFalse(wd.getEntry(wd.getWeatherIndex(2, 0)).onOff);
        assertTrue(wd.getEntry(wd.getWeatherIndex(2, 1)).onOff);
        assertFalse(checkBox(list, 9).isChecked());
        assertTrue(checkBox(list, 10).isChecked());
        assertEquals("6 / 23", count.getText().toString());

        // Abort also leaves mapInt[1] at 0, so the tile source chosen in the dialog is not kept.
        press(config, DialogInterface.BUTTON_NEGATIVE);        // Abort restores the list
        assertTrue(wd.getEntry(wd.getWeatherIndex(0, 0)).onOff);
        assertFalse(wd.getEntry(wd.getWeatherIndex(2, 1)).onOff);
        assertEquals(0, FileHandler.mapInt[1]);
    }

    /** The platform geocoder: no service on the device (null), or the addresses it finds. */
    @Implements(Geocoder.class)
    public static class GeocoderStandIn {
        /**
         * The field is static, so each test sets it before searching. Null makes name lookups
         * throw the IOException a device without a geocoder service gives.
         */
        static List<Address> found;

        @Implementation
        protected List<Address> getFromLocationName(String name, int max) throws IOException {
            if (found == null) throw new IOException("Service not Available");
            return found;
        }

        /**
         * Reverse lookups always find nothing.
         */
        @Implementation
        protected List<Address> getFromLocation(double lat, double lon, int max) {
            return new ArrayList<>();
        }
    }

    @Test
    @Config(shadows = GeocoderStandIn.class)
    public void addressSearchMovesMapAndKeepsHistoryOrTellsInvalidEntry() {
        Act06_Chart map = openMap(false);
        MapView mapView = map.findViewById(R.id.mapview);
        GeocoderStandIn.found = null;
        search(map, "Frankfurt");
        // The error text is searched through the whole window's view tree, because its holder is
        // not known by id.
        assertTrue(shown(map.getWindow().getDecorView(), map.getString(R.string.invalidEntry2)));

        Address frankfurt = new Address(Locale.GERMANY);
        frankfurt.setLatitude(50.11);
        frankfurt.setLongitude(8.68);
        frankfurt.setLocality("Frankfurt am Main");
        GeocoderStandIn.found = Collections.singletonList(frankfurt);
        search(map, "Frankfurt");
        // Advances 1.1 s of virtual time so the 1 s map animation has finished before the centre
        // is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));   // the 1 s animation
        assertEquals(50.11, mapView.getMapCenter().getLatitude(), 1e-3);
        assertEquals(8.68, mapView.getMapCenter().getLongitude(), 1e-3);
        assertEquals(15.0, mapView.getZoomLevelDouble(), 1e-6);               // locality zoom
        assertEquals(0, Act06_Chart.centerStatus);

        // The repeat differs in case and by a trailing space. The history still keeps a single
        // entry, and its comment is the trimmed latest text.
        search(map, "frankfurt ");                                             // same address again
        assertEquals(2, FileHandler.tgStack2.getSize());                       // kept once, plus the default
        assertEquals("frankfurt", FileHandler.tgStack2.getEntry(0).comment);
    }

    @Test
    public void imageBoxesAddTheirGroundOverlays() {
        Act06_Chart map = openMap(false);
        AlertDialog config = openConfig(map);
        for (int box : new int[]{R.id.checkbox_12, R.id.checkbox_13, R.id.checkbox_14,
                R.id.checkbox_16, R.id.checkbox_17}) {
            // Each click turns one image box on; the positive button then applies all five
            // together.
            config.findViewById(box).performClick();
        }
        press(config, DialogInterface.BUTTON_POSITIVE);
        for (String name : new String[]{"Federal States", "GAFOR Areas", "ZIP Code Areas",
                "Telephone Area Codes", "Licence Plates"}) {
            GroundOverlay2 image = (GroundOverlay2) only(map, GroundOverlay2.class, name);
            assertNotNull(name, image.getImage());
        }
    }

    @Test
    public void targetsRangeRingsAndGdl90TrafficAreDrawn() throws Exception {
        // settings as the app writes them: map over the targets, range rings and GDL90 traffic on,
        // an active and another target of the search screen
        File settings = appFile("SensorSettings.ini");
        // The app folder may not exist before launch.
        settings.getParentFile().mkdirs();
        try (FileWriter w = new FileWriter(settings)) {
            w.write("md00=50.0\nmd01=8.0\nmb15=true\nmb18=true\n"
                    + "tg=true;0;1000;0;50.001;8.001;true;true;Tower\n"
                    + "tg=true;0;2000;1;49.999;7.999;true;false;Hangar\n");
        }
        Act06_Chart map = openMap(false);

        receiveTraffic("DLH123", 3, false, 50.002, 8.002);
        receiveTraffic("OWNSHIP", 3, true, 50.0, 8.0);
        receiveTraffic("GLIDER", 1, false, 49.998, 8.0);       // type 1 only when Info allows it
        // The message is posted to the handler, so the idle below must run before the overlays are
        // inspected.
        Message msg = new Message();
        msg.arg1 = 8;                                          // as SensorService sends it
        SensorService.eventHandler6.sendMessage(msg);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, find(map, Marker.class, "Target Symbol").stream()
                .filter(o -> id(o).endsWith("(Tower)")).count());
        assertEquals(1, find(map, Marker.class, "Target Symbol").stream()
                .filter(o -> id(o).endsWith("(Hangar)")).count());
        // With the settings above, exactly 15 range rings are expected.
        assertEquals(15, find(map, CircleOverlay.class, "Range Ring ").size());
        // The label comes from the fixed values in receiveTraffic: speed 120 and altitude 3000.
        assertNotNull(only(map, Marker.class, "\n   DLH123\n   120 kt 3000 ft"));
        assertNotNull(only(map, Polyline.class, "Speed Vector DLH123"));
        assertNotNull(only(map, Polyline.class, "Backtrack DLH123"));
        // The own-ship entry and the type 1 glider must get no speed vector.
        assertEquals(0, find(map, Polyline.class, "Speed Vector OWNSHIP").size());
        assertEquals(0, find(map, Polyline.class, "Speed Vector GLIDER").size());
    }

    @Test
    public void recordedFileBoundaryIsDrawnOnce() throws Exception {
        String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
        // The file name is built from the current year and January 2nd.
        File kml = appFile(year + "-01-02_SensorPosGPS.kml");
        kml.getParentFile().mkdirs();
        try (FileWriter w = new FileWriter(kml)) {
            // Two points, each written as longitude, latitude, altitude.
            w.write("<coordinates>\n8.00000000,50.00000000,100.000\n8.01000000,50.01000000,100.000\n</coordinates>\n");
        }
        Act06_Chart map = openMap(true);
        assertNotNull(only(map, RectOverlay.class, "GeoBounds Stack (1 elements)"));
        feedGpsFixes(50.0, 8.0, 3);                            // each fix redraws the overlays
        // Three fixes redraw the overlays three times, and the boundary must still appear exactly
        // once.
        assertNotNull(only(map, RectOverlay.class, "GeoBounds Stack (1 elements)"));
    }

    // ---------------------------------------------------------------------------------------

    private SensorService recorder;

    /** The launcher, recording started there if asked, then its menu button06. */
    private Act06_Chart openMap(boolean startRecording) {
        // The service is stored only when recording starts, so fixes can be fed to it later.
        Act01_Sensors launcher = startLauncher();
        if (startRecording) recorder = startRecording(launcher);
        Act06_Chart map = openMenu(launcher, R.id.button06);
        // Runs the map's posted start-up work before the overlays are read.
        shadowOf(Looper.getMainLooper()).idle();
        return map;
    }

    /** GPS fixes handed to the recording service as the location manager does. */
    private void feedGpsFixes(double lat, double lon, int n) throws InterruptedException {
        // Each fix lies 0.001 degrees further north, at fixed altitude, accuracy, speed 3 and
        // bearing 10.
        for (int i = 0; i < n; i++) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(lat + i * 0.001);
            fix.setLongitude(lon);
            fix.setAltitude(100);
            fix.setAccuracy(5f);
            fix.setSpeed(3f);
            fix.setBearing(10f);
            recorder.onLocationChanged(fix);
            Thread.sleep(150);                                 // the service drops faster fixes
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The traffic entry gets fixed values (speed 120, altitude 3000, heading 90, track 1) and a
     * current time stamp.
     */
    private void receiveTraffic(String callsign, int type, boolean ownShip, double lat, double lon) {
        GDL90Data d = new GDL90Data();
        d.callsign = callsign;
        d.aircraftType = type;
        d.ownShip = ownShip;
        d.latitude[0] = lat;
        d.longitude[0] = lon;
        d.speed = 120;
        d.altitude = 3000;
        d.heading = 90f;
        d.trackNum = 1;
        d.timeStamp = System.currentTimeMillis();
        // The shared traffic stack is changed only while mutex61 is held, acquired without
        // interruption and released right after.
        FileHandler.mutex61.acquireUninterruptibly();
        Act01_Sensors.gdl90Stack.replaceOrAdd(d);
        FileHandler.mutex61.release();
    }

    /**
     * The latest dialog is read only after the click and the idle, so it is the configuration
     * dialog just opened.
     */
    private AlertDialog openConfig(Act06_Chart map) {
        map.findViewById(R.id.buttonConfig).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void search(Act06_Chart map, String address) {
        map.findViewById(R.id.buttonAdress).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.idAddrText)).setText(address);
        // The positive button starts the search with the text set above.
        press(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    private static void select(AlertDialog dialog, int spinnerId, int position) {
        ((Spinner) dialog.findViewById(spinnerId)).setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tap(ExpandableListView list, int row) {
        // getChildAt counts only visible rows, so the tapped row must be on screen at that
        // position.
        list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static CompoundButton checkBox(ExpandableListView list, int row) {
        return list.getChildAt(row).findViewById(R.id.lblListItemCheckbox);
    }

    private static boolean shown(View view, String text) {
        // contentEquals compares by characters, so styled text matches the plain string.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return true;
        // The search goes depth first through every child group.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shown(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    private static String id(Overlay o) {
        try {
            // getId is looked up by reflection on the runtime class, so overlays of any type can
            // be compared. A class without it gives "", which matches only the empty prefix.
            return String.valueOf(o.getClass().getMethod("getId").invoke(o));
        } catch (ReflectiveOperationException e) {
            return "";
        }
    }

    /**
     * An empty prefix matches every id, so find with "" counts all overlays of that type.
     */
    private static List<Overlay> find(Act06_Chart map, Class<?> type, String idStart) {
        List<Overlay> out = new ArrayList<>();
        for (Overlay o : ((MapView) map.findViewById(R.id.mapview)).getOverlays()) {
            if (type.isInstance(o) && id(o).startsWith(idStart)) out.add(o);
        }
        return out;
    }

    private static Overlay only(Act06_Chart map, Class<?> type, String idStart) {
        List<Overlay> all = find(map, type, idStart);
        // The failure message names the class and prefix that did not match exactly once.
        assertEquals(type.getSimpleName() + " " + idStart, 1, all.size());
        return all.get(0);
    }
}
