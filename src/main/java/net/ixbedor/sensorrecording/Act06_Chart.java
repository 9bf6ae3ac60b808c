/*
 * Runs the map screen: an osmdroid map that shows the own position, recorded tracks, targets,
 * airports, received GDL90 traffic, weather layers and a picture-in-picture panel. Sensor and
 * location messages arrive through eventHandler0, TLS, date and GDL90 messages through
 * eventHandler6, and a one-second clock tick through clockHandler1. onResume installs all three
 * and onPause removes them again. Most of these events end in showOverlays, which rebuilds the
 * dynamic overlays from SensorService and FileHandler data. Map settings are kept in the
 * FileHandler.mapInt, mapDouble and mapBoolean arrays: afterRead copies them into static fields,
 * and beforeWrite copies the live values back before each write. Drawing is gated by okToDisplay,
 * which only passes after the map view has reported its first layout.
 */
package net.ixbedor.sensorrecording;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.Semaphore;

import net.ixbedor.sensorrecording.functions.AirportData;
import net.ixbedor.sensorrecording.functions.CyclicClock;
import net.ixbedor.sensorrecording.functions.GeoCoding;
import net.ixbedor.sensorrecording.functions.Headline;
import net.ixbedor.sensorrecording.functions.MySharedPreferences;
import net.ixbedor.sensorrecording.functions.MySimpleArrayAdapter;
import net.ixbedor.sensorrecording.functions.MySpinner;
import net.ixbedor.sensorrecording.functions.TimeFunctions;
import net.ixbedor.sensorrecording.handlers.ColorHandler;
import net.ixbedor.sensorrecording.handlers.CustomHorizontalScrollView;
import net.ixbedor.sensorrecording.handlers.FileHandler;
import net.ixbedor.sensorrecording.handlers.HeatMapHandler;
import net.ixbedor.sensorrecording.handlers.MenuLine;
import net.ixbedor.sensorrecording.handlers.VolumeControl;
import net.ixbedor.sensorrecording.overlays.CircleOverlay;
import net.ixbedor.sensorrecording.overlays.ColorOverlay;
import net.ixbedor.sensorrecording.overlays.CopyrightOverlay2;
import net.ixbedor.sensorrecording.overlays.DateAndTimeOverlay;
import net.ixbedor.sensorrecording.overlays.ImageOverlay;
import net.ixbedor.sensorrecording.overlays.MapOverlays;
import net.ixbedor.sensorrecording.overlays.MapTileSource;
import net.ixbedor.sensorrecording.overlays.NorthArrowOverlay;
import net.ixbedor.sensorrecording.overlays.PipOverlay;
import net.ixbedor.sensorrecording.overlays.RectOverlay;
import net.ixbedor.sensorrecording.overlays.TextOverlay;
import net.ixbedor.sensorrecording.overlays.WeatherOverlay;
import net.ixbedor.sensorrecording.stacks.BdStack;
import net.ixbedor.sensorrecording.stacks.ColorStack;
import net.ixbedor.sensorrecording.stacks.GDL90Data;
import net.ixbedor.sensorrecording.stacks.MyRect;
import net.ixbedor.sensorrecording.stacks.RectStack;
import net.ixbedor.sensorrecording.stacks.TgStack;
import net.ixbedor.sensorrecording.stacks.TgValues;
import net.ixbedor.sensorrecording.stacks.WeatherStack;
import net.ixbedor.sensorrecording.stacks.WeatherTree;
import net.ixbedor.sensorrecording.views.CockpitView;
import net.ixbedor.sensorrecording.views.ExtendedLocation;
import net.ixbedor.sensorrecording.views.GeoData;
import net.ixbedor.sensorrecording.views.GeoView;
import net.ixbedor.sensorrecording.views.MyMessage;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.api.IMapController;
import org.osmdroid.config.Configuration;
import org.osmdroid.events.DelayedMapListener;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.tileprovider.MapTileProviderBasic;
import org.osmdroid.tileprovider.TileStates;
import org.osmdroid.tileprovider.modules.SqlTileWriter;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.CustomZoomButtonsController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.MinimapOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polyline;
import org.osmdroid.views.overlay.ScaleBarOverlay;
import org.osmdroid.views.overlay.TilesOverlay;
import org.osmdroid.views.overlay.compass.CompassOverlay;
import org.osmdroid.views.overlay.compass.InternalCompassOrientationProvider;
import org.osmdroid.views.overlay.gestures.RotationGestureOverlay;
import org.osmdroid.views.overlay.gridlines.LatLonGridlineOverlay2;

/**
 * One activity handles clicks, spinner selections, check boxes, the seek bar, marker taps and
 * editor actions itself. Each callback finds out which widget called it by comparing the source
 * with the stored widget fields or ids. Many fields are static, so their values outlive a
 * recreated activity instance, for example after a rotation.
 */
public class Act06_Chart extends AppCompatActivity
        implements
        View.OnClickListener,
        AdapterView.OnItemSelectedListener,
        Marker.OnMarkerClickListener,
        CompoundButton.OnCheckedChangeListener,
        SeekBar.OnSeekBarChangeListener,
        TextView.OnEditorActionListener
{

    /**
     * Request code for the speech recognizer started from the address dialog; onActivityResult
     * ignores results that carry any other code.
     */
    private static final int REQUEST_CODE = 1234;
    /**
     * Prefix for this screen's log entries, in the same form as the literal "A06;" strings passed
     * to FileHandler.logEntry.
     */
    static final String TAG = "A06;";
    private final static float mCompassCenterX = 35f; // 35 pixels from the left
    private final static float mCompassCenterY = 35f; // 35 pixels from the top
    /**
     * Flags read by the code below: alwaysMapCenter makes showAddressText take the address
     * position from the map centre, and withMutex6 makes the geocoding threads take mutex6 before
     * they run.
     */
    private final static boolean withCheckOverlayTiles = true;
    public final static boolean alwaysMapCenter = true;
    private final static boolean noAutoUpdateInReplay = false;
    private final static boolean withMutex6 = true;
    /**
     * Values carried in arg1 of messages to eventHandler6 to pick the action: a TLS status, a new
     * weather date and time, or new GDL90 traffic.
     */
    public final static int
            typeTlsError    = 6,
            typeDateTime    = 7,
            typeGDL90Data   = 8;
    /**
     * Follow mode of the map, from 0 to 2. The centre button raises it by one and caps it at 2. At
     * 2 the button is hidden and showOverlays keeps moving the map onto the own position. Address
     * jumps and some touch sequences set it back to 0. It is stored in mapInt[0].
     */
    public static int centerStatus;

    /**
     * Paints shared by all overlays of this screen. Their text size depends on a view's text size,
     * so initPaints fills them in only after the first layout.
     */
    private final static Paint
    paintGps = new Paint(),
            paintNet = new Paint(),
            paintBold = new Paint(),
            paintAcc1 = new Paint(),
            paintAcc2 = new Paint(),
            paintTex1 = new Paint(),
            paintTex2 = new Paint(),
            paintTex3 = new Paint(),
            paintRing = new Paint(),
            paintRing2 = new Paint(),
            paintTrack = new Paint(),
            paintSpeed = new Paint();
    /**
     * Number of touch events after which the touch listener resets its event counters; see the
     * move branch of the touch listener.
     */
    private final static int cntLimit = 10;

    /**
     * showAllTracks raises timeInvalidate when it starts and timeOnDrawFinish when it ends, and
     * isGraphicComplete compares the two.
     */
    private static long
            timeInvalidate = 0,
            timeOnDrawFinish = 0;
    private Drawable
            arrow_bl,
            arrow_rd,
            aircraftunknown,
            aircraft1to2,
            aircraft3to5,
            aircraft7,
            aircraft9,
            aircraft10,
            aircraft12,
            aircraft14,
            crosshair,
            drHeading,
            bullet_bl,
            bullet_gn,
            circle_bl,
            target_rd,
            target_gn,
            hourglass_rd,
            hourglass_bk;
    private Bitmap northArrowBitmap;
    private static CompassOverlay myCompassOverlay = null;
    private MapView mapView = null;
    private MapOverlays mapOverlays = null;
    private MapTileSource mapTileSource = null;
    private IMapController mapController = null;
    /**
     * Counters for zoom, scroll and touch events, which the touch listener reads and resets.
     * trackType selects the tracks: 0 draws the network track only, 1 the GPS track only, and 2 or
     * more draws both. mapType is the selected index into MapTileSource.
     */
    private static int
            cntZoom = 0,
            cntScroll = 0,
            cntTouch = 0,
            trackType = 2,
            mapType = 0;

    /**
     * Map rotation in degrees. It is taken from mapDouble[3] only when rotation is enabled in
     * mapBoolean[3]; otherwise it is 0.
     */
    private float mapOrientation = 0f;
    /**
     * Whether markers, targets and own symbols are drawn. FileHandler.getMarkAndSymbol recomputes
     * it from the zoom level after each zoom and at the start of each showOverlays pass.
     */
    private static boolean showMarkAndSymb = true;
    /**
     * zoomLevel starts at 15.5 until the stored settings or the map view replace it. transparency
     * runs from 0 to 1 and is set in steps of 0.001 through the seek bar.
     */
    private static double
            zoomLevel = 15.5d,
            transparency = 0.5;
    /**
     * Last own position found by showOverlays. It stays null until the first location has been
     * drawn, so the symbol methods check for null before using it.
     */
    private static GeoPoint geoCenter;
    /**
     * Map centre restored from the settings, or set by forward geocoding. It is used to place the
     * view when the map is rebuilt and as the address position.
     */
    private static IGeoPoint mapCenter = null;
    private ImageButton buttonCenter,
            buttonAddress,
            buttonConfig,
            buttonMicro,
            buttonHourGlass;
    private TextView
            textTiles1,
            textTiles2,
            transparencyValue,
            noOfMapsValue;
    private AlertDialog d2dialog;
    private Spinner spinner0,
            spinner1,
            spinner2,
            spinner3,
            spinner4,
            spinner5,
            spinner6,
            spinner7;
    private MySpinner spinnertarget;
    private AppCompatCheckBox
            checkbox0,
            checkbox1,
            checkbox2,
            checkbox3,
            checkbox4,
            checkbox5,
            checkbox6,
            checkbox7,
            checkbox9,
            checkbox10,
            checkbox11,
            checkbox12,
            checkbox13,
            checkbox14,
            checkbox15,
            checkbox16,
            checkbox17,
            checkbox18,
            checkbox19;
    private DisplayMetrics metrics = null;
    public static float tSize = 20f;
    private static final TgStack tgStack1 = FileHandler.tgStack1;
    private static final TgStack tgStack2 = FileHandler.tgStack2;
    private static float densityDpi = 300f;
    private static float density = 2f;
    /**
     * Colour source index for which a histogram was last generated; checkUpdateHisto skips
     * generation while the index stays the same.
     */
    private static int oldIndex = -1;
    /**
     * Set by the first-layout and layout-change listeners and cleared in onStop. okToDisplay
     * refuses every drawing call while it is false.
     */
    private static boolean layoutReady = false;
    /**
     * Pixel size of the map view, 0 until the first layout. The overlay methods test theWidth +
     * theHeight != 0 before positioning anything.
     */
    private static int theHeight = 0;
    private static int theWidth = 0;
    /**
     * Screen rectangle of the picture-in-picture panel. initBoundary replaces it from the stored
     * relative position once the map size is known, and dragging moves it.
     */
    public static RectF pipBoundary = new RectF(100f, 200f, 100f, 200f);
    /**
     * Size of the panel; setDisplayMetrics sets it to 30 % of the short and 28 % of the long
     * screen side.
     */
    private static float pipHeight = pipBoundary.bottom - pipBoundary.top;
    private static float pipWidth = pipBoundary.right - pipBoundary.left;
    /**
     * True while the finger that went down on the map landed inside the panel. Moves then drag the
     * panel, and the touch listener consumes the event so the map does not pan.
     */
    private static boolean insidePiP = false;
    /**
     * Last orientation seen by refreshPictureInPicture. It starts at -1 so that the first call
     * always positions the panel.
     */
    private static int oldPortrait = -1;
    private CyclicClock cyclicClock1;
    public static int checkBoxChanged = 0;
    private static TimeFunctions tf = new TimeFunctions();
    /**
     * Changes counted while the config dialog is open. The Save button compares them with
     * thresholds to decide whether the map must be rebuilt.
     */
    private int spinnersChanged = 0,
        seekBarChanged = 0,
        radioButtonChanged = 0;
    private static boolean heatMapIsActive = false;
    private static int confButtonPressed = 0;
    private static boolean confDialogIsActive = false;
    public static boolean certDialogIsActive = false;
    /**
     * Seek bar range for transparency: progress 500 of 1000 gives a transparency of 0.5.
     */
    private static final int
            progressMin = 0,
            progressMax = 1000;
    /**
     * Copies of the settings taken when the config dialog opens, which the Abort button writes
     * back.
     */
    private static final int[] saveMapInt = new int[20];
    private static final double[] saveMapDouble = new double[20];
    private static final boolean[] saveMapBoolean = new boolean[20];
    private static boolean[] saveMapWeather = new boolean[Act01_Sensors.wdStack.getSize()];
    private EditText newMapAddress;
    private static String[] spinnerText = null;
    /**
     * Clock id and period of 1000 ms. clockHandler1 acts only on messages whose arg1 and arg2
     * match these two values.
     */
    private final int id1 = 1,
            time1 = 1*1000; // 1 sec
    private LinearLayout weatherLayoutSeparate;
    private LinearLayout weatherLayoutWorldwide;
    /**
     * Reentrancy guard of eventHandler0; a message that arrives while the previous one is still
     * being handled is dropped.
     */
    private static boolean handleMessageIsActive = false;
    /**
     * Used to throttle sensor messages during replay. updateRateMsec is reloaded from FileHandler
     * in onStart.
     */
    private static long lastUpdateTime = 0;
    private static long updateRateMsec = 100L;
    private final WeatherTree wTree = new WeatherTree();
    private final GeoCoding geoCoding = new GeoCoding(this);
    /**
     * Makes the target spinner ignore the selection callback it fires right after setSpinnerTarget
     * attaches its adapter.
     */
    private boolean firstRun = true;
    private final boolean antiCrashMeasure1 = true;
    private final boolean antiCrashMeasure2 = true;
    private final boolean antiCrashMeasure3 = false;
    private final boolean antiCrashMeasure4 = false;
    private final boolean antiCrashMeasure5 = true;
    /**
     * Last TLS status shown by showTlsToast. It starts at -1 so the first call always shows a
     * message.
     */
    private static int oldTlsStatus = -1;
    private HeatMapHandler heatMapHandler = null;
    private FileHandler fhand;
    /**
     * Two reusable markers for each of the 8 dynamic symbol slots. showSymbol alternates between
     * the pair each time a slot is redrawn.
     */
    private static Marker[][] dynMarker = new Marker[8][2];
    private static int[] toggleDyn = new int[8];
    /**
     * Serialises the reverse-geocoding threads started by showAddressText, so that their reads and
     * writes of oldLat1 and oldLon1 do not interleave.
     */
    private static Semaphore mutex6 = new Semaphore(1);
    /**
     * Position that was last reverse-geocoded. onResume resets it so that the first address text
     * after a resume is always fetched again.
     */
    private static double
            oldLat1 = 0.0,
            oldLon1 = 0.0;
    /**
     * Chooses the blue or the red own-position arrow; showOverlays works it out from the last
     * location.
     */
    private static boolean blueSymbol = false;
    /**
     * Zoom level of the last full overlay rebuild. It starts at -1, so the first zoom event counts
     * as a big change.
     */
    private static double oldZoomLevel = -1.0;
    /**
     * Zoom index of ImageOverlay at the last map rebuild; a change triggers updateMap from the
     * zoom listener.
     */
    private static int oldZoomIndex = -1;
    /**
     * Set in onDestroy when the activity is being recreated rather than finished. The delayed
     * scroll listener then skips one event.
     */
    private static boolean orientationChanged = false;
    /**
     * Whether the next colour-coded track pass interpolates colours. showAllTracks recomputes it
     * at the end of each colour-coded pass.
     */
    private static boolean doInterpolate = false;
    /**
     * True while rlData0 in showAllTracks holds single-colour points that have not been drawn yet.
     */
    private static boolean outputHasData = false;
    /**
     * Work arrays of showMarkers: minutes holds the previous and current minute of the day,
     * sigMotCount the previous and current significant-motion counter.
     */
    private static final int[] minutes = new int[2];
    private static final int[] sigMotCount = new int[2];
    /**
     * Local broadcast receiver registered in onStart2 and unregistered in onStop2. It passes the
     * "text1", "text2" and "duration" extras to myMessage; a missing duration arrives as -1.
     */
    private final BroadcastReceiver snackbarReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String text1, text2;
            int dur;
            text1 =  intent.getStringExtra("text1");
            text2 =  intent.getStringExtra("text2");
            dur = intent.getIntExtra("duration", -1);
            myMessage.showMessage(text1, text2, dur);
        }
    };

    // handlers
    private final Handler eventHandler0 = new Handler(new Handler.Callback() {

        // Handler installed as SensorService.eventHandler and FileHandler.eventHandler3 in
        // onResume. arg1 carries the sensor id and arg2 the accuracy. Returning false leaves the
        // message unconsumed.
        @Override
        public boolean handleMessage(Message msg) {
            int sensorId, accuracy;
            // During replay, messages closer together than updateRateMsec are dropped. With 100
            // ms, a message 40 ms after the last accepted one is ignored. Only accepted messages
            // move lastUpdateTime on.
            if (!okToDisplay()) return false;
            if (handleMessageIsActive) return false;
            final long currentTime = System.currentTimeMillis();
            final long deltaTime = currentTime - lastUpdateTime;
            if (FileHandler.replayActive && (deltaTime < updateRateMsec)) return false;
            lastUpdateTime = currentTime;
            //called by: FileHandler, SensorService
            if (msg != null) {
                handleMessageIsActive = true;
                try {
                    // Holds FileHandler.mutex1 while the sensor stacks are read and the overlays
                    // are built; finally releases it even when an exception was thrown.
                    FileHandler.mutex1.acquire();
                    sensorId = msg.arg1;
                    accuracy = msg.arg2;
                    int seIndex = Act01_Sensors.seStack.getIndex(sensorId);
                    // Id 0 is the location entry. Other sensors are handled only when their stack
                    // index lies between 1 and size - 1, and only outside replay.
                    if (sensorId == 0) { // location
                        msgLocationChanged(sensorId, accuracy);
                    } else if (seIndex > 0 && seIndex < Act01_Sensors.seStack.getSize() && !FileHandler.replayActive) {
                        msgSensorChanged(sensorId, accuracy);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } finally {
                    FileHandler.mutex1.release();
                }
                handleMessageIsActive = false;
            }
            return false;
        }
    });
    /**
     * Handler installed as WeatherOverlay, SensorService and FileHandler eventHandler6. arg1
     * selects the action, and arg2 is read both as the TLS status and as the GDL90 entry,
     * depending on that action.
     */
    private final Handler eventHandler6 = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            int msgType, tlsStatus, entry;
            if (msg != null) {
                //called by: WeatherStack; FileHandler
                msgType = msg.arg1;
                tlsStatus = msg.arg2;
                entry = msg.arg2;
                switch (msgType) {
                    // TLS status 1 records the error in mapBoolean[8]. Status 2 opens the
                    // certificate dialog unless the user has checked the box stored in
                    // mapBoolean[9].
                    case typeTlsError:
                        switch (tlsStatus) {
                            case 1:
                                FileHandler.mapBoolean[8] = true;
                                break;
                            case 2:
                                if (!FileHandler.mapBoolean[9]) {
                                    showEncryptDialog();
                                }
                                break;
                        }
                        break;
                    case typeDateTime:
                        showDateAndTime();
                        break;
                    // New GDL90 data triggers a full overlay pass. entry is only passed on as the
                    // caller id that showOverlays logs.
                    case typeGDL90Data:
                        showOverlays(true, entry);
                        break;
                }
            }
            return false;
        }
    });
    /**
     * Runs handleClock1 once per tick of cyclicClock1. onResume attaches this handler and onPause
     * detaches it.
     */
    private final Handler clockHandler1 = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg != null) {
                if (msg.arg1 == id1) {
                    if (msg.arg2 == time1) {
                        handleClock1();
                    }
                }
            }
            return false;
        }
    });

    private boolean oldLockScreen = false;
    private boolean replaySpeedChanged = false;
    private final VolumeControl volumeControl = new VolumeControl();

    /**
     * Prepares the shared colour handler for the stored colour table, reusing the existing one if
     * there is one. Tables 3 and above are heat maps.
     */
    public Act06_Chart() {
        int colorTable = FileHandler.getColorTable();
        if (Act01_Sensors.chand1 != null) {
            Act01_Sensors.chand1.initRGBtable(colorTable);
        } else {
            Act01_Sensors.chand1 = new ColorHandler(colorTable);
        }
        heatMapIsActive = (colorTable >= 3);
    }

    /**
     * True when the last track drawing finished at or after its last start. Both times start at 0,
     * so this is also true before any drawing.
     */
    public static boolean isGraphicComplete() {
        return timeOnDrawFinish >= timeInvalidate;
    }

    /**
     * Sets up all shared paints. The text size comes from the grafText view and is scaled by at
     * least 1: with a text size of 40 px, a factor of 1.5 gives 60 px, while a factor of 0.8 keeps
     * 40 px.
     */
    private void initPaints() {
        tSize = ((TextView)findViewById(R.id.grafText)).getTextSize();
        final float scaleFactor = FileHandler.getScaleFactor(FileHandler.extraFlag[9]);
        float tScale = tSize * Math.max(1f, scaleFactor);
        paintGps.setAntiAlias(true);
        paintGps.setStyle(Paint.Style.FILL_AND_STROKE);
        paintGps.setStrokeWidth(4f);
        paintGps.setColor(0xFF4876FF);
        paintGps.setTextSize(tScale);
        paintNet.setAntiAlias(true);
        paintNet.setStyle(Paint.Style.FILL_AND_STROKE);
        paintNet.setStrokeWidth(2f);
        paintNet.setColor(Color.RED);
        paintNet.setTextSize(tScale);
        paintBold.setAntiAlias(true);
        paintBold.setStyle(Paint.Style.STROKE);
        paintBold.setStrokeWidth(5f);
        paintBold.setColor(Color.RED);
        paintBold.setTextSize(tScale);
        paintAcc1.setAntiAlias(true);
        paintAcc1.setStyle(Paint.Style.STROKE);
        paintAcc1.setStrokeWidth(2f);
        paintAcc1.setColor(Color.BLACK);
        paintAcc1.setAlpha(255);
        paintAcc1.setTextSize(tScale);
        paintAcc2.setAntiAlias(true);
        paintAcc2.setStyle(Paint.Style.FILL);
        paintAcc2.setStrokeWidth(2f);
        paintAcc2.setColor(Color.BLACK);
        paintAcc2.setAlpha(30);
        paintAcc2.setTextSize(tScale);
        paintTex1.setAntiAlias(true);
        paintTex1.setStyle(Paint.Style.FILL_AND_STROKE);
        paintTex1.setStrokeWidth(1f);
        paintTex1.setColor(Color.BLACK);
        paintTex1.setTextSize(tScale);
        paintTex1.setTypeface(Typeface.create("Arial", Typeface.NORMAL));
        paintTex2.setAntiAlias(true);
        paintTex2.setStyle(Paint.Style.FILL_AND_STROKE);
        paintTex2.setStrokeWidth(1f);
        paintTex2.setColor(getResources().getColor(R.color.green1));
        paintTex2.setTextSize(tScale);
        paintTex2.setTypeface(Typeface.create("Arial", Typeface.NORMAL));
        paintTex3.setAntiAlias(true);
        paintTex3.setStyle(Paint.Style.FILL_AND_STROKE);
        paintTex3.setStrokeWidth(1f);
        paintTex3.setColor(Color.RED);
        paintTex3.setTextSize(tScale);
        paintTex3.setTypeface(Typeface.create("Arial", Typeface.NORMAL));
        paintRing.setAntiAlias(true);
        paintRing.setStyle(Paint.Style.STROKE);
        paintRing.setStrokeWidth(2f);
        paintRing.setColor(Color.BLACK);
        paintRing.setAlpha(255);
        paintRing.setTextSize(tScale);
        paintRing2.setAntiAlias(true);
        paintRing2.setStyle(Paint.Style.STROKE);
        paintRing2.setStrokeWidth(2f);
        paintRing2.setColor(Color.RED);
        paintRing2.setAlpha(255);
        paintRing2.setTextSize(tScale);
        paintTrack.setAntiAlias(true);
        paintTrack.setStyle(Paint.Style.FILL_AND_STROKE);
        paintTrack.setStrokeWidth(4f);
        paintTrack.setColor(0xFF4876FF);
        paintTrack.setTextSize(tScale);
        paintSpeed.setAntiAlias(true);
        paintSpeed.setStyle(Paint.Style.FILL_AND_STROKE);
        paintSpeed.setStrokeWidth(4f);
        paintSpeed.setColor(Color.BLACK);
        paintSpeed.setTextSize(tScale);
    }

    /**
     * Builds the sensor names for spinner6. Entries of type 0 get an extra suffix from resources.
     * It must run before spinner6's adapter is created.
     */
    private void generateSpinnerTextArray() {
        spinnerText = new String[Act01_Sensors.seStack.getSize()];
        for (int i = 0; i < Act01_Sensors.seStack.getSize(); i++) {
            spinnerText[i] = Act01_Sensors.seStack.getEntry(i).description;
            if (Act01_Sensors.seStack.getType(i) == 0) {
                spinnerText[i] += " (" + getString(R.string.ndl5name) + ")";
            }
        }
    } // generateSpinnerTextArray

    /**
     * Hands the expandable weather list to wTree. noOfMapsValue must already be set, because wTree
     * updates that label.
     */
    private void generateWeatherList(View view, WeatherStack wType) {
        weatherLayoutSeparate = view.findViewById(R.id.List_Of_Weather_Maps);
        final ExpandableListView expandableListView = view.findViewById(R.id.lvExp);
        wTree.onCreate3(this, expandableListView, wType, noOfMapsValue);
    } // generateWeatherList


    /**
     * Opens the map settings dialog. The settings are written and snapshotted only when the dialog
     * is not already active, so reopening it from onResume keeps the first snapshot for Abort.
     * Every widget starts from the FileHandler arrays, and the listeners write changes straight
     * back into those arrays.
     */
    private void showConfigDialog() {
        int grey;
        if (!confDialogIsActive) {
            doWriteSettings(false);
            for (int i=0; i < 20;i++) {   saveMapInt[i]     = FileHandler.mapInt[i];     }
            for (int i=0; i < 20;i++){ saveMapDouble[i]  = FileHandler.mapDouble[i];  }
            for (int i=0; i < 20;i++){saveMapBoolean[i] = FileHandler.mapBoolean[i]; }
            // The weather snapshot array is sized when the class loads. If the weather stack was
            // empty then, it is allocated again here with the current size.
            if (saveMapWeather.length == 0) {
                saveMapWeather = new boolean[Act01_Sensors.wdStack.getSize()];
            }
            for (int i=0; i < Act01_Sensors.wdStack.getSize();i++) {
                saveMapWeather[i] = Act01_Sensors.wdStack.getEntry(i).onOff;
            }
            saveTransparency = transparency;
        }
        confDialogIsActive = true;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        LayoutInflater inflater = getLayoutInflater();
        @SuppressLint("InflateParams") View dialogView = inflater.inflate(R.layout.act06_dialog, null);
        final SeekBar seekBar = dialogView.findViewById(R.id.seekBar);
        seekBar.setMax(progressMax);
        // Transparency 0.35 becomes progress 350 on the 0 to 1000 scale.
        seekBar.setProgress((int) (transparency * (double) progressMax));
        seekBar.setOnSeekBarChangeListener(this);

        transparencyValue = dialogView.findViewById(R.id.transparencyValue);
        // The label shows percent with one decimal, for example 0.35 becomes "35.0 %".
        transparencyValue.setText(String.format(Locale.US, "%1.1f",(transparency * 100.0)) + " %");

        noOfMapsValue = dialogView.findViewById(R.id.noOfMapsValue);
        noOfMapsValue.setText(Act01_Sensors.wdStack.noOfActiveMaps() + " / " + Act01_Sensors.wdStack.noOfTotalMaps());

        checkbox0 = dialogView.findViewById(R.id.checkbox_0);
        checkbox1 = dialogView.findViewById(R.id.checkbox_1);
        checkbox2 = dialogView.findViewById(R.id.checkbox_2);
        checkbox3 = dialogView.findViewById(R.id.checkbox_3);
        checkbox4 = dialogView.findViewById(R.id.checkbox_4);
        checkbox5 = dialogView.findViewById(R.id.checkbox_5);
        checkbox6 = dialogView.findViewById(R.id.checkbox_6);
        checkbox7 = dialogView.findViewById(R.id.checkbox_7);
        checkbox10 = dialogView.findViewById(R.id.checkbox_10);
        checkbox11 = dialogView.findViewById(R.id.checkbox_11);
        checkbox12 = dialogView.findViewById(R.id.checkbox_12);
        checkbox13 = dialogView.findViewById(R.id.checkbox_13);
        checkbox14 = dialogView.findViewById(R.id.checkbox_14);
        checkbox15 = dialogView.findViewById(R.id.checkbox_15);
        checkbox16 = dialogView.findViewById(R.id.checkbox_16);
        checkbox17 = dialogView.findViewById(R.id.checkbox_17);
        checkbox18 = dialogView.findViewById(R.id.checkbox_18);
        checkbox19 = dialogView.findViewById(R.id.checkbox_19);
        checkbox0.setChecked(FileHandler.mapBoolean[0]);
        checkbox1.setChecked(FileHandler.mapBoolean[1]);
        checkbox2.setChecked(FileHandler.mapBoolean[2]);
        checkbox3.setChecked(FileHandler.mapBoolean[3]);
        checkbox4.setChecked(FileHandler.mapBoolean[4]);
        checkbox5.setChecked(FileHandler.mapBoolean[5]);
        checkbox6.setChecked(FileHandler.mapBoolean[6]);
        checkbox7.setChecked(FileHandler.mapBoolean[7]);
        checkbox10.setChecked(FileHandler.mapBoolean[10]);
        checkbox11.setChecked(FileHandler.mapBoolean[11]);
        checkbox12.setChecked(FileHandler.mapBoolean[12]);
        checkbox13.setChecked(FileHandler.mapBoolean[13]);
        checkbox14.setChecked(FileHandler.mapBoolean[14]);
        checkbox15.setChecked(FileHandler.mapBoolean[15]);
        checkbox16.setChecked(FileHandler.mapBoolean[16]);
        checkbox17.setChecked(FileHandler.mapBoolean[17]);
        checkbox18.setChecked(FileHandler.mapBoolean[18]);
        checkbox19.setChecked(FileHandler.mapBoolean[19]);
        checkbox0.setOnCheckedChangeListener(this);
        checkbox1.setOnCheckedChangeListener(this);
        checkbox2.setOnCheckedChangeListener(this);
        checkbox3.setOnCheckedChangeListener(this);
        checkbox4.setOnCheckedChangeListener(this);
        checkbox5.setOnCheckedChangeListener(this);
        checkbox6.setOnCheckedChangeListener(this);
        checkbox7.setOnCheckedChangeListener(this);
        checkbox10.setOnCheckedChangeListener(this);
        checkbox11.setOnCheckedChangeListener(this);
        checkbox12.setOnCheckedChangeListener(this);
        checkbox13.setOnCheckedChangeListener(this);
        checkbox14.setOnCheckedChangeListener(this);
        checkbox15.setOnCheckedChangeListener(this);
        checkbox16.setOnCheckedChangeListener(this);
        checkbox17.setOnCheckedChangeListener(this);
        checkbox18.setOnCheckedChangeListener(this);
        checkbox19.setOnCheckedChangeListener(this);
        int checkBoxColor;
        // The tint marks each box: accent colour when checked, white2 when not. onCheckedChanged
        // applies the same rule when a box changes.
        checkBoxColor = (FileHandler.mapBoolean[0]    ? R.color.colorAccent : R.color.white2);
        checkbox0.setSupportButtonTintList(ContextCompat.getColorStateList(this, checkBoxColor));
        checkBoxColor = (FileHandler.mapBoolean[1]  ? R.color.colorAccent : R.color.white2);
        checkbox1.setSupportButtonTintList(ContextCompat.getColorStateList(this, checkBoxColor));
        checkBoxColor = (FileHandler.mapBoolean[2]  ? R.color.colorAccent : R.color.white2);
        checkbox2.setSupportButtonTintList(ContextCompat.getColorStateList(this, checkBoxColor));
        checkBoxColor = (FileHandler.mapBoolean[3]   ? R.color.colorAccent : R.color.white2);
        checkbox3.setSupportButtonTintList(ContextCompat.getColorStateList(this, checkBoxColor));
        checkBoxColor = (FileHandler.mapBoolean[4]    ? R.color.colorAccent : R.color.white2);
        checkbox4.setSupportButtonTintList(ContextCompat.getColorStateList(this, checkBoxColor));
        checkBoxColor = (FileHandler.mapBoolean[5] ? R.color.colorAccent : R.color.white2);
        checkbox5.setSupportButtonTintList(ContextCompat.getColorStateList(this, checkBoxColor));
        checkBoxColor = (FileHandler.mapBoolean[6]  ? R.color.colorAccent : R.color.white2);
        checkbox6.setSupportButtonTintList(ContextCompat.getColorStateList(this, checkBoxColor));
        checkBoxColor = (FileHandler.mapBoolean[7]  ? R.color.colorAccent : R.color.white2);
        checkbox7.setSupportButtonTintList(ContextCompat.getColorStateList(this, checkBoxColor));
        checkBoxColor = (FileHandler.mapBoolean[10]  ? R.color.colorAccent : R.color.white2);
        checkbox10.setSupportButtonTintList(ContextCompat.getColorStateList(this, checkBoxColor));

        checkBoxColor = (FileHandler.mapBoolean[11]  ? R.color.colorAccent : R.color.white2);
        checkbox11.setSupportButtonTintList(ContextCompat.getColorStateList(this, checkBoxColor));
        checkBoxColor = (FileHandler.mapBoolean[12]  ? R.color.colorAccent : R.color.white2);
        checkbox12.setSupportButtonTintList(ContextCompat.getColorStateList(this, checkBoxColor));
        checkBoxColor = (FileHandler.mapBoolean[13]  ? R.color.colorAccent : R.color.white2);
        checkbox13.setSupportButtonTintList(ContextCompat.getColorStateList(this, checkBoxColor));
        checkBoxColor = (FileHandler.mapBoolean[14]  ? R.color.colorAccent : R.color.white2);
        checkbox14.setSupportButtonTintList(ContextCompat.getColorStateList(this, checkBoxColor));
        checkBoxColor = (FileHandler.mapBoolean[15]  ? R.color.colorAccent : R.color.white2);
        checkbox15.setSupportButtonTintList(ContextCompat.getColorStateList(this, checkBoxColor));
        checkBoxColor = (FileHandler.mapBoolean[16]  ? R.color.colorAccent : R.color.white2);
        checkbox16.setSupportButtonTintList(ContextCompat.getColorStateList(this, checkBoxColor));
        checkBoxColor = (FileHandler.mapBoolean[17]  ? R.color.colorAccent : R.color.white2);
        checkbox17.setSupportButtonTintList(ContextCompat.getColorStateList(this, checkBoxColor));
        checkBoxColor = (FileHandler.mapBoolean[18]  ? R.color.colorAccent : R.color.white2);
        checkbox18.setSupportButtonTintList(ContextCompat.getColorStateList(this, checkBoxColor));
        checkBoxColor = (FileHandler.mapBoolean[19]  ? R.color.colorAccent : R.color.white2);
        checkbox19.setSupportButtonTintList(ContextCompat.getColorStateList(this, checkBoxColor));

        // The range-ring box is hidden when FileHandler.withRings is off; its stored value stays
        // unchanged.
        if (!FileHandler.withRings) {
            checkbox15.setVisibility(View.GONE);
        }

        // Counters are reset before any spinner is attached, so only callbacks from this dialog
        // are counted.
        spinnersChanged = 0;
        checkBoxChanged = 0;
        seekBarChanged = 0;
        radioButtonChanged = 0;
        spinner0 = dialogView.findViewById(R.id.spinner0);
        String[] string0 = getResources().getStringArray(R.array.spinner_map);
        MySimpleArrayAdapter adapter0 = new MySimpleArrayAdapter(this, string0);
        adapter0.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner0.setAdapter(adapter0);
        // The stored index is clamped to the adapter's last entry before selection; a stored 9
        // with 6 entries becomes 5.
        FileHandler.mapInt[1] = Math.min(FileHandler.mapInt[1], adapter0.getCount() - 1);
        spinner0.setSelection(FileHandler.mapInt[1]);
        spinner0.setOnItemSelectedListener(this);
        spinner1 = dialogView.findViewById(R.id.spinner1);
        ArrayAdapter<CharSequence> adapter1 = ArrayAdapter.createFromResource(this,
                R.array.spinner_track, R.layout.spinner_format);
        adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner1.setAdapter(adapter1);
        FileHandler.mapInt[2] = Math.min(FileHandler.mapInt[2], adapter1.getCount() - 1);
        spinner1.setSelection(FileHandler.mapInt[2]);
        spinner1.setOnItemSelectedListener(this);
        spinner2 = dialogView.findViewById(R.id.spinner2);
        ArrayAdapter<CharSequence> adapter2 = ArrayAdapter.createFromResource(this,
                R.array.spinner_mark_symbols, R.layout.spinner_format);
        adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner2.setAdapter(adapter2);
        FileHandler.mapInt[3] = Math.min(FileHandler.mapInt[3], adapter2.getCount() - 1);
        spinner2.setSelection(FileHandler.mapInt[3]);
        spinner2.setOnItemSelectedListener(this);
        spinner3 = dialogView.findViewById(R.id.spinner3);
        ArrayAdapter<CharSequence> adapter3 = ArrayAdapter.createFromResource(this,
                R.array.spinner_interval, R.layout.spinner_format);
        adapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner3.setAdapter(adapter3);
        FileHandler.mapInt[4] = Math.min(FileHandler.mapInt[4], adapter3.getCount() - 1);
        spinner3.setSelection(FileHandler.mapInt[4]);
        spinner3.setOnItemSelectedListener(this);
        spinner4 = dialogView.findViewById(R.id.spinner4);
        ArrayAdapter<CharSequence> adapter4 = ArrayAdapter.createFromResource(this,
                R.array.spinner_no_yes, R.layout.spinner_format);
        adapter4.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner4.setAdapter(adapter4);
        FileHandler.mapInt[5] = Math.min(FileHandler.mapInt[5], adapter4.getCount() - 1);
        spinner4.setSelection(FileHandler.mapInt[5]);
        spinner4.setOnItemSelectedListener(this);
        spinner5 = dialogView.findViewById(R.id.spinner5);
        ArrayAdapter<CharSequence> adapter5 = ArrayAdapter.createFromResource(this,
                R.array.spinner_color_table, R.layout.spinner_format);
        adapter5.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner5.setAdapter(adapter5);
        FileHandler.mapInt[6] = Math.min(FileHandler.mapInt[6], adapter5.getCount() - 1);
        spinner5.setSelection(FileHandler.mapInt[6]);
        spinner5.setOnItemSelectedListener(this);
        // spinner6 lists the sensors, so its texts are rebuilt from the current sensor stack each
        // time the dialog opens.
        generateSpinnerTextArray();
        spinner6 = dialogView.findViewById(R.id.spinner6);
        ArrayAdapter<String> adapter6 = new ArrayAdapter<>(this,
                R.layout.spinner_format, spinnerText);
        adapter6.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner6.setAdapter(adapter6);
        FileHandler.mapInt[7] = Math.min(FileHandler.mapInt[7], adapter6.getCount() - 1);
        spinner6.setSelection(FileHandler.mapInt[7]);
        spinner6.setOnItemSelectedListener(this);
        spinner7 = dialogView.findViewById(R.id.spinner7);
        ArrayAdapter<CharSequence> adapter7 = ArrayAdapter.createFromResource(this,
                R.array.spinner_no_yes, R.layout.spinner_format);
        adapter7.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner7.setAdapter(adapter7);
        FileHandler.mapInt[8] = Math.min(FileHandler.mapInt[8], adapter7.getCount() - 1);
        spinner7.setSelection(FileHandler.mapInt[8]);
        spinner7.setOnItemSelectedListener(this);

        generateWeatherList(dialogView, Act01_Sensors.wdStack);
        weatherLayoutWorldwide = dialogView.findViewById(R.id.List_Of_Weather_Layers);

        // Checks the radio button matching the stored layer in mapInt[9].
        showSelector1(dialogView);

        builder.setView(dialogView);

        // Save writes the settings and rebuilds the map through updateMap(4) only if something
        // changed. Each of the eight spinners reports one selection when it is attached, so only
        // more than 8 spinner callbacks show a user change. A layer change also purges the
        // OpenWeather tile cache.
        builder.setPositiveButton(getString(R.string.configSave), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                confDialogIsActive = false;
                confButtonPressed = 0;
                doWriteSettings(false);
                if ((spinnersChanged > 8) || (checkBoxChanged > 0) || (seekBarChanged > 0) || (radioButtonChanged > 0)) {
                    if (radioButtonChanged > 0) {
                        clearTileCache(2);
                    }
                    updateMap(4);
                }
            }
        });

        // Abort writes the snapshot back into the arrays and the weather flags. It also restores
        // the fields derived from them (map type, track type, colour table, heat-map flag). The
        // map is not rebuilt.
        builder.setNegativeButton(getString(R.string.configAbort), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                confDialogIsActive = false;
                confButtonPressed = 0;
                for (int i=0; i < 20; i++)   { FileHandler.mapInt[i]     = saveMapInt[i];    }
                for (int i=0; i < 20;i++) { FileHandler.mapDouble[i]  = saveMapDouble[i]; }
                for (int i=0; i < 20;i++){ FileHandler.mapBoolean[i] = saveMapBoolean[i];}
                if (saveMapWeather.length != 0) {
                    for (int i=0; i < Act01_Sensors.wdStack.getSize();i++) {
                        Act01_Sensors.wdStack.getEntry(i).onOff = saveMapWeather[i];
                    }
                }
                transparency = saveTransparency;
                mapType = FileHandler.mapInt[1];
                trackType = FileHandler.mapInt[2];
                Act01_Sensors.chand1.initRGBtable(FileHandler.mapInt[6]);
                heatMapIsActive = (FileHandler.mapInt[6] >= 3);
            }
        });

        // The dialog is shown only while the activity is not finishing. On dismissal the UI thread
        // sleeps 100 ms and then redraws the map.
        final AlertDialog dialog = builder.create();
        if (!isFinishing()) {
            dialog.show();
        }
        dialog.setOnDismissListener( new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                FileHandler.logEntry("A06;onDissmiss");
                msleep(100);
                doInvalidate(false);
            }
        });
        // Forcing alpha to 0xFF makes the grey opaque. LightingColorFilter multiplies RGB by 0 and
        // adds grey, so the background becomes plain grey whatever its colour was.
        grey = getResources().getColor(R.color.grey60);
        //opaque
        grey = 0xFF000000 | grey;
        dialog.getWindow().getDecorView().getBackground().setColorFilter(new LightingColorFilter(0xFF000000, grey));
        // After show, only the two buttons can close the dialog; back presses and outside taps are
        // ignored.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        // getButton returns the buttons only after show, so styling them is skipped when the
        // activity is finishing and the dialog was not shown.
        if (isFinishing()) {
            return;
        }
        Button b = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        b.setBackgroundResource(R.drawable.buttonno);
        b.setTextAppearance(this, R.style.ModeKey);
        b.setAllCaps(false);
        b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        b.setBackgroundResource(R.drawable.buttonyes);
        b.setTextAppearance(this, R.style.ModeKey);
        b.setAllCaps(false);
    } // showConfigDialog

    /**
     * Toggles the soft keyboard for the address field after voice input has filled it in.
     */
    private void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    private void hideKeyboard() {
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Stores the typed address as a new target and moves the map there. Empty input only shows a
     * message. Otherwise the list is sorted newest first and cut to 10, sorted by comment so
     * duplicates sit side by side, cleared of duplicates, and sorted newest first again.
     */
    private void takeOverAddress() {
        TgValues newEntry = new TgValues();
        long currTime = System.currentTimeMillis();
        newEntry.timeStamp = currTime;
        int tStackSize = tgStack2.getSize();
        newEntry.index= tStackSize;
        newEntry.isActive = true;
        newEntry.comment = newMapAddress.getText().toString().trim();
        if (newEntry.comment.length() == 0) {
            myMessage.showMessage(getString(R.string.invalidEntry1), 0);
        } else {
            tgStack2.push(newEntry);
            tgStack2.sortTimeReverse();
            tgStack2.limitTop(10);
            tgStack2.normalise(0);
            tgStack2.sortComment();
            boolean duplicates = tgStack2.removeDoubles();
            if (duplicates) {
                myMessage.showMessage(getString(R.string.targetM3), 0);
            }
            tgStack2.sortTimeReverse();
            moveMapToAddress();
        }
    } // takeOverAddress

    /**
     * Opens the address dialog: a text field, a microphone button and a spinner of recent
     * addresses. The Go To button submits, and the field's editor action submits as well.
     */
    private void showAddressDialog() {
        int grey;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        LayoutInflater inflater = getLayoutInflater();
        @SuppressLint("InflateParams") View dialogView = inflater.inflate(R.layout.act06_address, null);
        newMapAddress = dialogView.findViewById(R.id.idAddrText);
        newMapAddress.setOnEditorActionListener(this);
        newMapAddress.setText("");
        newMapAddress.setSelection(newMapAddress.getText().length()); //cursor at the end
        buttonMicro = dialogView.findViewById(R.id.buttonMicro);
        buttonMicro.setOnClickListener(this);
        // The spinner fires an initial selection when its adapter is attached; firstRun makes
        // onItemSelected ignore it so the map does not jump.
        firstRun = true; // avoids first selection of spinner
        setSpinnerTarget(dialogView);
        builder.setView(dialogView);
        builder.setPositiveButton(getString(R.string.configGoTo), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                takeOverAddress();
                hideKeyboard();
                dialog.cancel();
            }
        });
        builder.setNegativeButton(getString(R.string.configAbort), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                hideKeyboard();
                dialog.cancel();
            }
        });
        d2dialog = builder.create();
        if (!isFinishing()) {
            d2dialog.show();
        }
        //opaque
        grey = getResources().getColor(R.color.grey60);
        grey = 0xFF000000 | grey;
        d2dialog.getWindow().getDecorView().getBackground().setColorFilter(new LightingColorFilter(0xFF000000, grey));
        d2dialog.setCancelable(false);
        d2dialog.setCanceledOnTouchOutside(false);

        newMapAddress.requestFocus();
        hideKeyboard();
        if (isFinishing()) {
            return;
        }
        Button b = d2dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        b.setBackgroundResource(R.drawable.buttonno);
        b.setTextAppearance(this, R.style.ModeKey);
        b.setAllCaps(false);
        b = d2dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        b.setBackgroundResource(R.drawable.buttonyes);
        b.setTextAppearance(this, R.style.ModeKey);
        b.setAllCaps(false);
    } // showAddressDialog

    /**
     * Fills the target spinner with the stored comments, newest first, and selects the index of
     * the entry getActiveEntry reports after normalise(0).
     */
    private void setSpinnerTarget(View view) {
        tgStack2.sortTimeReverse();
        tgStack2.normalise(0); //eliminate active status
        String[] allValues = tgStack2.getAllComments();
        ArrayList<String> itemList = new ArrayList<>(Arrays.asList(allValues));
        TgValues activeEntry = tgStack2.getActiveEntry();
        spinnertarget = view.findViewById(R.id.spinnertarget);
        ArrayAdapter<String> adapter0 = new ArrayAdapter<>(this,
                R.layout.spinner_format_panel, itemList);
        adapter0.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnertarget.setAdapter(adapter0);
        spinnertarget.setSelection(activeEntry.index);
        spinnertarget.setOnItemSelectedListener(this);
    } // setSpinnerTarget

    /**
     * Starts free-form speech recognition. The result returns to onActivityResult under
     * REQUEST_CODE.
     */
    private void startVoiceRecognitionActivity() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.enterVoice));
        startActivityForResult(intent, REQUEST_CODE);
    } //startVoiceRecognitionActivity

    /**
     * All recognised alternatives are joined with spaces and trimmed, so ["main street", "main
     * st"] becomes "main street main st". The keyboard is then opened so the text can be edited.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                String recognizedText = "";
                for (int i = 0; i < matches.size(); i++) {
                    recognizedText += matches.get(i) + " ";
                }
                recognizedText = (recognizedText.trim());
                newMapAddress.setText(recognizedText);
                newMapAddress.setSelection(newMapAddress.getText().length()); //cursor at the end
                showKeyboard();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    } //onActivityResult

    /**
     * Any editor action on the address field submits it. Returning false lets the default handling
     * continue.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (v == newMapAddress) {
            takeOverAddress();
        }
        return false;
    }

    /**
     * Geocodes the address and stops follow mode by setting centerStatus to 0, which shows the
     * centre button again. It closes the address dialog and redraws.
     */
    private void moveMapToAddress() {
        String address = newMapAddress.getText().toString().trim();
        setMapCenter(address);
        Act06_Chart.centerStatus = 0;
        buttonCenter.setVisibility(View.VISIBLE);
        checkScreenOrientation();
        hideKeyboard();
        d2dialog.cancel();
        doInvalidate(false);
    } // moveMapToAddress

    /**
     * Forward geocoding runs on the calling thread. On success the zoom is taken from GeoCoding
     * when it provides one, and the map animates there over 1000 ms.
     */
    private void setMapCenter(String address) {
        if (address.length() == 0) {
            myMessage.showMessage(getString(R.string.invalidEntry1), 0);
        } else {
           Location location = geoCoding.forwardGeoCoding(address);
            if (location != null) {
                if(GeoCoding.setZoom) {
                    zoomLevel = GeoCoding.mapZoomLevel;
                }
                mapCenter = new GeoPoint(location.getLatitude(), location.getLongitude());
                if (mapController != null) {
                    mapController.animateTo(mapCenter, zoomLevel, 1000L);
                }
            } else {
                myMessage.showMessage(getString(R.string.invalidEntry2), 0);
            }
        }
    }

    /**
     * Asks whether TLS errors should be considered. Yes clears mapBoolean[8] and No sets it; both
     * write the settings. Checkbox 9 stores mapBoolean[9], which stops eventHandler6 from showing
     * this dialog again. certDialogIsActive lets onResume reopen it.
     */
    public void showEncryptDialog() {
        certDialogIsActive = true;
        int grey;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        LayoutInflater inflater = getLayoutInflater();
        @SuppressLint("InflateParams") View dialogView = inflater.inflate(R.layout.act06_tls_cert, null);
        checkbox9 =  dialogView.findViewById(R.id.checkbox_9);
        checkbox9.setChecked(FileHandler.mapBoolean[9]);
        checkbox9.setOnCheckedChangeListener(this);
        int checkBoxColor;
        checkBoxColor = (FileHandler.mapBoolean[9]  ? R.color.colorAccent : R.color.white2);
        checkbox9.setSupportButtonTintList(ContextCompat.getColorStateList(this, checkBoxColor));
        builder.setView(dialogView);
        builder.setPositiveButton(getString(R.string.buttonYes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                certDialogIsActive = false;
                FileHandler.mapBoolean[8] = false;
                doWriteSettings(false);
                showTlsToast();
            }
        });
        builder.setNegativeButton(getString(R.string.buttonNo), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                certDialogIsActive = false;
                FileHandler.mapBoolean[8] = true;
                doWriteSettings(false);
                showTlsToast();
            }
        });
        final AlertDialog dialog = builder.create();
        if (!isFinishing()) {
            dialog.show();
        }
        grey = getResources().getColor(R.color.grey60);
        //opaque
        grey = 0xFF000000 | grey;
        dialog.getWindow().getDecorView().getBackground().setColorFilter(new LightingColorFilter(0xFF000000, grey));
        if (isFinishing()) {
            return;
        }
        Button b = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        b.setBackgroundResource(R.drawable.buttonno);
        b.setTextAppearance(this, R.style.ModeKey);
        b.setAllCaps(false);
        b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        b.setBackgroundResource(R.drawable.buttonyes);
        b.setTextAppearance(this, R.style.ModeKey);
        b.setAllCaps(false);
    } //showEncryptDialog

    /**
     * The config dialog opens only on the first press. Save and Abort reset confButtonPressed to
     * 0, so taps while the dialog is open are ignored. Each centre press raises centerStatus (0 to
     * 1 to 2, then it stays at 2) and moves to the own position, jumping without animation during
     * replay.
     */
    @Override
    public void onClick(View v) {
        if ((v == buttonConfig) && (++confButtonPressed == 1)) {
            showConfigDialog();
        }
        if (v == buttonAddress) {
            showAddressDialog();
        }
        if (v == buttonMicro) {
            startVoiceRecognitionActivity();
        }
        if (v == buttonCenter) {
            scrollIsActive = true;
            centerStatus++;
            centerStatus = Math.min(centerStatus, 2);
            buttonCenter.setVisibility(centerStatus < 2 ? View.VISIBLE : View.INVISIBLE);
            checkScreenOrientation();
            if (geoCenter != null && mapController != null) {
                if (FileHandler.replayActive) {
                    mapController.animateTo(geoCenter, zoomLevel, 0L);
                } else {
                    mapController.animateTo(geoCenter);
                }
            }
        }
    } //onClick

    /**
     * Rotation is taken from the settings only when map rotation is enabled in mapBoolean[3].
     */
    private void setOrientation() {
        if (FileHandler.mapBoolean[3]) {
            mapOrientation = (float) FileHandler.mapDouble[3];
        } else {
            mapOrientation = 0f;
        }
    }

    /**
     * Rebuilds the base map and the static overlays, then feeds a location message with accuracy 6
     * (not 0, so initMap is not run twice) and an orientation message to redraw the heading.
     */
    private void updateMap(int msgNo) {
        setOrientation();
        initMap(true, msgNo);
        msgLocationChanged(0, 6);
        msgSensorChanged(Sensor.TYPE_ORIENTATION,1);
    } // updateMap

    /**
     * Copies the stored settings into the fields this screen uses: mapInt[0..2] become follow
     * mode, map type and track type, and mapDouble[0..4] become centre, zoom, rotation and
     * transparency. onCreate2 calls it right after creating the FileHandler.
     */
    private void afterRead() {
        mapType = FileHandler.mapInt[1];
        trackType = FileHandler.mapInt[2];
        setOrientation();
        Act06_Chart.centerStatus = FileHandler.mapInt[0];
        buttonCenter.setVisibility(Act06_Chart.centerStatus < 2 ? View.VISIBLE : View.INVISIBLE);
        checkScreenOrientation();
        mapCenter = new GeoPoint(FileHandler.mapDouble[0], FileHandler.mapDouble[1]);
        zoomLevel = FileHandler.mapDouble[2];
        transparency = FileHandler.mapDouble[4];
        showMarkAndSymb = FileHandler.getMarkAndSymbol(zoomLevel);
    } // afterRead

    /**
     * Takes centre, zoom and rotation from the live map view when there is one, then writes them
     * and the follow mode into the settings arrays. A null centre leaves the stored centre
     * unchanged.
     */
    private void beforeWrite() {
        if (mapView != null) {
            mapOrientation = mapView.getMapOrientation();
            mapCenter = mapView.getMapCenter();    //valid geopoint
            zoomLevel = mapView.getZoomLevelDouble();
        }
        FileHandler.mapInt[0] = Act06_Chart.centerStatus;
        if (mapCenter != null) {
            FileHandler.mapDouble[0] = mapCenter.getLatitude();
            FileHandler.mapDouble[1] = mapCenter.getLongitude();
        }
        FileHandler.mapDouble[2] = zoomLevel;
        FileHandler.mapDouble[4] = transparency;
        FileHandler.mapDouble[3] = mapOrientation;
    } // beforeWrite

    /**
     * Any exception while writing is caught and shown as a message. showFlag adds a confirmation
     * message on success.
     */
    private void doWriteSettings(boolean showFlag) {
        try {
            beforeWrite();
            fhand.writeSettings(this);
            if (showFlag) {
                myMessage.showMessage(getString(R.string.writeFlags), -1);
            }
        } catch (Exception e) {
            myMessage.showMessage(getString(R.string.writeFailed), 0);
            e.printStackTrace();
        }
    } // doWriteSettings

    /**
     * Handles selections from the config spinners and the target spinner. Every callback raises
     * spinnersChanged, including the initial ones fired when an adapter is attached.
     */
    @Override
    public void onItemSelected (AdapterView < ? > parent, View view,int position, long id){
        if (parent == spinner0) {
            int oldMapType = mapType; //save old value in case of error
            mapType = position;
            // OpenWeather and openAIP maps need an API key. Without one the previous type is
            // restored and reselected, which fires this callback once more with the old position.
            if ((mapType == MapTileSource.indexOpenWeather) && (FileHandler.openWeatherAPIkey.length() == 0)) {
                myMessage.showMessage(getString(R.string.APIkeyMissing1), 0);
                mapType = oldMapType;
                spinner0.setSelection(mapType);
            }
            if ((mapType == MapTileSource.indexOpenAIP) && (FileHandler.openaipAPIkey.length() == 0)) {
                myMessage.showMessage(getString(R.string.APIkeyMissing2), 0);
                mapType = oldMapType;
                spinner0.setSelection(mapType);
            }
            // The weather list is visible only for the discrete weather map, and the layer radio
            // buttons only for OpenWeather.
            weatherLayoutSeparate.setVisibility((mapType == MapTileSource.indexDiscreteWeather) ? View.VISIBLE : View.GONE);
            weatherLayoutWorldwide.setVisibility((mapType == MapTileSource.indexOpenWeather) ? View.VISIBLE : View.GONE);
            FileHandler.mapInt[1] = mapType;
            doInvalidate(true);
        }
        if (parent == spinner1) {
            FileHandler.mapInt[2] = position;
            trackType = position;
        }
        if (parent == spinner2) {
            FileHandler.mapInt[3] = position;
            // Needs mapView to be non-null; the zoom is read here to decide again whether marks
            // and symbols are shown.
            zoomLevel = mapView.getZoomLevelDouble();
            showMarkAndSymb = FileHandler.getMarkAndSymbol(zoomLevel);
        }
        if (parent == spinner3) {
            FileHandler.mapInt[4] = position;
        }
        if (parent == spinner4) {
            FileHandler.mapInt[5] = position;
        }
        if (parent == spinner5) {
            FileHandler.mapInt[6] = position;
            // The colour table is applied at once; tables 3 and above switch to heat-map drawing.
            Act01_Sensors.chand1.initRGBtable(position);
            heatMapIsActive = (position >= 3);
        }
        if (parent == spinner6) {
            FileHandler.mapInt[7] = position;
        }
        if (parent == spinner7) {
            FileHandler.mapInt[8] = position;
        }
        if (parent == spinnertarget) {
            // Outside the first callback, the chosen entry becomes active, gets the current time
            // and moves to the top of the list. Its text goes into the field, and the map moves
            // there.
            if (!firstRun) {
                tgStack2.normalise(position);
                TgValues activeEntry = tgStack2.getActiveEntry();
                activeEntry.timeStamp = System.currentTimeMillis();
                tgStack2.sortTimeReverse();
                newMapAddress.setText(activeEntry.comment);
                newMapAddress.setSelection(newMapAddress.getText().length()); //cursor at the end
                moveMapToAddress();
            }
            firstRun = false;
        }
        spinnersChanged++;
    } // onItemSelected

    @Override
    public boolean onMarkerClick(Marker marker, MapView arg1) {
        return false;
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) { }

    public void onProviderDisabled(String provider) { }

    public void onProviderEnabled(String provider) { }

    public void onStatusChanged(String provider, int status, Bundle extras) { }

    /**
     * Writes each checkbox into mapBoolean at the index matching its id and recolours it. Id 9 is
     * the checkbox of the TLS dialog; index 8 has no checkbox and is set by the TLS logic.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        int checkedId = buttonView.getId();
        int checkBoxColor;
        switch (checkedId) {
            case R.id.checkbox_0:
                FileHandler.mapBoolean[0] = isChecked;
                checkBoxColor = (FileHandler.mapBoolean[0] ? R.color.colorAccent : R.color.white2);
                checkbox0.setSupportButtonTintList(ContextCompat.getColorStateList(this, checkBoxColor));
                break;
            case R.id.checkbox_1:
                FileHandler.mapBoolean[1] = isChecked;
                checkBoxColor = (FileHandler.mapBoolean[1] ? R.color.colorAccent : R.color.white2);
                checkbox1.setSupportButtonTintList(ContextCompat.getColorStateList(this, checkBoxColor));
                break;
            case R.id.checkbox_2:
                FileHandler.mapBoolean[2] = isChecked;
                checkBoxColor = (FileHandler.mapBoolean[2] ? R.color.colorAccent : R.color.white2);
                checkbox2.setSupportButtonTintList(ContextCompat.getColorStateList(this, checkBoxColor));
                break;
            case R.id.checkbox_3:
                FileHandler.mapBoolean[3] = isChecked;
                checkBoxColor = (FileHandler.mapBoolean[3] ? R.color.colorAccent : R.color.white2);
                checkbox3.setSupportButtonTintList(ContextCompat.getColorStateList(this, checkBoxColor));
                break;
            case R.id.checkbox_4:
                FileHandler.mapBoolean[4] = isChecked;
                checkBoxColor = (FileHandler.mapBoolean[4] ? R.color.colorAccent : R.color.white2);
                checkbox4.setSupportButtonTintList(ContextCompat.getColorStateList(this, checkBoxColor));
                break;
            case R.id.checkbox_5:
                FileHandler.mapBoolean[5] = isChecked;
                checkBoxColor = (FileHandler.mapBoolean[5] ? R.color.colorAccent : R.color.white2);
                checkbox5.setSupportButtonTintList(ContextCompat.getColorStateList(this, checkBoxColor));
                break;
            case R.id.checkbox_6:
                FileHandler.mapBoolean[6] = isChecked;
                checkBoxColor = (FileHandler.mapBoolean[6]  ? R.color.colorAccent : R.color.white2);
                checkbox6.setSupportButtonTintList(ContextCompat.getColorStateList(this, checkBoxColor));
                break;
            case R.id.checkbox_7:
                FileHandler.mapBoolean[7] = isChecked;
                checkBoxColor = (FileHandler.mapBoolean[7]  ? R.color.colorAccent : R.color.white2);
                checkbox7.setSupportButtonTintList(ContextCompat.getColorStateList(this, checkBoxColor));
                break;
            case R.id.checkbox_9:
                FileHandler.mapBoolean[9] = isChecked;
                checkBoxColor = (FileHandler.mapBoolean[9] ? R.color.colorAccent : R.color.white2);
                checkbox9.setSupportButtonTintList(ContextCompat.getColorStateList(this, checkBoxColor));
                break;
            case R.id.checkbox_10:
                FileHandler.mapBoolean[10] = isChecked;
                checkBoxColor = (FileHandler.mapBoolean[10] ? R.color.colorAccent : R.color.white2);
                checkbox10.setSupportButtonTintList(ContextCompat.getColorStateList(this, checkBoxColor));
                break;
            case R.id.checkbox_11:
                FileHandler.mapBoolean[11] = isChecked;
                checkBoxColor = (FileHandler.mapBoolean[11] ? R.color.colorAccent : R.color.white2);
                checkbox11.setSupportButtonTintList(ContextCompat.getColorStateList(this, checkBoxColor));
                break;
            case R.id.checkbox_12:
                FileHandler.mapBoolean[12] = isChecked;
                checkBoxColor = (FileHandler.mapBoolean[12] ? R.color.colorAccent : R.color.white2);
                checkbox12.setSupportButtonTintList(ContextCompat.getColorStateList(this, checkBoxColor));
                break;
            case R.id.checkbox_13:
                FileHandler.mapBoolean[13] = isChecked;
                checkBoxColor = (FileHandler.mapBoolean[13] ? R.color.colorAccent : R.color.white2);
                checkbox13.setSupportButtonTintList(ContextCompat.getColorStateList(this, checkBoxColor));
                break;
            case R.id.checkbox_14:
                FileHandler.mapBoolean[14] = isChecked;
                checkBoxColor = (FileHandler.mapBoolean[14] ? R.color.colorAccent : R.color.white2);
                checkbox14.setSupportButtonTintList(ContextCompat.getColorStateList(this, checkBoxColor));
                break;
            case R.id.checkbox_15:
                FileHandler.mapBoolean[15] = isChecked;
                checkBoxColor = (FileHandler.mapBoolean[15] ? R.color.colorAccent : R.color.white2);
                checkbox15.setSupportButtonTintList(ContextCompat.getColorStateList(this, checkBoxColor));
                break;
            case R.id.checkbox_16:
                FileHandler.mapBoolean[16] = isChecked;
                checkBoxColor = (FileHandler.mapBoolean[16] ? R.color.colorAccent : R.color.white2);
                checkbox16.setSupportButtonTintList(ContextCompat.getColorStateList(this, checkBoxColor));
                break;
            case R.id.checkbox_17:
                FileHandler.mapBoolean[17] = isChecked;
                checkBoxColor = (FileHandler.mapBoolean[17] ? R.color.colorAccent : R.color.white2);
                checkbox17.setSupportButtonTintList(ContextCompat.getColorStateList(this, checkBoxColor));
                break;
            case R.id.checkbox_18:
                FileHandler.mapBoolean[18] = isChecked;
                checkBoxColor = (FileHandler.mapBoolean[18] ? R.color.colorAccent : R.color.white2);
                checkbox18.setSupportButtonTintList(ContextCompat.getColorStateList(this, checkBoxColor));
                break;
            case R.id.checkbox_19:
                FileHandler.mapBoolean[19] = isChecked;
                checkBoxColor = (FileHandler.mapBoolean[19] ? R.color.colorAccent : R.color.white2);
                checkbox19.setSupportButtonTintList(ContextCompat.getColorStateList(this, checkBoxColor));
                break;
        }
        checkBoxChanged++;
    } // onCheckedChanged

    /**
     * Only user changes count: progress 275 becomes transparency 0.275, shown as "27.5 %".
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            transparency = (progressMin + progress) / (double) progressMax;
            transparencyValue.setText(String.format(Locale.US, "%1.1f",(transparency * 100.0)) + " %");
            seekBarChanged++;
        }
    } // onProgressChanged

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) { }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) { }

    /**
     * Shows whether TLS errors are considered or ignored, but only when the status differs from
     * the last one shown.
     */
    private void showTlsToast() {
        int newTlsStatus = 0;
        if (FileHandler.mapBoolean[8]) { newTlsStatus = 1;}
        if (newTlsStatus != oldTlsStatus) {
            oldTlsStatus = newTlsStatus;
            String outText =  getString((newTlsStatus == 1) ? R.string.TlsConsidered: R.string.TlsIgnored);
            myMessage.showMessage(outText, 0);
        }
    } //showTlsToast

    /**
     * Rebuilds the base map. Overlays, tile sources, markers and listeners are created only when
     * mapView is null; onResume clears mapView, so this happens once per resume. For an overlay
     * map type the base layer comes from getBaseIndex, and setStaticOverlays adds the overlay
     * source on top.
     */
    private void initMap(boolean centerAndZoom, int msgNo)  {
        int isOverlay;
        if (mapView == null) {
            mapView = findViewById(R.id.mapview);
            //create instances of Marker
            for (int i = 0; i < 8;i++) {
                for (int j = 0; j < 2;j++) {
                    dynMarker[i][j] = new Marker(mapView);
                }
            }
            mapTileSource = new MapTileSource(this, mapView);
            mapOverlays = new MapOverlays(this);
            mapController = mapView.getController();
            setAllListeners();
        }
        mapTileSource.setErrorMessage(getString(R.string.tooManyCalls));
        // Every overlay is removed before the tile source and the static overlays are set again,
        // so nothing from the previous map type remains.
        mapOverlays.clear(mapView);
        int iTile1 = mapType; //maybe, an overlay was already selected
        ITileSource iTileSource1;
        isOverlay = mapTileSource.isOverlay(mapType);
        if (isOverlay != 0) {
            iTile1 = mapTileSource.getBaseIndex(mapType);
        }
        iTileSource1 = mapTileSource.getTileSource(iTile1);
        mapView.setTileSource(iTileSource1);
        FileHandler.logEntry("A06;initMap;basic map;" + iTile1 + ";iTileSource1;" + iTileSource1);
        mapView.setClickable(true);
        mapView.getZoomController().setVisibility(CustomZoomButtonsController.Visibility.SHOW_AND_FADEOUT);
        mapView.setMultiTouchControls(true);
        mapView.setTilesScaledToDpi(true);
        mapView.setTilesScaleFactor(FileHandler.getScaleFactor(FileHandler.extraFlag[9]));
        // The map jumps to the stored centre without animation only when centerAndZoom is set; the
        // zoom is applied either way.
        if (mapController != null) {
            if ((mapCenter != null) && centerAndZoom) {
                mapController.animateTo(mapCenter, zoomLevel, 0L);
            }
            mapController.setZoom(zoomLevel);
        }
        mapView.setMapOrientation(mapOrientation);
        mapView.setVisibility(View.VISIBLE);
        setStaticOverlays(msgNo);
    } // initMap

    private String getCopyRightText(ITileSource iTileSource){
        String out = iTileSource.getCopyrightNotice();
        if (out == null) {
            out = iTileSource.name();
        }
        if (out == null) {
            out = "unknown";
        }
        return out;
    } // getCopyRightText

    private void setStaticOverlays(int msgNo) {
        int isOverlay;
        ITileSource iTileSource2;
        //Set up the display metrics to be used
        if (metrics == null) {
            metrics = getResources().getDisplayMetrics();
        }
        isOverlay = mapTileSource.isOverlay(mapType);
        if (isOverlay == 1) {
            int iTile2 = mapType;
            iTileSource2 = mapTileSource.getTileSource(iTile2);
            final MapTileProviderBasic tileProvider2 = new MapTileProviderBasic(getApplicationContext());
            tileProvider2.setTileSource(iTileSource2);
            TilesOverlay iTilesOverlay2 = new TilesOverlay(tileProvider2, this.getBaseContext());
            iTilesOverlay2.setLoadingBackgroundColor(0x00000000); //totally transparent
            mapOverlays.add(mapView, iTilesOverlay2, MapOverlays.MainType.LoStat, 0, false);
            FileHandler.logEntry("A06;plus overlay;" + iTile2 + ";iTileSource2;" + iTileSource2);
        }
        if (mapType == MapTileSource.indexDiscreteWeather) {
            WeatherOverlay weatherOverlay = new WeatherOverlay(
                    this, mapView, mapOverlays, Act01_Sensors.wdStack, msgNo);
            weatherOverlay.setId("Weather");
            mapOverlays.add(mapView, weatherOverlay, MapOverlays.MainType.LoStat, 0, false);
        }
        showImageOverlays();
        String mapCopyRight = getCopyRightText(mapView.getTileProvider().getTileSource());
        if (isOverlay != 0) {
            String mapCopyRight2 = getCopyRightText(mapTileSource.getTileSource(mapType));
            if (!mapCopyRight.equals(mapCopyRight2)) {
                mapCopyRight = mapCopyRight + " / " + mapCopyRight2;
            }
        }
        CopyrightOverlay2 copyright = new CopyrightOverlay2(this);
        copyright.setCopyrightNotice(mapCopyRight);
        mapOverlays.add(mapView, copyright, MapOverlays.MainType.HiStat, 0, false);
        if (FileHandler.mapBoolean[1]) {
            LatLonGridlineOverlay2 latLonGridlineOverlay = new LatLonGridlineOverlay2();
            latLonGridlineOverlay.setMultiplier(2f);
            latLonGridlineOverlay.setFontColor(Color.BLACK);
            latLonGridlineOverlay.setBackgroundColor(Color.WHITE);
            latLonGridlineOverlay.setTextStyle(Paint.Style.FILL_AND_STROKE);
            // Grid font size in dp, rounded: density 3 gives 32, and density 2 gives (int) 21.83 =
            // 21.
            int s1 = (int) ((32 * density / 3.0) + 0.5); //default 32 for ldpi
            latLonGridlineOverlay.setFontSizeDp((short) s1);

            // Grid labels use '.' as decimal separator whatever the locale, with up to 5 decimals.
            DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
            otherSymbols.setDecimalSeparator('.');
            DecimalFormat df1 = new DecimalFormat("#.#####", otherSymbols);
            latLonGridlineOverlay.setDecimalFormatter(df1);
            mapOverlays.add(mapView, latLonGridlineOverlay, MapOverlays.MainType.HiStat, 0, false);
        }
        if (FileHandler.mapBoolean[0]) {
            myCompassOverlay = new CompassOverlay(this,
                    new InternalCompassOrientationProvider(this), mapView);
            myCompassOverlay.enableCompass();
            myCompassOverlay.setPointerMode(false);
            myCompassOverlay.setCompassInCenter(false);
            myCompassOverlay.setCompassCenter(mCompassCenterX, mCompassCenterY);
            mapOverlays.add(mapView, myCompassOverlay, MapOverlays.MainType.HiStat, 0, false);
        }
        if (FileHandler.mapBoolean[2]) {
            ScaleBarOverlay scaleOverlay = new ScaleBarOverlay(mapView);
            scaleOverlay.setCentred(true);
            // The scale bar sits centred horizontally, 10 px from the top.
            scaleOverlay.setScaleBarOffset(metrics.widthPixels/2, 10);
            mapOverlays.add(mapView, scaleOverlay, MapOverlays.MainType.HiStat, 0, false);
        }
        if (FileHandler.mapBoolean[3]) {
            RotationGestureOverlay r = new RotationGestureOverlay(mapView);
            r.setEnabled(true);
            mapView.setMultiTouchControls(true); //should already be set to true
            mapOverlays.add(mapView, r, MapOverlays.MainType.HiStat, 0, false);
        }
        if (FileHandler.mapBoolean[4]) {
            MinimapOverlay miniMap = new MinimapOverlay(this,
                    mapView.getTileRequestCompleteHandler());
            // The minimap is a fifth of the screen in each direction; 1080 x 2340 pixels give 216
            // x 468.
            miniMap.setWidth(metrics.widthPixels/5);
            miniMap.setHeight(metrics.heightPixels/5);
            mapOverlays.add(mapView, miniMap, MapOverlays.MainType.HiStat, 0, false);
        }
    } // setStaticOverlays

    /**
     * mapBoolean flags 12, 13, 14, 16 and 17 each add the ImageOverlay with index 0 to 4. The
     * constructor is expected to add itself to mapOverlays.
     */
    private void showImageOverlays() {
        if (FileHandler.mapBoolean[12]) {
            new ImageOverlay(this, 0, mapView, mapOverlays);
        }
        if (FileHandler.mapBoolean[13]) {
            new ImageOverlay(this, 1, mapView, mapOverlays);
        }
        if (FileHandler.mapBoolean[14]) {
            new ImageOverlay(this, 2, mapView, mapOverlays);
        }
        if (FileHandler.mapBoolean[16]) {
            new ImageOverlay(this, 3, mapView, mapOverlays);
        }
        if (FileHandler.mapBoolean[17]) {
            new ImageOverlay(this, 4, mapView, mapOverlays);
        }
    } //showImageOverlays

    /**
     * Draws the weather time stamp into dynamic slot 7, only for the discrete weather map and only
     * when WeatherOverlay has a time.
     */
    private void showDateAndTime() {
        if (!okToDisplay()) return;
        if (mapType == MapTileSource.indexDiscreteWeather) {
            if (WeatherOverlay.timeForAct06 == null) {
                return;
            }
        } else {
            return;
        }
        DateAndTimeOverlay dateAndTimeOverlay = new DateAndTimeOverlay(this);
        dateAndTimeOverlay.setId("Date+Time");
        dateAndTimeOverlay.setDateAndTime(WeatherOverlay.timeForAct06);
        mapOverlays.add(mapView, dateAndTimeOverlay, MapOverlays.MainType.HiDyn, 7, false);
    } //showDateAndTime


    /**
     * Places the north arrow below the compass. With density 2 the margins are 70 and 175 px, or
     * 70 and 70 when the compass is off. It needs the layout size and the decoded bitmap.
     */
    private void showNorthArrow() {
        if (!okToDisplay()) return;
        String subTypeName = MapOverlays.subTypeName[0];
        if (FileHandler.mapBoolean[5]) {
            float margin1 = 35f * density;
            float margin2 = 2.5f * margin1;
            if (!FileHandler.mapBoolean[0]) {
                margin2 = margin1; // no compass above the arrow
            }
            if (theWidth + theHeight != 0) {
                PointF northArrowPosition = new PointF(margin1, margin2);
                if (northArrowBitmap != null) {
                    NorthArrowOverlay nAno = new NorthArrowOverlay(northArrowPosition, northArrowBitmap);
                    nAno.setId(subTypeName);
                    mapOverlays.add(mapView, nAno, MapOverlays.MainType.HiDyn, 0, false);
                }
            }
        }
    }

    /**
     * Starts a background reverse geocoding of the address position and then draws the crosshair.
     * For callers with msgNo 1 or more the position is the live map centre; for 0 it is the stored
     * mapCenter.
     */
    private void showAddressText(int msgNo) {
        if (!okToDisplay()) return;
        String subTypeName = MapOverlays.subTypeName[6];
        if (FileHandler.mapBoolean[6]) {
            if (theWidth + theHeight != 0) {
                float margin1 = 35f * density;
                float margin2 = 2 * margin1;
                boolean gpsIsActive = Act01_Sensors.globalLocValid && SensorService.serviceIsRunning;
                if (alwaysMapCenter || (msgNo >= 1) || (gpsIsActive && FileHandler.replayActive) ) {
                    mapLoc.setLatitude(msgNo >= 1 ?
                            mapView.getMapCenter().getLatitude() : Act06_Chart.mapCenter.getLatitude());
                    mapLoc.setLongitude(msgNo >= 1 ?
                            mapView.getMapCenter().getLongitude() : Act06_Chart.mapCenter.getLongitude());
                } else {
                    mapLoc.setLatitude(geoCenter.getLatitude());
                    mapLoc.setLongitude(geoCenter.getLongitude());
                }
                // A new thread is started for every call. It reads the coordinates of mapLoc when
                // it runs, not when it is started.
                new Thread(geoInParallelThread(mapLoc, margin2, margin1, subTypeName)).start();
            }
        }
        showCrossHair();
    } // showAddressText

    // reverse geocoding runs outside the UI thread
    private Runnable geoInParallelThread(final Location localLoc, final float margin2, final float margin1, final String subTypeName) {
        // Builds the geocoding task. It does nothing when the position equals the last geocoded
        // one. Otherwise it places the address text at the given margins, rotated with the map, in
        // dynamic slot 6. The mutex is released in finally even when geocoding throws.
        return new Runnable() {
            Location loc = localLoc;
            @Override
            public void run() {
                try {
                    if (withMutex6) { mutex6.acquire(); }
                    double lat = loc.getLatitude(), lon = loc.getLongitude();
                    String someText;
                    if ((lat != oldLat1) || (lon != oldLon1)) {
                        someText = geoCoding.reverseGeoCoding(loc, 1);
                        PointF mapTextPosition = new PointF(margin2, margin1);
                        float textOrientation = mapView.getMapOrientation();
                        TextOverlay text2Overlay = new TextOverlay(mapTextPosition, someText, paintTex1, textOrientation);
                        text2Overlay.setId(subTypeName);
                        mapOverlays.add(mapView, text2Overlay, MapOverlays.MainType.HiDyn, 6, false);
                    }
                    oldLat1 = lat;
                    oldLon1 = lon;
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (withMutex6) { mutex6.release(); }
                }

            }
        };
    } //geoInParallelThread

    /**
     * Converts the pixel at the centre of the map view to a geographic point and places the
     * crosshair there in dynamic slot 2.
     */
    private void showCrossHair() {
        if (!okToDisplay()) return;
        String subTypeName = MapOverlays.subTypeName[2];
        if (FileHandler.mapBoolean[6]) {
            if (theWidth + theHeight != 0) {
                int centerX = theWidth / 2;
                int centerY = theHeight / 2;
                IGeoPoint iGeoPoint = mapView.getProjection().fromPixels(centerX, centerY);
                GeoPoint gPoint = new GeoPoint(iGeoPoint);  //transfer iGeoPoint to Geopoint
                showSymbol(gPoint, 0f, crosshair, 2, subTypeName);
            }
        }
    } //showCrossHair()

    /**
     * Draws the own-position arrow in dynamic slot 1, rotated by the last valid course plus the
     * map rotation. A course of 90 and a rotation of 30 give 120, and showSymbol turns the marker
     * by -120. When marks are hidden, a null icon removes the symbol.
     */
    private void setOwnSymbol() {
        String subTypeName = MapOverlays.subTypeName[1];
        if (showMarkAndSymb) {
            Drawable ownSymbol = blueSymbol ? arrow_bl : arrow_rd;
            if (geoCenter != null) { // first start of app: no gps-position until now
                float lastValidCoG = GeoData.lastValidCoG;
                float angle = lastValidCoG + mapView.getMapOrientation();
                showSymbol(geoCenter, angle, ownSymbol, 1, subTypeName);
            }
        } else {
            showSymbol(geoCenter, 0f, null, 1, subTypeName);
        }
    } //setOwnSymbol

    /**
     * Draws the heading symbol in dynamic slot 3 from the orientation sensor value plus the map
     * rotation. During replay, when marks are hidden, or when the sensor mode is off, a null icon
     * removes it.
     */
    private void showHeading(float valueHeading, boolean modusActive) {
        if (!okToDisplay()) return;
        String subTypeName = MapOverlays.subTypeName[3];
        if (showMarkAndSymb && (!FileHandler.replayActive)) {
            Drawable ownSymbol = null;
            if (modusActive) {
                ownSymbol = drHeading;
            }
            if (geoCenter != null) { // first start of app: no gps-position until now
                float angle = valueHeading + mapView.getMapOrientation();
                showSymbol(geoCenter, angle, ownSymbol, 3, subTypeName);
            }
        } else {
            showSymbol(geoCenter, 0f, null, 3, subTypeName);
        }
    } //showHeading

    /**
     * Registers the map listeners once per map view, from initMap. The first-layout listener sets
     * up everything that needs the view size. The plain listener reacts at once to zoom and
     * scroll, the delayed listener rebuilds after scrolling settles, and the touch listener drags
     * the panel.
     */
    private void setAllListeners() {
        // The order matters. layoutReady must be set before updateMap so that okToDisplay passes.
        // initBoundary needs the size just read, and initPaints needs the inflated text view
        // before the colour handler copies the text size.
        mapView.addOnFirstLayoutListener(new MapView.OnFirstLayoutListener() {
            @Override
            public void onFirstLayout(View v, int left, int top, int right, int bottom) {
                theHeight = mapView.getHeight();
                theWidth = mapView.getWidth();
                boundary.setRect(theWidth, theHeight, "boundary 1");
                layoutReady = true;
                initBoundary();
                initPaints();
                Act01_Sensors.chand1.initPaints(tSize);
                updateMap(2);
            }
        });
        // Any layout change updates the screen rectangle used for target clipping and marks a
        // rebuild for the delayed scroll listener.
        mapView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                boundary.setRect(right, bottom, "boundary 2");
                scrollIsActive = true;
                layoutReady = true;
            }
        });
        // A new ImageOverlay zoom index rebuilds the whole map. A zoom change of more than 1
        // level, or marks switching on or off, rebuilds the overlays and the heading. Otherwise
        // the map is only redrawn. From zoom 15.5 to 15.8 is a redraw; from 15.5 to 16.8 is a
        // rebuild.
        mapView.addMapListener(new MapListener() {
            @Override
            public boolean onZoom(ZoomEvent event) {
                cntZoom++;
                showNorthArrow();
                setOwnSymbol();
                setAccuracy();
                zoomLevel = mapView.getZoomLevelDouble();
                boolean oldMarkAndSymb = showMarkAndSymb;
                showMarkAndSymb = FileHandler.getMarkAndSymbol(zoomLevel);
                int zoomIndex = ImageOverlay.getZoomIndex(mapView, 1);
                if (zoomIndex != oldZoomIndex) {
                    oldZoomIndex = zoomIndex;
                    updateMap(0);
                }
                boolean bigZoomChange = Math.abs(zoomLevel - oldZoomLevel) > 1.0;
                if ((showMarkAndSymb == oldMarkAndSymb) && !bigZoomChange) {
                    doInvalidate(false);
                } else {
                    oldZoomLevel = zoomLevel;
                    showOverlays(false, 1);
                    // -999 from getIndex means no orientation sensor is registered, so no heading
                    // is drawn.
                    int seIndex = Act01_Sensors.seStack.getIndex(Sensor.TYPE_ORIENTATION);
                    if (seIndex != -999) {
                        float valueHeading = Act01_Sensors.sensorValue[seIndex][0];
                        boolean isValid = Act01_Sensors.sensorValid[seIndex][0];
                        boolean modusActive = Act01_Sensors.seStack.getEntry(seIndex).modus >= 1;
                        showHeading(valueHeading, isValid && modusActive);
                    }
                }
                return false;
            }

            // A scroll of at most one screen width and height since the last rebuild only redraws.
            // A larger one rebuilds the overlays and stores the new position: at a width of 1080
            // px, a move of 1200 px rebuilds. Any movement also marks a rebuild for the delayed
            // listener.
            @Override
            public boolean onScroll(ScrollEvent event) {
                cntScroll++;
                showNorthArrow();
                showAddressText(1);
                int screenX = event.getX();
                int screenY = event.getY();
                if ((screenX != oldScreenX) || (screenY != oldScreenY)) {
                    scrollIsActive = true;
                }
                if ((Math.abs(screenX - oldScreenX) <= theWidth) && (Math.abs(screenY - oldScreenY) <= theHeight)) {
                    doInvalidate(false);
                } else {
                    oldScreenX = screenX;
                    oldScreenY = screenY;
                    showOverlays(false, 2);
                }
                return false;
            }
        });
        // Called 200 ms after scrolling stops. The first event after a recreation is skipped. A
        // pending rebuild runs once, and runs again when the first pass changed doInterpolate, so
        // the tracks are drawn with the new setting.
        mapView.addMapListener(new DelayedMapListener(new MapListener() {
            @Override
            public boolean onScroll(ScrollEvent event) {
                if (orientationChanged) {
                    orientationChanged = false;
                    return false;
                }
                showAddressText(2);
                FileHandler.getColorTable();
                if (scrollIsActive && layoutReady) {
                    scrollIsActive = false;
                    boolean oldInterpolate = doInterpolate;
                    showOverlays(false, 3);
                    if (oldInterpolate != doInterpolate) {
                        showOverlays(false, 4);
                    }
                }
                return false;
            }

            @Override
            public boolean onZoom(ZoomEvent event) {
                return false;
            }
        }, 200L));
        // Returning insidePiP consumes the event only while the panel is being dragged, so the map
        // pans normally otherwise.
        mapView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                cntTouch++;
                float x = event.getX();
                float y = event.getY();
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        touch_start(x, y);
                        mLastTouchX = x;
                        mLastTouchY = y;
                        break;
                    case MotionEvent.ACTION_UP:
                        touch_up();
                        mLastTouchX = x;
                        mLastTouchY = y;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        float dx = x - mLastTouchX;
                        float dy = y - mLastTouchY;
                        if (insidePiP) {
                            touch_move(dx, dy);
                            showPictureInPicture(Act01_Sensors.chand1);
                        } else {
                            // After more than 10 touch events, follow mode is set to 0 if the zoom
                            // counter stands at exactly 1. All three counters then restart at 1.
                            if (cntTouch > cntLimit) {
                                if (cntZoom == 1) {
                                    centerStatus = 0;
                                }
                                cntTouch = 1;
                                cntZoom = 1;
                                cntScroll = 1;
                            }
                            buttonCenter.setVisibility(centerStatus < 2 ? View.VISIBLE : View.INVISIBLE);
                            checkScreenOrientation();
                        }
                        mLastTouchX = x;
                        mLastTouchY = y;
                        doInvalidate(false);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        touch_up();
                        mLastTouchX = x;
                        mLastTouchY = y;
                        break;
                }
                return insidePiP;
            }
        });
    } // setAllListeners

    private static float mLastTouchX;
    private static float mLastTouchY;

    private void checkScreenOrientation() {
    } //checkScreenOrientation

    /**
     * Moves the panel by the drag distance, then clamps it to the screen and stores the new
     * relative position.
     */
    private void adjustPan(float dx, float dy) {
        pipBoundary.left += dx;
        pipBoundary.right += dx;
        pipBoundary.top += dy;
        pipBoundary.bottom += dy;
        limitPipToScreenCoordinates();
    } //adjustPan

    /**
     * The panel can only be grabbed when it is enabled in mapInt[8], a colour table is selected,
     * and the touch is inside its rectangle, edges included.
     */
    private void touch_start(float x, float y) {
        boolean colorTable1 = FileHandler.getColorTable() != 0;
        insidePiP = (FileHandler.mapInt[8] != 0) && (colorTable1) &&
                (x >= pipBoundary.left && x <= pipBoundary.right && y >= pipBoundary.top && y <= pipBoundary.bottom);
    } //touch_start

    private void touch_move(float dx, float dy) {
        if (insidePiP) {
            adjustPan(dx, dy);
        }
    } //touch_move

    /**
     * Generates the histogram only when the colour source has changed and no heat map is active.
     */
    private void checkUpdateHisto(int entry) {
        if ((entry != oldIndex) && !heatMapIsActive) {
            oldIndex = entry;
            Act01_Sensors.chand1.generateHistogram1(entry);
        }
    }

    private void touch_up() {} //touch_up

    private static int oldScreenX = 0,
            oldScreenY = 0;

    /**
     * Stores the chosen layer in mapInt[9] and counts the change so that Save rebuilds the map and
     * purges the cache. Unchecked callbacks and unknown ids are ignored.
     */
    public void onRadioButtonClicked(View view) {
        boolean checked = ((RadioButton) view).isChecked();
        int newLayer = -1;
        switch(view.getId()) {
            case R.id.select_layer_0:
                if (checked) { newLayer = 0;}
                break;
            case R.id.select_layer_1:
                if (checked) { newLayer = 1;}
                break;
            case R.id.select_layer_2:
                if (checked) { newLayer = 2;}
                break;
            case R.id.select_layer_3:
                if (checked) { newLayer = 3;}
                break;
            case R.id.select_layer_4:
                if (checked) { newLayer = 4;}
                break;
        }
        if (newLayer != -1) {
            FileHandler.mapInt[9] = newLayer;
            radioButtonChanged++;
        }
    } //onRadioButtonClicked

    /**
     * Sleeps on the calling thread. An interrupt is only logged, so the sleep may end early.
     */
    private void msleep(long msec){
        try {
            Thread.sleep(msec);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * boundary is the map view's screen rectangle. rectStack collects the label rectangles already
     * drawn in showTargets, so later labels can avoid overlapping them.
     */
    private MyRect myRect = new MyRect();
    private MyRect boundary = new MyRect();
    private final RectStack rectStack = new RectStack();

    /**
     * Stored layer values outside 1 to 4 fall back to the first radio button.
     */
    private void showSelector1(@NonNull View view) {
        final int index = FileHandler.mapInt[9];
        RadioButton rb;
        switch (index) {
            case 1:
                rb = view.findViewById(R.id.select_layer_1);
                break;
            case 2:
                rb = view.findViewById(R.id.select_layer_2);
                break;
            case 3:
                rb = view.findViewById(R.id.select_layer_3);
                break;
            case 4:
                rb = view.findViewById(R.id.select_layer_4);
                break;
            default:
                rb = view.findViewById(R.id.select_layer_0);
                break;
        }
        rb.setChecked(true);
    } //showSelector1

    /**
     * Runs once a second. It purges stale OpenWeather tiles and counts the loaded tiles of the
     * base map and of the overlay or weather maps. A red hourglass means nothing is loaded yet or
     * the missing count grew; black means it shrank. Missing tiles going 12 to 8 turn it black, 8
     * to 15 red.
     */
    private void handleClock1() {
        checkTileCache();
        //do every 1000 msec
        int total1;
        int completed1;
        int remaining1;
        int total2;
        int completed2;
        int remaining2;
        Drawable symbol = null;
        int color = 0;
        boolean changeHourGlas = false;
        TileStates tileState2, tileState1;
        boolean show2;

        tileState1 = mapView.getOverlayManager().getTilesOverlay().getTileStates();
        total1 = tileState1.getTotal();
        completed1 = tileState1.getUpToDate();
        remaining1 = total1 - completed1;

        Overlay tileOverlay1 = mapOverlays.getOverlay(mapView,"TilesOverlay");
        if (tileOverlay1 != null) {
            tileState2 = ((TilesOverlay) tileOverlay1).getTileStates();
            total2 = tileState2.getTotal();
            completed2 = tileState2.getUpToDate();
            remaining2 = total2 - completed2;
            show2 = true;
        } else if (mapType != MapTileSource.indexDiscreteWeather) {
            total2 = 0;
            completed2 = 0;
            remaining2 = 0;
            show2 = false;
        } else {
            total2 = Act01_Sensors.wdStack.noOfActiveMaps();
            completed2 = Act01_Sensors.wdStack.noOfDownloadedMaps();
            remaining2 = total2 - completed2;
            show2 = true;
        }

        int remaining = remaining1 + remaining2;
        if (((completed1 + completed2) == 0) || (remaining > oldBadTiles)) {
            changeHourGlas = true;
            symbol = hourglass_rd;
            color = Color.RED;
            oldBadTiles = remaining;
        }
        if (remaining < oldBadTiles) {
            changeHourGlas = true;
            symbol = hourglass_bk;
            color = Color.BLACK;
            oldBadTiles = remaining;
        }

        if (changeHourGlas) {
            buttonHourGlass.setImageDrawable(symbol);
            textTiles1.setTextColor(color);
            textTiles2.setTextColor(color);
        }

        textTiles1.setText(completed1 + "/" + total1);
        textTiles2.setText(completed2 + "/" + total2);
        // The base counter is hidden when all base tiles are loaded or the map uses an empty grid.
        // The second counter is shown only for overlay or weather maps with something left to
        // load. The hourglass goes away when both are hidden.
        boolean hide1 = (remaining1 == 0) || mapTileSource.isEmptyGrid(mapType);
        textTiles1.setVisibility(hide1 ? View.INVISIBLE : View.VISIBLE);
        boolean hide2 = (remaining2 == 0) && hide1;
        textTiles2.setVisibility(!hide2 && show2 ? View.VISIBLE : View.INVISIBLE);
        boolean hideAll = hide1 && hide2;
        buttonHourGlass.setVisibility(hideAll ? View.INVISIBLE : View.VISIBLE);
        // While OpenWeather tiles are loading, the map is redrawn every second so new tiles
        // appear.
        if (!hideAll && (mapType == MapTileSource.indexOpenWeather)) {
            doInvalidate(false);
        }
    } // handleClock1

    /**
     * Sizes the panel from the physical screen regardless of rotation. 1080 x 2340 gives a width
     * of 324 and a height of 655.2 px. densityDpi averages the x and y dpi.
     */
    private void setDisplayMetrics(Context context) {
        Display display =  ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics dMetrics = new DisplayMetrics();
        display.getMetrics(dMetrics);
        int dm1, dm2;
        dm1 = Math.max(dMetrics.heightPixels, dMetrics.widthPixels);
        dm2 = Math.min(dMetrics.heightPixels, dMetrics.widthPixels);
        pipWidth = ((float)(dm2)) * 0.3f;
        pipHeight = ((float)(dm1)) * 0.28f;
        densityDpi = (dMetrics.xdpi + dMetrics.ydpi) / 2;
        density = dMetrics.density;
    } // setDisplayMetrics

    private static double
        saveTransparency;

    /**
     * Returns the installed version name, or "" when the package lookup fails.
     */
    @NonNull
    private String getVersionName() {
        PackageInfo pInfo;
        String version = "";
        try {
            pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(),0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }
        return version;
    } //getVersionName

    private MyMessage myMessage;

    /**
     * Shared by onCreate and onRestart. It loads the osmdroid configuration before the layout with
     * the MapView is inflated, as osmdroid requires. It then loads the drawables, binds the
     * buttons and creates the FileHandler before afterRead reads its settings. Without storage
     * access it shows a message, starts the first screen, and ends the process.
     */
    private void onCreate2() {
        Context context = this.getApplicationContext();
        SharedPreferences osmPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        Configuration.getInstance().load(context, osmPrefs);
        setContentView(R.layout.act06_chart);
        final View view = findViewById(android.R.id.content);
        myMessage = new MyMessage(this, view);

        if (!Act01_Sensors.storageIsGranted) {
            myMessage.showMessage(getString(R.string.noMemoryAccess), 0);
            Intent intent = new Intent(this, Act01_Sensors.class);
            MenuLine.myStartActivity(this, intent);
            msleep(1000);
            this.finish();
            System.exit(0);
        }

        target_gn = getResources().getDrawable(R.drawable.target_gn);
        target_rd = getResources().getDrawable(R.drawable.target_rd);
        crosshair = getResources().getDrawable(R.drawable.crosshair);
        aircraftunknown = getResources().getDrawable(R.drawable.aircraft_unknown);
        aircraft1to2 = getResources().getDrawable(R.drawable.aircraft1to2);
        aircraft3to5 = getResources().getDrawable(R.drawable.aircraft3to5);
        aircraft7 = getResources().getDrawable(R.drawable.aircraft7);
        aircraft9 = getResources().getDrawable(R.drawable.aircraft9);
        aircraft10 = getResources().getDrawable(R.drawable.aircraft10);
        aircraft12 = getResources().getDrawable(R.drawable.aircraft12);
        aircraft14 = getResources().getDrawable(R.drawable.aircraft14);
        arrow_bl = getResources().getDrawable(R.drawable.arrow_bl);
        arrow_rd = getResources().getDrawable(R.drawable.arrow_rd);
        drHeading = getResources().getDrawable(R.drawable.heading);
        circle_bl = getResources().getDrawable(R.drawable.circle_bl);
        bullet_bl = getResources().getDrawable(R.drawable.bullet_bl);
        bullet_gn = getResources().getDrawable(R.drawable.bullet_gn);
        hourglass_rd = getResources().getDrawable(R.drawable.hourglass_rd);
        hourglass_bk = getResources().getDrawable(R.drawable.hourglass_bk);
        northArrowBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.north_arrow);

        buttonConfig = findViewById(R.id.buttonConfig);
        buttonConfig.setOnClickListener(this);
        buttonAddress = findViewById(R.id.buttonAdress);
        buttonAddress.setOnClickListener(this);
        buttonCenter = findViewById(R.id.buttonCenter);
        buttonCenter.setOnClickListener(this);
        buttonHourGlass = findViewById(R.id.buttonHourGlass);
        buttonHourGlass.setOnClickListener(null);
        buttonHourGlass.setVisibility(View.INVISIBLE);
        textTiles1 = findViewById(R.id.textTiles1);
        textTiles1.setOnClickListener(null);
        textTiles1.setVisibility(View.INVISIBLE);
        textTiles2 = findViewById(R.id.textTiles2);
        textTiles2.setOnClickListener(null);
        textTiles2.setVisibility(View.INVISIBLE);
        //set headline
        String headlineText = getString(R.string.app_name) + " " +
                MySharedPreferences.flavorHeadline[MySharedPreferences.getAppFlavor()] + " " + getVersionName();
        Headline headline = new Headline(this);
        headline.waitForHeadline((TextView) findViewById(R.id.headline), headlineText, getResources());


        MenuLine menuLine = new MenuLine(this);
        CustomHorizontalScrollView hsv = findViewById(R.id.hsv);
        int myId = R.id.button06;
        menuLine.setMenuLine(this, getLayoutInflater(), hsv, myId);
        // The FileHandler must exist before afterRead, which copies its arrays into this screen's
        // fields.
        fhand = new FileHandler(this,view);
        afterRead();
        // The clock is created here but is started and wired to clockHandler1 only in onResume.
        cyclicClock1 = new CyclicClock(this, id1);
        Act01_Sensors act01_sensors = new Act01_Sensors();
        act01_sensors.keepScreenOn(getWindow(), SensorService.serviceIsRunning);
    } //onCreate2

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onCreate2();
    } // onCreate

    /**
     * Regenerates the histogram when the changed sensor is the current colour source, unless a
     * heat map is active.
     */
    private void histoCheck6(int seIndex) {
        if (seIndex == FileHandler.getColorSource()) {
            if (!heatMapIsActive) {
                Act01_Sensors.chand1.generateHistogram1(seIndex);
            }
        }
    } //histoCheck6

    /**
     * Accuracy 0 rebuilds the base map first. For the location entry with an active mode, the
     * histogram is updated and all overlays are redrawn.
     */
    private void msgLocationChanged(int sensorId, int accuracy) {
        if (accuracy == 0) {
            initMap(false, 3); // msgNo = 3
        }
        int seIndex = Act01_Sensors.seStack.getIndex(sensorId);
        if (seIndex != -999) { // -999 = Failure
            if (sensorId == 0) { // location
                if (Act01_Sensors.seStack.getEntry(seIndex).modus >= 1) {
                    histoCheck6(seIndex);
                    showOverlays(true, 5);
                }
            }
        }
    } // msgLocationChanged

    /**
     * Only the orientation sensor redraws the heading, and only with a valid value. The heading
     * symbol is removed when its mode is off. Every known sensor updates the histogram and the
     * picture-in-picture panel.
     */
    private void msgSensorChanged(int sensorId, int accuracy) {
        int seIndex = Act01_Sensors.seStack.getIndex(sensorId);
        if (seIndex != -999) {
            float[] tmpValues = Act01_Sensors.sensorValue[seIndex];
            float valueHeading = tmpValues[0];
            boolean isValid = Act01_Sensors.sensorValid[seIndex][0];
            boolean modusActive = false;
            if (sensorId == Sensor.TYPE_ORIENTATION) {
                if (isValid) {
                    if (Act01_Sensors.seStack.getEntry(seIndex).modus >= 1) modusActive = true;
                    showHeading(valueHeading, modusActive);
                }
            }
            histoCheck6(seIndex);
            refreshPictureInPicture(true);
        } //if seIndex
    } //msgSensorChanged

    /**
     * Queued messages are removed and the handler references cleared, so producers can no longer
     * post to this screen. consumerId is set to 0. The clock stops and the settings are written
     * before the map view is paused.
     */
    @Override
    protected void onPause() {  //called by finish()
        super.onPause();
        SensorService.eventHandler.removeCallbacksAndMessages(null);
        FileHandler.eventHandler3.removeCallbacksAndMessages(null);
        WeatherOverlay.eventHandler6.removeCallbacksAndMessages(null);
        SensorService.eventHandler6.removeCallbacksAndMessages(null);
        FileHandler.eventHandler6.removeCallbacksAndMessages(null);
        SensorService.eventHandler =  null;
        FileHandler.eventHandler3=  null;
        WeatherOverlay.eventHandler6 = null;
        SensorService.eventHandler6 = null;
        FileHandler.eventHandler6 = null;
        FileHandler.consumerId = 0;
        act06MapIsActive = false;
        Act06_Chart.scrollIsActive = false;
        cyclicClock1.stopCyclicTask();
        cyclicClock1.clockHandler = null;
        spinnersChanged = 0;
        checkBoxChanged = 0;
        seekBarChanged = 0;
        doWriteSettings(false);
        mapView.onPause();
    } // onPause

    /**
     * Clearing mapView makes updateMap recreate the view bindings, markers, tile source and
     * listeners. The geocoding memory is reset so the address is fetched again. Dialogs that were
     * open, tracked by static flags, are reopened. Only then are the handlers installed and
     * consumerId set to 6.
     */
    @Override
    protected void onResume() {
        super.onResume();
        act06MapIsActive = true;
        mapView = null;
        spinnersChanged = 0;
        checkBoxChanged = 0;
        seekBarChanged = 0;
        oldLat1 = 0.0;
        oldLon1 = 0.0;
        oldLat2 = 0.0;
        oldLon2 = 0.0;
        updateMap(1);
        if (mapView == null) {
            FileHandler.logEntry(4, "A06;onResume;mapView;" + mapView);
        } else {
            mapView.onResume();
        }

        // The panel size set here is used by initBoundary, which the first-layout listener calls
        // after this.
        setDisplayMetrics(this);
        Act01_Sensors.chand1.setDisplayMetrics(metrics);
        if (confDialogIsActive) {
            showConfigDialog();
        }
        if (certDialogIsActive) {
            showEncryptDialog();
        }
        //clock
        cyclicClock1.clockHandler = clockHandler1;
        cyclicClock1.startCyclicTask(time1);
        SensorService.eventHandler = eventHandler0;
        FileHandler.eventHandler3 = eventHandler0;
        WeatherOverlay.eventHandler6 = eventHandler6;
        SensorService.eventHandler6 = eventHandler6;
        FileHandler.eventHandler6 = eventHandler6;
        FileHandler.consumerId = 6;
    } //onResume

    /**
     * Acts only on the OpenWeather map: it purges that source's cached tiles and stores the purge
     * time in mapDouble[5] as a day number with fractional days.
     */
    private void clearTileCache(int fromNo) {
        if (mapType == MapTileSource.indexOpenWeather) {
            final SqlTileWriter sqlTileWriter = new SqlTileWriter();
            ITileSource tileSource = mapTileSource.getTileSource(MapTileSource.indexOpenWeather);
            String tileSourceName = tileSource.name();
            sqlTileWriter.purgeCache(tileSourceName);
            long currTime = System.currentTimeMillis();
            double excelDate = tf.unixToExcelTime(currTime, tf.getOffsetFromUTC());
            FileHandler.mapDouble[5] = excelDate;
            FileHandler.logEntry("A06;clearTileCache();from;" + fromNo);
        }
    } // clearTileCache

    /**
     * The age is in days, so 1/24 is one hour. A difference of 0.05 days (72 minutes) purges the
     * cache and rebuilds the map.
     */
    private void checkTileCache() {
        if (mapType == MapTileSource.indexOpenWeather) {
            long currTime = System.currentTimeMillis();
            double excelDate = tf.unixToExcelTime(currTime, tf.getOffsetFromUTC());
            double diffDate = excelDate - FileHandler.mapDouble[5];
            if (diffDate > (1/24.0)) { // older than one hour
                clearTileCache(1);
                updateMap(5);
            }
        }
    } // checkTileCache

    /**
     * layoutReady is cleared first so that late messages draw nothing. The map is then detached
     * and the snackbar receiver unregistered.
     */
    @Override
    protected  void onStop() {
        Act06_Chart.layoutReady = false;
        mapView.onDetach();
        super.onStop();
        onStop2();
    }

    /**
     * isFinishing is false when the system destroys the activity to recreate it, for example on
     * rotation. The flag then makes the delayed scroll listener skip one event.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (!this.isFinishing()) {
            Act06_Chart.orientationChanged = true;
        }
    }

    /**
     * The replay update rate is reloaded on every start, before the receiver is registered.
     */
    @Override
    protected void onStart() {
        updateRateMsec = FileHandler.getUpdateRate();
        super.onStart();
        onStart2();
    } // onStart

    protected void onStart2() {
        LocalBroadcastManager.getInstance(this).
                registerReceiver((snackbarReceiver), new IntentFilter("net.ixbedor.sensorrecording.ACTION_SNACKBAR"));
    } //onStart2

    protected void onStop2() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(snackbarReceiver);
    } //onStop2

    /**
     * onCreate2 runs again before the activity restarts, so the layout and the view fields are
     * rebuilt.
     */
    @Override
    protected void onRestart() {
        onCreate2();
        super.onRestart();
    } //onRestart

    /**
     * true uses postInvalidate, which Android allows off the UI thread; false uses invalidate on
     * the UI thread.
     */
    private void doInvalidate(boolean mode) {
        if (mode) {
            mapView.postInvalidate();
        } else {
            mapView.invalidate();
        }
    } // doInvalidate

    /**
     * Draws the points of rlData as one polyline in the given paint's colour and width. Points are
     * added only when there are at least two; fewer give an empty line. The id carries the count,
     * for example "Track Polygon 3 (25 gps)".
     */
    private void showOneTrack(GeoData rlData, Paint paint, int tl, String id2) {
        if (!okToDisplay()) return;
        Polyline polygon = null;
        ArrayList<GeoPoint> line = new ArrayList<>();
        ExtendedLocation eLoc;
        int n = rlData.getCount();
        if (n > 1) {
            for (int i = 0; i < n; i++) {
                if (i == 0) {
                    eLoc = rlData.getFirstValues();
                } else {
                    eLoc = rlData.getNextValues();
                }
                line.add(new GeoPoint(eLoc.loc.getLatitude(), eLoc.loc.getLongitude()));
            }
        }
        polygon = new Polyline();
        polygon.setPoints(line);
        polygon.setColor(paint.getColor());
        polygon.setWidth(paint.getStrokeWidth());
        String dispText = " (" + n + " " + id2 + ")";
        polygon.setId("Track Polygon " + tl + dispText);
        if ((mapView != null) && (mapOverlays != null)) {
            mapOverlays.addPolygon(mapView, polygon, MapOverlays.MainType.LoDyn);
        }
    } // showOneTrack

    /**
     * Number of the next track segment; its value goes into each polyline id.
     */
    private static int segment = 0;

    // draws the collected single-colored points as one track segment
    private void flushOutput(GeoData rlData0, Paint paint0, String id2) {
        // Draws the single-colour points collected so far as one segment and empties the buffer.
        // It does nothing when nothing is pending.
        if (outputHasData) {
            showOneTrack(rlData0, paint0, segment, id2);
            segment++;
            rlData0.clearValues();
            outputHasData = false;
        }
    } // flushOutput

    /**
     * Draws one track in one of three modes. A heat map; colour-coded segments (only for the GPS
     * paint with a colour table); or plain lines split wherever a point starts a new run. It
     * stamps timeInvalidate and timeOnDrawFinish around the work for isGraphicComplete.
     */
    private void showAllTracks(GeoData rlData, Paint paint, String id2) {
        if (!okToDisplay()) return;
        timeInvalidate = Math.max(timeInvalidate, System.currentTimeMillis());
        segment = 0;
        int n;
        GeoData rlData0 = new GeoData();
        final ColorStack nextStack = new ColorStack();
        if ((FileHandler.getColorTable() != 0) && (paint == paintGps)) {
            if (heatMapIsActive) {
                heatMapHandler = new HeatMapHandler(this,
                        Act01_Sensors.chand1, mapView);
                ColorStack colorStack = heatMapHandler.generateHeatMap();
                if (colorStack != null) {
                    ColorOverlay colorOverlay = new ColorOverlay(colorStack);
                    int n1 = colorStack.getSize();
                    colorOverlay.setId("HeatMap (" + n1 + " elements)");
                    mapOverlays.add(mapView, colorOverlay, MapOverlays.MainType.LoDyn, 0, false);
                }
            } else {
                int colorSource = FileHandler.getColorSource();
                int modus0 = Act01_Sensors.seStack.getType(colorSource);
                int errCount2 = 0; // skipped segments without movement on screen
                if ((modus0 != -999) && layoutReady) {
                    checkUpdateHisto(colorSource);
                    final Projection projection = mapView.getProjection();
                    ExtendedLocation extendedLocationStart = rlData.getEarliestValues();
                    if (extendedLocationStart != null) {
                        n = rlData.getCount();
                        int index = extendedLocationStart.thisIndex;
                        Paint paint0 = Act01_Sensors.chand1.getSubstColor();
                        boolean firstLine = true;
                        // Walks the ring buffer from the earliest entry, wrapping by maxSize. With
                        // maxSize 1000 and the earliest at 998, the indices run 999, 0, 1 and so
                        // on.
                        for (int ii = 1; ii < n; ii++) {
                            index++;
                            if (GeoData.maxSize != 0) {
                                index %= GeoData.maxSize;
                            }
                            ExtendedLocation extendedLocationEnd = rlData.getValues(index);
                            long timeSpan = extendedLocationEnd.timeStamp - extendedLocationStart.timeStamp;
                            // Pairs more than 30 s apart, or with time running backwards, break
                            // the line. Pending points are flushed and the next pair starts fresh.
                            if (timeSpan >= 0L && timeSpan <= 30000L) {
                                double lat1, lon1, lat12, lon12;
                                lat1 = extendedLocationStart.loc.getLatitude();
                                lon1 = extendedLocationStart.loc.getLongitude();
                                lat12 = extendedLocationEnd.loc.getLatitude();
                                lon12 = extendedLocationEnd.loc.getLongitude();
                                GeoPoint geoPointStart = new GeoPoint(lat1, lon1);
                                GeoPoint geoPointEnd = new GeoPoint(lat12, lon12);
                                Point screenCoords1 = new Point();
                                projection.toPixels(geoPointStart, screenCoords1, true);
                                int screenX1 = screenCoords1.x;
                                int screenY1 = screenCoords1.y;
                                Point screenCoords12 = new Point();
                                projection.toPixels(geoPointEnd, screenCoords12, true);
                                int screenX12 = screenCoords12.x;
                                int screenY12 = screenCoords12.y;
                                // The first pair, and any pair ending in a start point, are never
                                // skipped for having zero length.
                                boolean start = extendedLocationEnd.start || (ii == 1);
                                int ll6, rr6, oo6, uu6;
                                ll6 = Math.min(screenX1, screenX12);
                                rr6 = Math.max(screenX1, screenX12);
                                oo6 = Math.min(screenY1, screenY12);
                                uu6 = Math.max(screenY1, screenY12);
                                // Only pairs whose bounding box meets the screen are drawn. Two
                                // points that both lie left of the screen (rr6 < 0) are skipped.
                                if ((rr6 >= 0) && (ll6 <= theWidth) && (uu6 >= 0) && (oo6 <= theHeight)) {
                                    // A pair that falls on one pixel is skipped and counted. Any
                                    // skip turns interpolation off for the next pass, as set at
                                    // the end of this branch.
                                    if (!start && (screenX12 == screenX1) && (screenY12 == screenY1)) {
                                        // segment does not start again and does not move: skipped
                                        errCount2++;
                                    } else {
                                        // The colour handler splits the pair into colour elements.
                                        // One element with draw type 3 is a single colour and is
                                        // collected into rlData0 as a polyline. Otherwise pending
                                        // points are flushed and the elements go into nextStack.
                                        ColorStack cStack = Act01_Sensors.chand1.getColorStack(extendedLocationStart, extendedLocationEnd, colorSource, firstLine, doInterpolate, 6);
                                        int drawType;
                                        int s = cStack.getSize();
                                        drawType = cStack.getEntry(0).drawType;
                                        if ((s == 1) && (drawType == 3)) { //single color: paint is relevant
                                            paint0 = cStack.getEntry(0).paint;
                                            if (!outputHasData) {
                                                outputHasData = true;
                                                rlData0.setGeoValues(this,
                                                        extendedLocationStart.loc, 0f, extendedLocationStart.start, 0, false,
                                                        extendedLocationStart.significantMotion, extendedLocationStart.offsetUTC, true);
                                            }
                                            // A start point at the end of a pair closes the
                                            // current single-colour run instead of joining it.
                                            if (!extendedLocationEnd.start) {
                                                rlData0.setGeoValues(this,
                                                        extendedLocationEnd.loc, 0f, extendedLocationEnd.start, 0, false,
                                                        extendedLocationEnd.significantMotion, extendedLocationEnd.offsetUTC, true);
                                            } else {
                                                flushOutput(rlData0, paint0, id2);
                                            }
                                        } else {
                                            flushOutput(rlData0, paint0, id2);
                                            int pix0X = 0;
                                            int pix0Y = 0;
                                            for (int i8 = 0; i8 < s; i8++) {
                                                GeoPoint geoPoint = cStack.getEntry(i8).geoPoint;
                                                Point screenCoords = new Point();
                                                projection.toPixels(geoPoint, screenCoords, true);
                                                int pixX = screenCoords.x;
                                                int pixY = screenCoords.y;
                                                // skip repeated pixels except the last point
                                                if ((i8 == s - 1) || (pix0X != pixX) || (pix0Y != pixY)) {
                                                    nextStack.push(cStack.getEntry(i8));
                                                }
                                                pix0X = pixX;
                                                pix0Y = pixY;
                                            } //for i8
                                        }
                                        firstLine = false;
                                    }
                                }
                            } else {
                                if (outputHasData) {
                                    flushOutput(rlData0, paint0, id2);
                                }
                                firstLine = true;
                            }
                            extendedLocationStart = extendedLocationEnd;
                        } //for ii
                        // The last pending run is drawn and all multi-colour elements go out
                        // together as one ColorOverlay.
                        flushOutput(rlData0, paint0, id2);
                        showColorStack(nextStack);
                    }
                }
                doInterpolate = (errCount2 == 0) && (modus0 != 0);
            }
        } else {
            // Plain mode: at each start point (except the first) and at the last point, the
            // collected run is drawn, and the start point begins the next run. For A, B, C(start),
            // D: at C, A-B is drawn; at D, C-D is drawn.
            ExtendedLocation extendedLocation2;
            n = rlData.getCount();
            for (int i2 = 0; i2 < n; i2++) {
                if (i2 == 0) {
                    extendedLocation2 = rlData.getFirstValues();
                } else {
                    extendedLocation2 = rlData.getNextValues();
                }
                if ((extendedLocation2.start && (i2 > 0)) || (i2 == (n-1))) {
                    //start is at the end of the preceding segment, not at the beginning of the following one
                    if ((i2 == (n-1)) && !extendedLocation2.start) {
                        rlData0.setGeoValues(this, extendedLocation2.loc, 0f, extendedLocation2.start, 0, false, extendedLocation2.significantMotion, extendedLocation2.offsetUTC, true);
                    }
                    showOneTrack(rlData0, paint, segment, id2);
                    segment++;
                    rlData0.clearValues();
                }
                rlData0.setGeoValues(this, extendedLocation2.loc, 0f, extendedLocation2.start, 0, false, extendedLocation2.significantMotion, extendedLocation2.offsetUTC, true);
            }
        }
        timeOnDrawFinish = Math.max(timeOnDrawFinish, System.currentTimeMillis());
    } // showAllTracks

    /**
     * Dynamic types below 8 reuse their pair of markers, toggling 0, 1, 0, and go into the HiDyn
     * slot of that type; a null symbol is passed as a removal flag. Other types (999 is used) get
     * a new marker in LoDyn. The rotation is negated, so an angle of 120 becomes -120. Nothing is
     * added for a null point.
     */
    private void showSymbol(GeoPoint myGeoPoint, float angle,
                                   Drawable symbol, int dynType, String id2) {
        if (!okToDisplay()) return;
        if (mapView == null) {
            return;
        }
        Marker startMarker;
        if (dynType < 8) {
            toggleDyn[dynType] = (toggleDyn[dynType] + 1) & 0x01;
            startMarker = dynMarker[dynType][toggleDyn[dynType]];
        } else {
            try {
                startMarker = new Marker(mapView);
            } catch (Exception e) {
                e.printStackTrace();
                errCount++;
                startMarker = null;
            }
        }
        if (myGeoPoint != null) {
            if (startMarker != null) {
                startMarker.setIcon(symbol);
                startMarker.setId(id2);
                startMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
                startMarker.setPosition(myGeoPoint);
                startMarker.setRotation(-angle);
                startMarker.setOnMarkerClickListener(this);
                if (dynType < 8) {
                    mapOverlays.add(mapView, startMarker, MapOverlays.MainType.HiDyn, dynType, symbol == null);
                } else {
                    mapOverlays.add(mapView, startMarker, MapOverlays.MainType.LoDyn, dynType, false);
                }
            }
        }
    } // showSymbol

    /**
     * Adds a text label at a geographic point, rotated as given, to the low dynamic overlays.
     */
    private void showText(GeoPoint myGeoPoint, String outputText, Paint paint, float rotation, String id2) {
        if (!okToDisplay()) return;
        TextOverlay text3Overlay = new TextOverlay(myGeoPoint, outputText, paint, rotation);
        text3Overlay.setId(id2);
        mapOverlays.add(mapView, text3Overlay, MapOverlays.MainType.LoDyn, 0, false);
    } // showText

    private static int errCount = 0;

    /**
     * Marks the GPS track with time and significant-motion marks. A mark is set when the minute of
     * the day advances by exactly one onto a multiple of the interval; with interval 5, 10:14
     * followed by 10:15 marks 10:15. Text is drawn on full hours and on the first mark after each
     * start. An interval of 1 or less turns marks off.
     */
    private void showMarkers() {
        if (!okToDisplay()) return;
        ExtendedLocation extendedLocation2;
        boolean firstMarker, isStart;
        int theInterval = FileHandler.getInterval();
        GeoData rlData = SensorService.gpsData;
        int n = rlData.getCount();

        sigMotCount[0] = 0;
        sigMotCount[1] = 0;
        firstMarker = true;
        for (int i2 = 0; i2 < n; i2++) {
            if (i2 == 0) {
                extendedLocation2 = rlData.getFirstValues();
                // Minutes since midnight UTC, 0 to 1439, from the fix time in milliseconds.
                minutes[0] = (int) (extendedLocation2.loc.getTime() /(1000L*60L)) % 1440;
            } else {
                extendedLocation2 = rlData.getNextValues();
            }
            isStart = extendedLocation2.start;
            if (isStart) {
                firstMarker = true;
            }
            GeoPoint im = new GeoPoint(extendedLocation2.loc.getLatitude(),
                    extendedLocation2.loc.getLongitude());
            minutes[1] = (int) (extendedLocation2.loc.getTime() /(1000L*60L)) % 1440;
            if (theInterval > 1) {
                if ((minutes[1] == (minutes[0] + 1)) &&
                        ((minutes[1] % theInterval) == 0)) {
                    final String timeString2 = tf.timeToString(extendedLocation2.loc.getTime(), extendedLocation2.offsetUTC);
                    // The label keeps the first 5 characters of the time string.
                    final String outputText1 = timeString2.substring(0, 5);
                    final boolean full = ((minutes[1] % 60) == 0);
                    if (full || firstMarker) {
                        firstMarker = false;
                        showText(im, outputText1, paintTex1, mapView.getMapOrientation(), "Time Mark Text (" + outputText1 + ")");
                    }
                    showSymbol(im, 0f, full ?
                            bullet_bl : circle_bl, 999, "Time Mark Symbol (" + outputText1 + ")");
                }
                minutes[0] = minutes[1];
            }
            // check for Significant Motion
            sigMotCount[1] = extendedLocation2.significantMotion;
            // When enabled, each change of the significant-motion counter draws a green bullet and
            // the counter value.
            if (FileHandler.getSigMotion()) {
                if (sigMotCount[0] != sigMotCount[1]) {
                    sigMotCount[0] = sigMotCount[1];
                    final String outputText3 = "" + sigMotCount[1];
                    showText(im, " " + outputText3, paintTex2, mapView.getMapOrientation(), "Significant Motion Text (" + outputText3 + ")");
                    showSymbol(im, 0f, bullet_gn, 999, "Significant Motion Symbol (" + sigMotCount[1] + ")");
                }
            }
        } //for i2 (points in ArrayList)
    } // showMarkers

    /**
     * Draws, in order, the cockpit position, the active target, the other stored targets, airports
     * and GDL90 traffic. Each label rectangle must overlap the screen. With mapBoolean[10], labels
     * overlapping one already in rectStack are dropped, so earlier groups take priority.
     */
    private void showTargets() {
        if (!okToDisplay()) return;
        final long tStart = System.currentTimeMillis();
        Drawable mark;
        TgValues runner_v;
        GeoPoint geoPoint;
        rectStack.clear();
        String targetName = "";
        boolean markIt = false;

        if (FileHandler.mapBoolean[11]) {
            // At most one cockpit position is drawn, even when more are valid.
            int lastPosition = Math.min(CockpitView.cockpitPositionsValid, 1);
            for (int index00 = 0; index00 < lastPosition; index00++) {
                geoPoint = new GeoPoint(CockpitView.cockpitPosition[index00].getLatitude(),
                        CockpitView.cockpitPosition[index00].getLongitude());
                targetName = CockpitView.cockpitPosition[index00].getProvider();
                if (index00 == 0) {
                    myRect = new MyRect();
                    myRect.setRect(geoPoint, mapView, targetName, paintTex1);
                }
                mark = target_rd;
                showSymbol(geoPoint, 0f, mark, 999, "Target Symbol " + index00 + " (" + targetName + ")");
                showText(geoPoint, targetName, paintTex1, mapView.getMapOrientation(), "Target Text " + index00 + " (" + targetName + ")");
                rectStack.push(myRect);
            }
        }
        //active target
        runner_v = Act06_Chart.tgStack1.getActiveEntry();
        if (runner_v != null) {
            geoPoint = new GeoPoint(runner_v.latitude,
                    runner_v.longitude);
            targetName = runner_v.comment;

            myRect = new MyRect();
            myRect.setRect(geoPoint, mapView, targetName, paintTex1);
            markIt = myRect.overlap(boundary);
            if (markIt) {
                if (FileHandler.mapBoolean[10]) {
                    for (int index000 = 0; index000 < rectStack.getSize(); index000++) {
                        if (rectStack.getEntry(index000).overlap(myRect)) {
                            markIt = false;
                            break;
                        }
                    } //for index 000
                }
            }

            if (markIt) {
                int index00 = runner_v.index;
                mark = target_rd;
                showSymbol(geoPoint, 0f, mark, 999, "Target Symbol " + index00 + " (" + targetName + ")");
                showText(geoPoint, runner_v.comment, paintTex1, mapView.getMapOrientation(), "Target Text " + index00 + " (" + targetName + ")");
                rectStack.push(myRect);
            }
        }

        //other stored targets
        if (FileHandler.mapBoolean[19]) {
            for (int index002 = 0; index002 < tgStack1.getSize(); index002++) {
                final TgValues runner = tgStack1.getEntry(index002);
                // Stored targets are drawn only if they are visible, are not the active one, and
                // have a comment that does not look like a date and time.
                markIt = (runner != null) && !runner.isActive && runner.isVisible
                        && !tf.isDateAndTimeFormat(runner.comment);
                if (markIt) {
                    geoPoint = (new GeoPoint(
                            runner.latitude, runner.longitude));
                    targetName = runner.comment;
                    myRect = new MyRect();
                    myRect.setRect(geoPoint, mapView, targetName, paintTex1);
                    markIt = myRect.overlap(boundary);
                    if (markIt) {
                        if (FileHandler.mapBoolean[10]) {
                            for (int index000 = 0; index000 < rectStack.getSize(); index000++) {
                                if (rectStack.getEntry(index000).overlap(myRect)) {
                                    markIt = false;
                                    break;
                                }
                            } //for index 000
                        }
                    }
                    if (markIt) {
                        mark = target_gn;
                        showSymbol(geoPoint, 0f, mark, 999, "Target Symbol " + index002 + " (" + targetName + ")");
                        showText(geoPoint, runner.comment, paintTex1, mapView.getMapOrientation(), "Target Text " + index002 + " (" + targetName + ")");
                        rectStack.push(myRect);
                    }
                }
            } //for index002
        }

        //airports
        if (FileHandler.mapBoolean[11]) {
            for (int index004 = 0; index004 < AirportData.airportList.size(); index004++) {
                final AirportData data = AirportData.airportList.get(index004);
                geoPoint = new GeoPoint( data.latitude,
                        data.longitude);
                targetName = data.ICAOcode + " (" + data.pureName + ")";
                myRect = new MyRect();
                myRect.setRect(geoPoint, mapView, targetName, paintTex1);
                markIt = myRect.overlap(boundary);
                if (markIt) {
                    if (FileHandler.mapBoolean[10]) {
                        for (int index000 = 0; index000 < rectStack.getSize(); index000++) {
                            if (rectStack.getEntry(index000).overlap(myRect)) {
                                markIt = false;
                                break;
                            }
                        } //for index 000
                    } else {
                        // Without overlap avoidance, an airport is dropped only when its label
                        // equals the text of the first rectangle drawn.
                        if (rectStack.getSize() > 0) {
                            String text1 = rectStack.getEntry(0).text;
                            if (myRect.text.equals(text1)) {
                                markIt = false;
                            }
                        }
                    } //else
                } //if
                if (markIt) {
                    mark = target_gn;
                    showSymbol(geoPoint, 0f, mark, 999, "Target Symbol " + index004 + " (" + targetName + ")");
                    showText(geoPoint, targetName, paintTex1, mapView.getMapOrientation(), "Target Text " + index004 + " (" + targetName + ")");
                    rectStack.push(myRect);
                }
            } // for index004
        }

        //received GDL90 traffic
        if (FileHandler.mapBoolean[18]) {
            try {
                // FileHandler.mutex61 is held while the GDL90 stack is iterated. An interrupt is
                // rethrown as an unchecked exception, and the permit is released in finally.
                FileHandler.mutex61.acquire();
                FileHandler.logEntry("A06;gdl90Stack.getSize();" + Act01_Sensors.gdl90Stack.getSize());
                for (int index001 = 0; index001 < Act01_Sensors.gdl90Stack.getSize(); index001++) {
                    final GDL90Data gdl90Data = Act01_Sensors.gdl90Stack.getEntry(index001);
                    FileHandler.logEntry("A06;i;" + index001 + ";callSign;" + gdl90Data.callsign);
                    // The own aircraft is skipped. Index 0 of the position arrays is the position
                    // drawn.
                    if (!gdl90Data.ownShip) {
                        geoPoint = new GeoPoint( gdl90Data.latitude[0],
                                gdl90Data.longitude[0]);
                        float heading = gdl90Data.heading;
                        float angle = heading + mapView.getMapOrientation();
                        // Two-line label, for example "\n   CALL1\n   120 kt 3500 ft".
                        String targetText = "\n   " + gdl90Data.callsign + "\n   " +
                                gdl90Data.speed + " kt " + gdl90Data.altitude + " ft";
                        // The icon depends on the aircraft type. Type 10 is drawn without
                        // rotation; unknown types get the generic icon.
                        switch (gdl90Data.aircraftType) {
                            case 3:
                            case 4:
                            case 5:
                                mark = aircraft3to5;
                                break;
                            case 7:
                                mark = aircraft7;
                                break;
                            case 9:
                                mark = aircraft9;
                                break;
                            case 10:
                                mark = aircraft10;
                                angle = 0;
                                break;
                            case 11:
                            case 12:
                                mark = aircraft12;
                                break;
                            case 14:
                                mark = aircraft14;
                                break;
                            case 1:
                            case 2:
                                mark = aircraft1to2;
                                break;
                            default:
                                mark = aircraftunknown;
                                break;
                        }
                        // Type 1 is drawn only when Act97_Info.showAircraftType1 is set; all other
                        // types are always drawn.
                        if ((gdl90Data.aircraftType != 1) || Act97_Info.showAircraftType1) {
                            showSymbol(geoPoint, angle, mark, 999, targetText);
                            showText(geoPoint, targetText, paintTex1, mapView.getMapOrientation(), "aircraft callsign (" + gdl90Data.callsign + ")");
                            showBacktrack(gdl90Data, paintTrack);
                            showSpeedVector(gdl90Data, paintSpeed);
                        }
                    } // !gdl90Data.ownShip
                } // for index001
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            } finally {
                FileHandler.mutex61.release();
            }
        }
        FileHandler.logEntry(8, "A06;showTargets;dTime;" + (System.currentTimeMillis() - tStart));
    } // showTargets

    /**
     * Draws the aircraft's recorded track from its first trackNum positions. With fewer than two
     * it stays an empty polyline.
     */
    private void showBacktrack(GDL90Data gdl90Data, Paint paint) {
        if (!okToDisplay()) return;
        Polyline polygon;
        ArrayList<GeoPoint> line = new ArrayList<>();
        int n = gdl90Data.trackNum;
        if (n > 1) {
            for (int i = 0; i < n; i++) {
                line.add(new GeoPoint(gdl90Data.latitude[i], gdl90Data.longitude[i]));
            }
        }
        polygon = new Polyline();
        polygon.setPoints(line);
        polygon.setColor(paint.getColor());
        polygon.setWidth(paint.getStrokeWidth());
        polygon.setId("Backtrack " + gdl90Data.callsign);
        if ((mapView != null) && (mapOverlays != null)) {
            mapOverlays.addPolygon(mapView, polygon, MapOverlays.MainType.LoDyn);
        }
    } // showBacktrack

    /**
     * Draws a line from the aircraft to where it will be after one minute. Speed in knots / 60
     * gives nautical miles per minute, and nautical miles / 60 give degrees of latitude; longitude
     * is also divided by cos(latitude). At 120 kt, heading 90, latitude 60: 2 nm east, 0.0667
     * degrees of longitude.
     */
    private void showSpeedVector(GDL90Data gdl90Data, Paint paint) {
        if (!okToDisplay()) return;
        Polyline polygon;
        ArrayList<GeoPoint> line = new ArrayList<>();
        double lat = gdl90Data.latitude[0];
        double lon = gdl90Data.longitude[0];
        line.add(new GeoPoint(lat, lon));
        double speedNm = gdl90Data.speed / 60.0; //minutes
        double speedIntervalInMinutes = 1.0;
        double r = gdl90Data.heading * Math.PI / 180.0;
        double deltaLat = Math.cos (r) * speedNm * speedIntervalInMinutes;
        double deltaLon = speedIntervalInMinutes * speedNm * Math.sin (r) /
                60 / Math.cos( Math.PI * lat / 180.0);
        line.add(new GeoPoint(lat + deltaLat / 60.0, lon + deltaLon));
        polygon = new Polyline();
        polygon.setPoints(line);
        polygon.setColor(paint.getColor());
        polygon.setWidth(paint.getStrokeWidth());
        polygon.setId("Speed Vector " + gdl90Data.callsign);
        if ((mapView != null) && (mapOverlays != null)) {
            mapOverlays.addPolygon(mapView, polygon, MapOverlays.MainType.LoDyn);
        }
    } // showSpeedVector

    /**
     * Wraps the collected colour elements in one overlay whose id shows their count.
     */
    private void showColorStack(ColorStack cStack) {
        if (!okToDisplay()) return;
        int n1;
        if (cStack != null) {
            ColorOverlay colorOverlay = new ColorOverlay(cStack);
            n1 = cStack.getSize();
            colorOverlay.setId("Color Stack (" + n1 + " elements)");
            mapOverlays.add(mapView, colorOverlay, MapOverlays.MainType.LoDyn, 0, false);
        }
    } // showColorStack

    /**
     * Draws the stored geo-boundaries whose file names match FileHandler.regExp[0], as one
     * RectOverlay.
     */
    private void showAllGeoBoundaries() {
        FileHandler.logEntry(2,"A06;showAllGeoBoundaries;size;"+ Act01_Sensors.bdStack.getSize());
        if (!okToDisplay()) return;
        if (Act01_Sensors.bdStack != null) {
            BdStack bdStack2 = fhand.filterForFileName2(Act01_Sensors.bdStack, FileHandler.regExp[0]);
            RectOverlay rectOverlay = new RectOverlay(bdStack2, paintGps,
                    paintNet, paintBold, paintTex1);
            int n1 = bdStack2.getSize();
            rectOverlay.setId("GeoBounds Stack (" + n1 + " elements)");
            mapOverlays.add(mapView, rectOverlay, MapOverlays.MainType.LoDyn, 0, false);
        }
    } // showAllGeoBoundaries

    /**
     * Rebuilds the panel rectangle from relative positions 0 to 1 in mapDouble[8] and [9]. Width
     * 1080, panel 324, fraction 0.5: pX = 162 + 756 x 0.5 + 162 = 702, so left 378 and right 702.
     */
    private void initBoundary() {
        float pX = pipWidth / 2f + (theWidth - pipWidth) * (float)FileHandler.mapDouble[8];
        float pY = pipHeight / 2f + (theHeight - pipHeight) * (float)FileHandler.mapDouble[9];
        pX += pipWidth / 2f;
        pY += pipHeight / 2f;
        pipBoundary = new RectF(pX - pipWidth, pY - pipHeight, pX, pY);
        limitPipToScreenCoordinates();
    } // initBoundary

    /**
     * Pushes the panel back inside the view while keeping its size; the right and bottom edges
     * stop at width - 1 and height - 1. It then stores the relative position again: a centre of
     * 540 with width 1080 and panel 324 gives (540 - 162) / 756 = 0.5, the inverse of
     * initBoundary.
     */
    private void limitPipToScreenCoordinates() {
        //limit to screen border
        float dX = pipBoundary.right - pipBoundary.left;
        float dY = pipBoundary.bottom - pipBoundary.top;
        if (pipBoundary.left < 0f) {
            pipBoundary.left = 0f;
            pipBoundary.right = dX;
        }
        if (pipBoundary.right >= theWidth) {
            pipBoundary.right = theWidth - 1f;
            pipBoundary.left = pipBoundary.right - dX;
        }
        if (pipBoundary.top < 0f) {
            pipBoundary.top = 0f;
            pipBoundary.bottom = dY;
        }
        if (pipBoundary.bottom >= theHeight) {
            pipBoundary.bottom = theHeight - 1f;
            pipBoundary.top = pipBoundary.bottom - dY;
        }
        //save
        float pX = (pipBoundary.left + pipBoundary.right) / 2f;
        float pY = (pipBoundary.top + pipBoundary.bottom) / 2f;
        FileHandler.mapDouble[8] = (pX - dX/2f) / (theWidth  - dX);
        FileHandler.mapDouble[9] = (pY - dY/2f) / (theHeight - dY);
    } // limitPipToScreenCoordinates

    /**
     * Draws the panel in dynamic slot 5 when it is enabled and a colour table is set. A heat map
     * always shows index 0; otherwise mapInt[7] selects the sensor.
     */
    private void showPictureInPicture(ColorHandler cHand) {
        if (!okToDisplay()) return;
        boolean colorTable0 = (FileHandler.getColorTable() != 0);
        if ((FileHandler.mapInt[8] != 0) && colorTable0) {
            int pipIndex = heatMapIsActive ? 0 : FileHandler.mapInt[7];
            FileHandler.logEntry("A06;showPictureInPicture;index;" + pipIndex);
            PipOverlay pipOverlay = new PipOverlay(cHand, pipBoundary, tSize, pipIndex);
            pipOverlay.setId(MapOverlays.subTypeName[5]);
            mapOverlays.add(mapView, pipOverlay, MapOverlays.MainType.HiDyn, 5, false);
        }
    } // showPictureInPicture

    private static float currentAccuracy;

    /**
     * A null position passes a null overlay into slot 4, and hidden marks set the removal flag, so
     * the accuracy circle is dropped in both cases.
     */
    private void showAccuracy(GeoPoint myGeoPoint, float accuracy, double zoomDouble, Paint paint1, Paint paint2) {
        if (!okToDisplay()) return;
        CircleOverlay circleAcc;
        if (myGeoPoint != null) {
            circleAcc = new CircleOverlay(myGeoPoint, accuracy, zoomDouble, paint1, paint2);
            circleAcc.setId(MapOverlays.subTypeName[4]);
        } else {
            circleAcc = null;
        }
        mapOverlays.add(mapView, circleAcc, MapOverlays.MainType.HiDyn, 4, !showMarkAndSymb);
    } // showAccuracy

    /**
     * Draws 15 rings around the point. The spacing is the map scale divided by 3.75, rounded to a
     * 1-2-5 step. Each label sits north of the centre at distance / 111120 degrees, 111120 m being
     * one degree of latitude: 600 m gives 0.0054 degrees.
     */
    private void showRangeRings(GeoPoint myGeoPoint, double zoomDouble, Paint paint1, Paint paint2) {
        if (!okToDisplay()) return;
        double distance0 = GeoData.zoomLevel2scaleM(zoomDouble);
        distance0 /= 3.75;
        double delta = GeoView.raster_1_2_5(distance0);
        if (myGeoPoint != null) {
            for (int i = 1; i<=15; i++) {
                Paint paint;
                // (i/5)*5 == i holds only for multiples of 5, so rings 5, 10 and 15 use the second
                // paint and red text.
                if (((i/5)*5) == i) { //every 5th ring
                    paint = paint2;
                } else {
                    paint = paint1;
                }
                distance0 = i * delta;
                CircleOverlay ringsOverlay = new CircleOverlay(myGeoPoint, (float)distance0, zoomDouble, paint, null);
                ringsOverlay.setId("Range Ring " + i);
                mapOverlays.add(mapView, ringsOverlay, MapOverlays.MainType.LoDyn, 0, !showMarkAndSymb);
                Paint paintText;
                if (((i/5)*5) == i) { //every 5th ring
                    paintText = paintTex3;
                } else {
                    paintText = paintTex1;
                }
                //label placed north of the center
                String myText = GeoView.scaleText(distance0);
                double latitude = myGeoPoint.getLatitude();
                double longitude = myGeoPoint.getLongitude();
                GeoPoint geo0 = new GeoPoint(latitude+distance0/111120.0, longitude);
                showText(geo0,  myText, paintText, mapView.getMapOrientation(), "Range Ring " + i + " (" + myText + ")");
            } // for rings
        } else {
            mapOverlays.add(mapView, null, MapOverlays.MainType.LoDyn, 0, !showMarkAndSymb);
        }
    } // showRangeRings

    /**
     * Reads the current zoom and redraws the accuracy circle around the own position.
     */
    private void setAccuracy() {
        zoomLevel = mapView.getZoomLevelDouble();
        showAccuracy(geoCenter, currentAccuracy, zoomLevel, paintAcc1, paintAcc2);
    } // setAccuracy

    /**
     * Draws the range rings around the active target in tgStack1 at the current zoom.
     */
    private void setRangeRings() {
        zoomLevel = mapView.getZoomLevelDouble();
        TgValues tgValues3 = Act06_Chart.tgStack1.getActiveEntry();
        showRangeRings(new GeoPoint(tgValues3.latitude, tgValues3.longitude), zoomLevel, paintRing, paintRing2);
    } // setRangeRings

    private static boolean showOverlaysIsActive = false;
    public static boolean act06MapIsActive = false;
    private static boolean scrollIsActive = false;

    /**
     * Builds all dynamic overlays in one pass; a call made while a pass is running returns at
     * once. The low-dynamic counter is cleared first and cleanLoDynOverlays runs after all are
     * added. netAndGps selects postInvalidate or invalidate at the end and is passed to the panel
     * refresh.
     */
    private void showOverlays(boolean netAndGps, int whoCalls) {
        FileHandler.logEntry("A06;showOverlays;1;testId;" + whoCalls);
        if (!okToDisplay()) return;
        if (showOverlaysIsActive) {
            return;
        }
        showOverlaysIsActive = true;
        zoomLevel = mapView.getZoomLevelDouble();
        showMarkAndSymb = FileHandler.getMarkAndSymbol(zoomLevel);
        GeoData rlData1, rlData2;
        mapOverlays.clearLoDynCounter();

        if (!confDialogIsActive) showNorthArrow();
        showAddressText(3); //msgNo = 3

        // Track type 0 takes the network data first and the others take GPS first. If the first
        // has no points, the second is used; if neither has any, position handling is skipped.
        if (trackType == 0) {
            rlData1 = SensorService.netData;
            rlData2 = SensorService.gpsData;
        } else {
            rlData1 = SensorService.gpsData;
            rlData2 = SensorService.netData;
        }

        if (rlData1.getCount() <= 0) {
            if (rlData2.getCount() > 0) {
                rlData1 = rlData2;
            } else {
                rlData1 = null;
            }
        }

        if ((rlData1 != null) && (rlData1.getCount() > 0)) {
            Location loc = rlData1.getLastValues().loc;
            double latitude = loc.getLatitude();
            double longitude = loc.getLongitude();
            float accuracy = loc.getAccuracy();
            String provider = loc.getProvider();
            // The blue arrow needs a GPS fix without timeout that has a bearing and a non-zero
            // speed. Any missing condition gives the red arrow.
            blueSymbol = (provider.equals(LocationManager.GPS_PROVIDER) && !SensorService.gpsTimeout);
            if (blueSymbol) {
                blueSymbol = loc.hasBearing();
            }
            if (blueSymbol) {
                blueSymbol = loc.hasSpeed();
            }
            if (blueSymbol) {
                blueSymbol = (loc.getSpeed() != 0f);
            }
            geoCenter = new GeoPoint(latitude, longitude);
            setOwnSymbol();

            currentAccuracy = accuracy;
            setAccuracy();

            // In follow mode the map moves only when the position changed. It jumps without
            // animation during replay or when the longitude changes by more than 180 degrees.
            // After onResume resets oldLon2 to 0, a fix at -170 jumps.
            if (centerStatus == 2) {
                if (geoCenter != null) {
                    double latitude1 = geoCenter.getLatitude();
                    double longitude1 = geoCenter.getLongitude();
                    if ((latitude1 != oldLat2) || (longitude1 != oldLon2)) { // no action if not needed
                        if (mapController != null) {
                            if ((Math.abs(longitude1 - oldLon2) > 180) || FileHandler.replayActive) {
                                mapController.animateTo(geoCenter, zoomLevel, 0L);
                            } else {
                                mapController.animateTo(geoCenter);
                            }
                        }
                    }
                    oldLat2 = latitude1;
                    oldLon2 = longitude1;
                }
            }
        }

        // Track type 0 draws network only, 1 GPS only, 2 or more both.
        if (trackType != 1) {
            showAllTracks(SensorService.netData, paintNet, "net");
        }
        if (trackType >= 1) {
            showAllTracks(SensorService.gpsData, paintGps, "gps");
        }
        if (FileHandler.mapBoolean[7]) {
            showAllGeoBoundaries();
        }
        if (FileHandler.mapBoolean[15]) {
            setRangeRings();
        }
        if (showMarkAndSymb) {
            showMarkers();
            showTargets();
        }
        // The picture-in-picture panel is redrawn at the end of every pass.
        refreshPictureInPicture(netAndGps);

        mapOverlays.cleanLoDynOverlays(mapView);
        doInvalidate(netAndGps);
        showOverlaysIsActive = false;
    } // showOverlays

    /**
     * Positions the panel again when the screen orientation changes, then redraws it. The flag is
     * inverted by the XOR, but it is only compared with its last value.
     */
    private void refreshPictureInPicture(boolean redrawRedPoint2) {
        if (!okToDisplay()) return;
        int portrait = getResources().getConfiguration().orientation
                == android.content.res.Configuration.ORIENTATION_PORTRAIT ? 1 : 0;
        portrait ^= 0x01;
        if (portrait != oldPortrait) {
            oldPortrait = portrait;
            initBoundary();
        }
        showPictureInPicture(Act01_Sensors.chand1);
    } // refreshPictureInPicture

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean superHandled = super.onKeyDown(keyCode, event);
        // The base class always sees the key. The event counts as handled if the volume control
        // or the base class used it.
        boolean keyHandled = volumeControl.handleKeyCode(this, myMessage, keyCode);
        // Once any key has been handled by the volume control, replaySpeedChanged stays true.
        replaySpeedChanged = replaySpeedChanged || keyHandled;
        return keyHandled || superHandled;
    } // onKeyDown

    private void lockOrientation() {
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT) {
            orientation = ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT;
        } else {
            orientation = ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE;
        }
        FileHandler.logEntry(Log.INFO, "lockOrientation;" + orientation);
        setRequestedOrientation(orientation);
    } // lockOrientation

    private void unlockOrientation () {
        int orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        FileHandler.logEntry(Log.INFO, "unlockOrientation;" + orientation);
        setRequestedOrientation(orientation);
    } // unlockOrientation

    private static double
            oldLon2,
            oldLat2;

    private Location mapLoc = new Location("map");

    private static int oldBadTiles;

    /**
     * Drawing is allowed only after the first layout, while the activity is not finishing and the
     * map view exists.
     */
    private boolean okToDisplay() {
        return layoutReady && !isFinishing() && mapView != null;
    }

}
