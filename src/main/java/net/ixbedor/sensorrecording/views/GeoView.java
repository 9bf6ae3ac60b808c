/*
 * Draws recorded positions on a flat local map. A point goes to pixel x = (lon − lonCent)·scalex +
 * x0 and y = (latCent − lat)·scaley + y0, with scalex = scaley·cos(latCent). onDraw reads the
 * network and GPS tracks from SensorService and overlays a metre grid, colour-coded or heat-map
 * track data, time and motion labels, targets, airports, a status text and, optionally, a
 * picture-in-picture histogram box. Touch drags pan the map or move that box, and pinches zoom;
 * until the user touches the view, it refits itself through adjustReset. Most view state is
 * static, so every GeoView instance shares centre, scale and touch state.
 */
package net.ixbedor.sensorrecording.views;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.location.Location;
import android.location.LocationManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;

import androidx.core.view.MotionEventCompat;

import java.util.Locale;

import net.ixbedor.sensorrecording.Act01_Sensors;
import net.ixbedor.sensorrecording.SensorService;
import net.ixbedor.sensorrecording.functions.AirportData;
import net.ixbedor.sensorrecording.functions.TimeFunctions;
import net.ixbedor.sensorrecording.handlers.ColorHandler;
import net.ixbedor.sensorrecording.handlers.FileHandler;
import net.ixbedor.sensorrecording.handlers.HeatMapHandler;
import net.ixbedor.sensorrecording.overlays.MapTileSource;
import net.ixbedor.sensorrecording.stacks.ColorData;
import net.ixbedor.sensorrecording.stacks.ColorStack;
import net.ixbedor.sensorrecording.stacks.MyRect;
import net.ixbedor.sensorrecording.stacks.RectStack;
import net.ixbedor.sensorrecording.stacks.TgStack;
import net.ixbedor.sensorrecording.stacks.TgValues;

import org.osmdroid.util.GeoPoint;

public class GeoView extends View {
    static final  String TAG = "GV;" +
            "";

    private static final boolean initCoordinates = true;

    /**
     * initPaints sets these paints up with text size tSize, so they are rebuilt after setDefaults
     * changes it. Acc1 and Acc2 draw the accuracy circle outline and its translucent fill, M1 and
     * M2 the time marks, Si the significant-motion marks, and Zi and Za inactive and active
     * targets.
     */
    private final Paint paintAxis = new Paint();
    private final Paint paintGrid = new Paint();
    private final Paint paintGps = new Paint();
    private final Paint paintNet = new Paint();
    private final Paint paintAcc1 = new Paint();
    private final Paint paintAcc2 = new Paint();
    private final Paint paintM1 = new Paint();
    private final Paint paintM2 = new Paint();
    private final Paint paintSi = new Paint();
    private final Paint paintZi = new Paint();
    private final Paint paintZa = new Paint();
    private final Paint paintText = new Paint();
    private final Paint paintStat = new Paint();
    private final Paint paintCross = new Paint();

    private final int reScaleInit = 60; // rescale after this number of redraws without user interaction
    /**
     * Counts down the redraws left before onDraw refits the view. It only counts while iconVisible
     * is false, and setting it to 0 (setReScale) makes the next draw refit.
     */
    private int reScale = 0;

    /**
     * Texts drawn when there is no position data and in front of the grid spacing label;
     * setDefaults replaces them.
     */
    private String noData = "No Data";
    private String grid = "grid";

    /**
     * These are set only by adjustReset, from half the view size; onDraw uses local x0, y0 of the
     * same value instead.
     */
    private static double x0;           // x/y-coordinate values of the center of the graphic window
    private static double y0;
    private static double latCent;      // latitude, longitude at x0,y0
    private static double lonCent;
    /**
     * adjustReset, adjustZoom and adjustPan all keep scalex equal to scaley·cos(latCent), so
     * scalex changes whenever the centre latitude does.
     */
    private static double scalex;       // scale factor: degrees * scale = pixels
    private static double scaley;

    /**
     * Position marked with a crosshair while averageSet is true; written only by setValues11.
     */
    private static double averageLat;
    private static double averageLon;
    private static boolean averageSet;

    private final float red_factor = 0.8f;
    /**
     * Fraction of the view height aimed at for one grid step, before 1-2-5 rounding.
     */
    private final float grid_factor = 0.35f;
    /**
     * The value 5 enables the picture-in-picture box, and 11 draws GPS fixes as single points.
     */
    private static int fromActivity;      // from which activity the call is made

    /**
     * Label text size shared by all paints. tSize2 is the larger status text size, 1.6·tSize after
     * setDefaults.
     */
    private static float tSize = 20;
    private static float tSize2 = 2f*20;
    /**
     * Also used as metres per degree of latitude for the grid, the accuracy circle and the zoom
     * limits.
     */
    public static final float degreeToMeter = 111_120; // 1 degree longitude at equator: earth_radius * PI / 180

    /**
     * Reset button whose visibility onDraw sets from iconVisible; while it is null, nothing is
     * changed.
     */
    private ImageButton buttonReset = null;
    /**
     * Ranks where latInit/lonInit came from: 1 the stored map position, 2 the other track, 3 the
     * preferred track. The anchor is replaced only when the rank rises, so the grid does not jump
     * with every new fix.
     */
    private static int oldInitPosition, newInitPosition;
    private static double latInit, lonInit;
    /**
     * Makes the first onDraw fit the view to the data once the view has a size.
     */
    private static boolean firstOnDraw = true;

    private static int colorTableGeo;
    private DisplayMetrics metrics = null;
    /**
     * Defaults until setDefaults reads the real display metrics; densityDpi sizes markers and
     * labels.
     */
    private static float density = 2f, densityDpi = 300;
    /**
     * setDefaults bumps newSetCounter, and onDraw rebuilds the picture-in-picture box when it
     * differs from oldSetCounter.
     */
    private static int oldSetCounter, newSetCounter;
    /**
     * One-entry cache for raster_1_2_5: a repeated input returns the stored output without
     * recomputing.
     */
    static double oldInputDouble, oldOutputDouble;
    /**
     * Last touch position of the active pointer. Each move pans by the difference from it and then
     * stores the new point.
     */
    private static float mLastTouchX, mLastTouchY;
    /**
     * Screen rectangle of the picture-in-picture histogram. Drags that start inside it move it,
     * and initBoundary rebuilds it.
     */
    private static RectF pipBoundary;
    /**
     * Decided at each touch-down. While true, drags move the box instead of the map and do not set
     * iconVisible.
     */
    private static boolean insidePiP = false;      // picture in picture
    private HeatMapHandler heatMapHandler = null;

    /**
     * Target list shared with FileHandler. onDraw draws its active entry and, when enabled, the
     * other visible ones.
     */
    private static final TgStack tgStack1 = FileHandler.tgStack1;
    private static TimeFunctions tf = new TimeFunctions();

    private ScaleGestureDetector mScaleDetector;
    private int mActivePointerId = -1;
    /**
     * Each redraw request raises timeInvalidate to the current time, and each finished onDraw
     * raises timeOnDrawFinish. Both only grow, through Math.max, and isGraphicComplete compares
     * them.
     */
    private static long timeInvalidate, timeOnDrawFinish;


    public GeoView(Context context, AttributeSet attrs, int defStyle) {
        super (context, attrs, defStyle);
        init(context);
    }

    public GeoView(Context context, AttributeSet attrs) {
        super (context, attrs);
        init(context);
    }

    public GeoView(Context context) {
        super (context);
        init(context);
    }

    /**
     * Shared by all constructors. Reuses the global ColorHandler in Act01_Sensors when one exists,
     * reloading its colour table, and creates it otherwise. Colour tables from 3 up select the
     * heat map instead of coloured track segments.
     */
    private void init(Context context) {
        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        heatMapHandler = new HeatMapHandler(context, Act01_Sensors.chand1) ;
        int colorTable = FileHandler.getColorTable();
        if (Act01_Sensors.chand1 != null) {
            Act01_Sensors.chand1.initRGBtable(colorTable);
        } else {
            Act01_Sensors.chand1 = new ColorHandler(colorTable);
        }
        heatMapIsActive = colorTable >= 3;
        initPaints();
    }

    /**
     * True when the last onDraw ended at or after the last redraw request, so no requested redraw
     * is pending. Example: a request at 1000 ms and a draw finished at 1012 ms give true.
     */
    public static boolean isGraphicComplete()  { return timeOnDrawFinish >= timeInvalidate; }

    private void initPaints() {

        paintAxis.setStrokeWidth(1);
        paintAxis.setColor(Color.BLACK);
        paintAxis.setStyle(Style.FILL);
        paintAxis.setTextSize(tSize);

        paintGrid.setStrokeWidth(1);
        paintGrid.setColor(Color.BLACK);
        paintGrid.setStyle(Style.FILL);
        paintGrid.setTextSize(tSize);
        paintGrid.setTextAlign(Paint.Align.LEFT);

        paintGps.setStrokeWidth(4);
        paintGps.setColor(0xFF4876FF);
        paintGps.setStyle(Style.FILL);
        paintGps.setTextSize(tSize);

        paintNet.setStrokeWidth(2);
        paintNet.setColor(Color.RED);
        paintNet.setStyle(Style.FILL);
        paintNet.setTextSize(tSize);

        paintAcc1.setAntiAlias(true);
        paintAcc1.setStrokeWidth(2);
        paintAcc1.setColor(Color.BLACK);
        paintAcc1.setStyle(Style.STROKE);
        paintAcc1.setAlpha(255);
        paintAcc1.setTextSize(tSize);

        paintAcc2.setAntiAlias(true);
        paintAcc2.setStrokeWidth(2);
        paintAcc2.setColor(Color.BLACK);
        paintAcc2.setStyle(Style.FILL);
        paintAcc2.setAlpha(30);
        paintAcc2.setTextSize(tSize);

        paintM1.setStrokeWidth(2);
        paintM1.setColor(0xFF4876FF);
        paintM1.setStyle(Style.STROKE);
        paintM1.setTextSize(tSize);

        paintM2.setStrokeWidth(2);
        paintM2.setColor(0xFF4876FF);
        paintM2.setStyle(Style.FILL_AND_STROKE);
        paintM2.setTextSize(tSize);

        paintSi.setStrokeWidth(1);
        paintSi.setColor(0xFF00A000);
        paintSi.setStyle(Style.FILL_AND_STROKE);
        paintSi.setTextSize(tSize);

        paintZi.setStrokeWidth(2);
        paintZi.setColor(0xFF00A000);
        paintZi.setStyle(Style.STROKE);
        paintZi.setTextSize(tSize);

        paintZa.setStrokeWidth(2);
        paintZa.setColor(0xFFFF0000);
        paintZa.setStyle(Style.STROKE);
        paintZa.setTextSize(tSize);

        paintText.setStrokeWidth(2);
        paintText.setColor(Color.BLACK);
        paintText.setStyle(Style.FILL);
        paintText.setTextSize(tSize2);

        paintStat.setStrokeWidth(6);
        paintStat.setColor(0xFF4876FF);
        paintStat.setStyle(Style.FILL_AND_STROKE);
        paintStat.setTextSize(tSize);

        paintCross.setStrokeWidth(5);
        paintCross.setColor(Color.RED);
        paintCross.setStyle(Style.FILL_AND_STROKE);
        paintCross.setTextSize(tSize);
    }

    /**
     * Zeroes the refit countdown so the next onDraw refits the view to the data, unless the user
     * has panned or zoomed (iconVisible).
     */
    public void setReScale() {
        reScale = 0;
        timeInvalidate =  Math.max(timeInvalidate, System.currentTimeMillis());
        invalidate();
    }
    /**
     * Forgets the histogram's sensor index so the next draw with colours on regenerates it.
     */
    public void clearValues() {
        oldIndex = -1;
        timeInvalidate =  Math.max(timeInvalidate, System.currentTimeMillis());
        invalidate();
    }

    /**
     * Order matters here. Display metrics are read before they are handed to the ColorHandler, and
     * paints are rebuilt after tSize changes. Since tSize is static, the new size reaches every
     * instance. Bumping newSetCounter makes the next onDraw lay out the picture-in-picture box
     * again with the new sizes.
     */
    public void setDefaults(int fromActivity, String noData, String grid, float tSize, ImageButton buttonReset, Context context) {
        GeoView.fromActivity = fromActivity;
        this.noData = noData;
        this.grid = grid;
        this.tSize = tSize;
        tSize2 = 1.6f * tSize;
        this.buttonReset = buttonReset;
        setDisplayMetrics(context);
        Act01_Sensors.chand1.setDisplayMetrics(metrics);

        initPaints();
        Act01_Sensors.chand1.initPaints(GeoView.tSize);
        newSetCounter++;
    }

    /**
     * Rounds a positive value down to 1, 2 or 5 times a power of ten. Example: 389 gives exponent
     * 100 and mantissa 3.89, which is at least 2 but below 5, so the result is 200. Likewise
     * 0.0389 gives 0.02.
     */
    public static double raster_1_2_5(double input) {
        if (input == oldInputDouble) {
            return oldOutputDouble;
        }
        oldInputDouble = input;
        double mantisse;
        final double exponent;
        double scaler;
        exponent = Math.pow(10, Math.floor(Math.log10(input)));
        mantisse = input / exponent;
        if (mantisse >= 5) {
            scaler = 5;
        } else if (mantisse >= 2) {
            scaler = 2;
        } else {
            scaler = 1;
        }
        // Rounding to four decimals removes binary noise from scaler times a negative power of
        // ten.
        oldOutputDouble = (long) (scaler*exponent*10000.0+0.5)/10000.0;
        return oldOutputDouble ;
    }

    /**
     * Set by reset so that the next position update (setValues3) fits the view once more, now
     * including the new data.
     */
    private static boolean doReset = true;
    /**
     * Distance from setValues3, shown in the status text in metres or kilometres.
     */
    private static float distanceTravelled;
    private float heading;
    /**
     * Provider name from setValues3. The status block and position arrow are drawn only when it is
     * set and is not "ini".
     */
    private static String currentProvider;
    private boolean headingValid;
    /**
     * True once the user has dragged, tapped or pinched. It stops the automatic refit and shows
     * the reset button until reset() clears it.
     */
    private static boolean iconVisible = false;

    /**
     * Called with each position update: stores provider and distance for the status text and
     * requests a redraw. The first call after reset() also refits the view.
     */
    public void setValues3(String currentProvider, float distanceTravelled) {
        if (doReset) {
            doReset = false;
            adjustReset(false);
            iconVisible = false;
        }
        GeoView.currentProvider = currentProvider;
        GeoView.distanceTravelled = distanceTravelled;
        timeInvalidate =  Math.max(timeInvalidate, System.currentTimeMillis());
        invalidate();
    }

    /**
     * Stores the averaged position for the crosshair; averageSet false hides it.
     */
    public void setValues11(double averageLat, double averageLon, boolean averageSet) {
        GeoView.averageLat = averageLat;
        GeoView.averageLon = averageLon;
        GeoView.averageSet = averageSet;
        timeInvalidate =  Math.max(timeInvalidate, System.currentTimeMillis());
        invalidate();
    }
    /**
     * Stores the heading drawn as an arrow over the position while headingValid is true. It is in
     * degrees as passed to Canvas.rotate, clockwise from up.
     */
    public void setHeading(float heading, boolean headingValid) {
        this.heading = heading;
        this.headingValid = headingValid;
        timeInvalidate =  Math.max(timeInvalidate, System.currentTimeMillis());
        invalidate();
    }
    /**
     * Fits centre and scale so the track extent fills 80% of the tighter view axis. Example:
     * height 1000 and width 600 give y0 500 and x0 300. Latitude and longitude spans of 0.01 at
     * 60° give scaley 500/0.005 = 100000 and scalex 300/0.005 = 60000, which becomes 120000 after
     * division by cos 60° = 0.5. The smaller, 100000, times 0.8 is 80000 px/degree, and scalex
     * becomes 40000.
     */
    private void adjustReset(boolean force) {
        // x0 and y0 keep their old values while the view has no size yet.
        double xc = getWidth() / 2.0;
        double yc = getHeight() / 2.0;
        if (xc != 0) x0 = xc;
        if (yc != 0) y0 = yc;

        double latmax; double latmin; // borders
        double dLongitude;

        // GPS bounds are used only when GPS fixes exist and the track type asks for GPS. Otherwise
        // the network bounds are used, and only that call receives force.
        int trackType = FileHandler.mapInt[2];
        GeoData netData = SensorService.netData;
        GeoData gpsData = SensorService.gpsData;

        // adjust scaling and start position to actual values
        if (gpsData.getCount() > 0 && trackType >= 1) {
            GeoData.MinMaxValues minMaxValues = gpsData.getMinMaxValues(false);
            latmax = minMaxValues.latMax;
            latmin = minMaxValues.latMin;
            lonCent = minMaxValues.lonCenter;
            dLongitude = minMaxValues.lonDelta;
        }
        else {
            GeoData.MinMaxValues minMaxValues = netData.getMinMaxValues(force);
            latmax = minMaxValues.latMax;
            latmin = minMaxValues.latMin;
            lonCent = minMaxValues.lonCenter;
            dLongitude = minMaxValues.lonDelta;
        }
        latCent = (latmax + latmin) / 2.0;

        // Half ranges are kept at least 1e-7 degrees, so a single point does not divide by zero.
        double dLat = latmax - latCent;
        double dLon = dLongitude / 2.0;
        dLat = Math.max(dLat, 1e-7f);
        dLon = Math.max(dLon, 1e-7f);

        scaley = y0 / dLat;
        scalex = x0 / dLon;
        double cosCent = Math.max(Math.cos(latCent * Math.PI / 180), 0.1); // prevent too large zoom at the poles!
        // Dividing by cos puts the longitude fit in the same unit as the latitude fit, so min can
        // compare them.
        scalex /= cosCent;
        scaley = Math.min(scaley, scalex);
        scaley *= 0.8f; // little bit smaller, so that one can see it all
        scalex = scaley * cosCent;
    }
    /**
     * Multiplies the scale by the pinch factor, then limits the ground distance across half the
     * view height to 0.025 m through 10,000 km. Example: height 1000 gives half height 500, and
     * scaley 100000 shows 500/100000·111120 ≈ 556 m, inside the limits, so it is kept. A factor
     * above 1 enlarges scaley and zooms in.
     */
    private void adjustZoom(float factor) {
        float y0l = getHeight() / 2.0f;
        scaley *= factor;
        scaley = y0l / scaley * degreeToMeter;
        scaley = y0l / Math.max(Math.min(scaley, 10_000_000), 0.025) * degreeToMeter;
        scalex= scaley*Math.cos(latCent * Math.PI / 180);

    }
    /**
     * Pushes the box back onto the screen without changing its size. It then stores the box
     * position as fractions 0..1 of the free space in mapDouble[6] and [7], which initBoundary
     * turns back into pixels. Example: view width 1000, box width 300 and left edge 350 give
     * 350/700 = 0.5.
     */
    private void limitPipToScreenCoordinates() {
        // no x, y value outside screen range
        float width = pipBoundary.right - pipBoundary.left;
        float height = pipBoundary.bottom - pipBoundary.top;
        if (pipBoundary.left < 0) {
            pipBoundary.left = 0;
            pipBoundary.right = width;
        }
        if (pipBoundary.right >= getWidth()) {
            pipBoundary.right = getWidth() - 1;
            pipBoundary.left = pipBoundary.right - width;
        }
        if (pipBoundary.top < 0) {
            pipBoundary.top = 0;
            pipBoundary.bottom = height;
        }
        if (pipBoundary.bottom >= getHeight()) {
            pipBoundary.bottom = getHeight() - 1;
            pipBoundary.top = pipBoundary.bottom - height;
        }
        float xMid = (pipBoundary.left + pipBoundary.right) / 2.0f;
        float yMid = (pipBoundary.top + pipBoundary.bottom) / 2.0f;

        // Map values are required for re orientation
        FileHandler.mapDouble[6] = (xMid - width/2.0f) / (getWidth() - width) ;
        FileHandler.mapDouble[7] = (yMid - height/2.0f) / (getHeight() - height) ;
    }

    /**
     * Applies one drag step in pixels. On the map, a finger moving down by dy moves the centre
     * north by dy/scaley degrees, so the map follows the finger. The centre latitude is clamped to
     * ±85°, and scalex is recomputed for the new latitude before the longitude step is converted.
     */
    private void adjustPan(float deltaX, float deltaY) {
        if (insidePiP) {
            // move picture in picture
            pipBoundary.left += deltaX;
            pipBoundary.right += deltaX;
            pipBoundary.top += deltaY;
            pipBoundary.bottom += deltaY;
            limitPipToScreenCoordinates();
        }
        else {
            latCent += deltaY / scaley;
            latCent = Math.min(latCent, 85.0); // 85° North
            latCent = Math.max(latCent, -85.0); // 85° South
            scalex = scaley * Math.cos(latCent * Math.PI / 180);

            // lonCent moves against dx for the same reason and is wrapped back into [-180, 180).
            lonCent -= deltaX / scalex;
            lonCent = normalize(lonCent);
        }
    }

    /**
     * Target marker: three rings of radius size, 2·size and 3·size, with a cross reaching 4·size
     * from the centre.
     */
    private void drawTargetPosition(Canvas canvas, float xs, float ys, float size, Paint paint) {
        float tsize = 4 * size;
        canvas.drawCircle(xs, ys, 1 * size, paint);
        canvas.drawCircle(xs, ys, 2 * size, paint);
        canvas.drawCircle(xs, ys, 3 * size, paint);
        canvas.drawLine(xs, ys - tsize, xs, ys + tsize, paint);
        canvas.drawLine(xs - tsize, ys, xs + tsize, ys, paint);
    }
    private void drawCrossHair(Canvas canvas, float xs, float ys, float size, Paint paint) {
        float tsize = 4 * size;
        canvas.drawLine(xs, ys - tsize, xs, ys + tsize, paint);
        canvas.drawLine(xs - tsize, ys, xs + tsize, ys, paint);
    }

    /**
     * Kite-shaped position arrow whose tip is 3·size above the centre before rotation. angle is in
     * degrees clockwise, so 0 points up (north).
     */
    private void drawCurrentPosition(Canvas canvas, float xs, float ys, float size, float angle, Paint paint) {
        float tsize = 1.5f * size;
        canvas.save();
        canvas.translate(xs, ys);
        canvas.rotate(angle);
        canvas.drawLine(0, 0, tsize, tsize, paint);
        canvas.drawLine(tsize, tsize, 0, -3 * size, paint);
        canvas.drawLine(0, -3 * size, -tsize, tsize, paint);
        canvas.drawLine(-tsize, tsize, 0, 0, paint);
        canvas.restore();
    }

    /**
     * Heading arrow: a shaft 5·size long from the centre with two short barbs at its tip, rotated
     * by angle.
     */
    private void drawCurrentHeading(Canvas canvas, float xs, float ys, float size, float angle, Paint paint) {
        float tsize = 0.7f * size;
        canvas.save();
        canvas.translate(xs, ys);
        canvas.rotate(angle);
        canvas.drawLine(0, -5 * size, 0, 0, paint);
        canvas.drawLine(0, -5 * size, -tsize, -5 * size + tsize, paint);
        canvas.drawLine(0, -5 * size, tsize, -5 * size + tsize, paint);
        canvas.restore();

    }

    /**
     * Set in init from the colour table. When true, the GPS track is replaced by heat-map points
     * and checkHistoAndMinMax generates no histogram.
     */
    private static boolean heatMapIsActive = false;
    private static int oldIndex = -1; // to detect, if measurement is changed --> generate new histogram
    private static int oldTrackType = -1;

    /**
     * Index 0 holds the previous fix's value and index 1 the current one. Minutes are the minute
     * of the day taken from the epoch millisecond time.
     */
    private static final int[] minutes = new int[2];
    private static final int[] sigMotCount = new int[2];

    /**
     * Computed after each GPS pass and used by the next one. It is true only if no GPS step stayed
     * on the same pixel and the style type is not 0.
     */
    private static boolean doInterpolate = false;

    /**
     * Regenerates the colour histogram only when the colour source or the track type has changed
     * since the last generation, and never while the heat map is active.
     */
    private void checkHistoAndMinMax(int seNum) {
        int trackType = FileHandler.mapInt[2];
        if (seNum != oldIndex || trackType != oldTrackType) {
            if (!heatMapIsActive) {
                oldIndex = seNum;
                oldTrackType = trackType;
                Act01_Sensors.chand1.generateHistogram1(seNum);
            }
        }
    }
    /**
     * Unlike checkHistoAndMinMax, regenerates the histogram whenever the heat map is off, whether
     * or not anything changed, and then redraws.
     */
    public void updateHisto(int seNum) {
        if (!heatMapIsActive)
            Act01_Sensors.chand1.generateHistogram1(seNum);
        timeInvalidate =  Math.max(timeInvalidate, System.currentTimeMillis());
        invalidate();
    }

    /**
     * boundary is the whole view. rectStack collects the labels already drawn in this pass, so
     * later labels can be hidden where they would overlap.
     */
    private MyRect myRect = new MyRect();
    private MyRect boundary = new MyRect();
    private RectStack rectStack = new RectStack();

    /**
     * This static initialiser creates pipBoundary as an empty rectangle, so pipHeight and pipWidth
     * stay 0 until setDisplayMetrics sizes them.
     */
    private static float pipHeight = (pipBoundary = new RectF(100, 200, 100, 200)).bottom - pipBoundary.top;
    private static float pipWidth = pipBoundary.right - pipBoundary.left;
    /**
     * Last orientation (1 not portrait, 0 portrait) for which the box was laid out; -1 forces the
     * first layout.
     */
    private static int oldPortrait = -1;

    /**
     * Draw order: grid, network track, GPS track or heat map with labels, markers, average
     * crosshair, status text with accuracy circle and arrows, then the histogram box. Later items
     * paint over earlier ones. Local x0 and y0 hide the static fields and hold the view centre.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth();
        float height = getHeight();
        boundary.setRect(width, height, "boundary");
        float x0 = width / 2.0f;
        float y0 = height / 2.0f;
        ExtendedLocation firstVal = null;
        ExtendedLocation endValues = null;
        ExtendedLocation startValues;
        long deltaTime;
        double longitude1;
        double longitude2;
        double latitude1;
        double latitude2;
        float xs1, ys1, xs2, ys2;
        int x1, x2, y1, y2;

        // The first draw fits centre and scale to the data; adjustReset(true) passes force to the
        // network bounds.
        if (firstOnDraw) {
            firstOnDraw = false;
            adjustReset(true);
        }

        // FileHandler decides, from a value proportional to the scale, whether marks, labels and
        // symbols are drawn.
        showMarkAndSymb = FileHandler.getMarkAndSymbol(scaley*0.006);
        int trackType = FileHandler.mapInt[2];

        GeoData firstGeoData;
        GeoData nextGeoData;
        GeoData netData = SensorService.netData;
        GeoData gpsData = SensorService.gpsData;

        // Track type 0 prefers network fixes; any other value prefers GPS fixes.
        if (trackType == 0) {
            firstGeoData = netData;
            nextGeoData = gpsData;
        } else {
            firstGeoData = gpsData;
            nextGeoData = netData;
        }

        // last known position: preferred track, else the other track, else the stored map position
        if (firstGeoData.getCount() > 0) {
            newInitPosition = 3;
            firstVal = firstGeoData.getLastValues();
        }
        else if (nextGeoData.getCount() > 0) {
            newInitPosition = 2;
            firstVal = nextGeoData.getLastValues();
        }
        else {
            newInitPosition = 1;
            // With no fix at all, the stored map position from FileHandler is used as the current
            // position.
            Location location = new Location("map");
            location.setLatitude(FileHandler.mapDouble[0]);
            location.setLongitude(FileHandler.mapDouble[1]);
            firstVal = new ExtendedLocation(location, 0.0f, false, 0, 0, 0);
        }
        // Colour table 0 means plain tracks. Any other table draws colours and needs a histogram.
        boolean drawHisto = FileHandler.getColorTable() != 0 ;
        int seNum = FileHandler.getColorSource();

        int styleType = Act01_Sensors.seStack.getType(seNum);

        final float grid_width = grid_factor*height; // grid approx 35% of height
        String text;
        int rCount;
        float radius;
        float xPixX, yPixX;
        Paint paint;

        if (firstVal != null) {

            // The automatic refit runs only before the user interacts. When the latest position
            // falls off screen, or after reScaleInit draws, the view is fitted again.
            if (!iconVisible) {
                // reset map view, if the current position leaves the screen
                double lonRelat = normalize(firstVal.loc.getLongitude() - lonCent);
                float xPixO = (float) (lonRelat * scalex) + x0;
                double latRela = -firstVal.loc.getLatitude() + latCent;
                float yPixO = (float) (latRela * scaley) + y0;
                reScale--;
                if (xPixO > width || xPixO < 0 || yPixO > height || yPixO < 0 || reScale <= 0) {
                    reScale = reScaleInit;
                    adjustReset(true);
                    iconVisible = false;
                }
            }

            // The grid anchor moves only to a better-ranked source, for example from the stored
            // map position to the first real fix.
            if (newInitPosition > oldInitPosition) {
                oldInitPosition = newInitPosition;
                latInit = firstVal.loc.getLatitude();
                lonInit = firstVal.loc.getLongitude();
            }
            // Grid spacing in meters is the 1-2-5 rounding of about 35% of the height. gridStepPixels
            // is the same spacing in pixels. Example: height 1000, scaley 1e5 px/deg gives 350 /
            // 1e5 * 111120 = 389 m, rounded to 200 m, which is 180 px.
            double gridStepMeters = raster_1_2_5(grid_width / scaley * degreeToMeter);
            double gridStepPixels = gridStepMeters / degreeToMeter * scaley;
            // Number of steps across the whole view. Looping from -imax to imax covers both sides,
            // because the offset is less than one step.
            int imaxx = (int) ((x0 * 2) / gridStepPixels);
            int imaxy = (int) ((y0 * 2) / gridStepPixels);

            // horizontal lines:
            double lat0 = (latCent - latInit) * degreeToMeter;
            // Taking the centre's distance from the anchor modulo the grid step makes one
            // horizontal line pass through the anchor latitude. This keeps the lines fixed on the
            // ground while panning.
            lat0 %= gridStepMeters;
            lat0 /= degreeToMeter;
            lat0 *= scaley;
            for (int j = -imaxy; j <= imaxy; j++) { // horizontals
                float yPix = (float) (lat0 + j * gridStepPixels) + y0;
                canvas.drawLine(0, yPix, width, yPix, paintAxis);
            }

            // vertical lines:
            double corr = Math.max(Math.cos(latCent * Math.PI / 180), 0.1);
            // A degree of longitude spans only cos(lat) times as many metres, so the modulus is
            // taken over step/corr. The pixel spacing still equals gridStepPixels because scalex =
            // scaley·cos. corr is floored at 0.1, as in adjustReset.
            double lon0 = normalize(lonCent - lonInit) * degreeToMeter;
            lon0 %= gridStepMeters  / corr;
            lon0 /= degreeToMeter;
            lon0 *= scalex;
            for (int j = -imaxx; j <= imaxx; j++) { // verticals
                float xPix = (float) (j * gridStepPixels - lon0) + x0;
                canvas.drawLine(xPix, 0, xPix, height, paintAxis);
            }
            float offset = 0.38f * tSize;
            // The label shows the rounded step through scaleText, for example "grid=200 m".
            canvas.drawText("" + grid + "=" + scaleText(gridStepMeters) , 0.01f* width, height - offset, paintGrid);

            if (drawHisto) {
                checkHistoAndMinMax(seNum);
            }
            // A style type of -999 for the colour source suppresses both tracks.
            if (styleType != -999) {
                // first plot network positions
                startValues = netData.getFirstValues();
                // The network track is skipped when the track type is 1. Its cursor is reset by
                // getFirstValues at i == 1 and then advanced by getNextValues, so rCount−1 steps
                // are visited.
                if (startValues != null && trackType != 1) { // network positions NOT enforced
                    rCount = netData.getCount();
                    for (int i = 1; i < rCount; i++) {
                        if (i == 1) {
                            startValues = netData.getFirstValues();
                        }
                        endValues = netData.getNextValues();
                        longitude1 = normalize(startValues.loc.getLongitude() - lonCent);
                        xs1 = (float) (longitude1 * scalex) + x0;
                        latitude1 = -startValues.loc.getLatitude() + latCent;
                        ys1 = (float) (latitude1 * scaley) + y0;
                        longitude2 = normalize(endValues.loc.getLongitude() - lonCent);
                        xs2 = (float) (longitude2 * scalex) + x0;
                        latitude2 = -endValues.loc.getLatitude() + latCent;
                        ys2 = (float) (latitude2 * scaley) + y0;
                        // A fix flagged start opens a new segment, so no line joins it to the
                        // previous fix.
                        if (!endValues.start) {
                            // only draw if the rounded pixel position changes
                            if ((int) (xs1 + 0.5f) != (int) (xs2 + 0.5f) || (int) (ys1 + 0.5f) != (int) (ys2 + 0.5f)) {
                                canvas.drawLine(xs1, ys1, xs2, ys2, paintNet);
                            }
                        }
                        startValues = endValues;
                    }
                }

                // second plot GPS positions
                startValues = gpsData.getEarliestValues();
                // GPS fixes are read forward by index from the earliest stored one, wrapping at
                // GeoData.maxSize when that is non-zero.
                if (startValues != null) {
                    minutes[0] = (int) (startValues.loc.getTime() / 60000 ) % (24*60);
                    int labelSpan = FileHandler.getInterval();
                    sigMotCount[0] = 0;
                    sigMotCount[1] = 0;
                    rCount = gpsData.getCount();

                    int thisIndex = startValues.thisIndex;
                    ColorStack colorStack;

                    if (heatMapIsActive) {
                        // The heat map draws one point per returned entry, and the fix-by-fix loop
                        // is not run in this mode.
                        colorStack = heatMapHandler.generateHeatMap(latCent, lonCent, scalex, scaley);
                        if (colorStack != null) {
                            int rCount2 = colorStack.getSize();
                            for (int i = 0; i < rCount2; i++) {
                                ColorData colorData = colorStack.getEntry(i);
                                GeoPoint geoPoint = colorData.geoPoint;
                                Paint paint1 = colorData.paint;
                                double longitude = normalize(geoPoint.getLongitude() - lonCent);
                                int xPix = (int) ((float) (longitude * scalex) + x0 + 0.5f);
                                double latitude = -(geoPoint.getLatitude() - latCent);
                                int yPix = (int) (y0 + (float) (latitude * scaley) + 0.5f);
                                canvas.drawPoint(xPix, yPix, paint1);
                            }
                        }
                    } else {
                        boolean blank = true;       // a time label may be written at the next full interval
                        // flagColor is passed to getColorStack as true for the first coloured step
                        // after a segment start or gap, then false.
                        boolean flagColor = true;
                        int samePosCount = 0;
                        for (int i = 1; i < rCount; i++) {
                            ColorStack cstack;
                            thisIndex++;
                            if (GeoData.maxSize != 0)
                                thisIndex %= GeoData.maxSize;
                            endValues = gpsData.getValues(thisIndex);
                            deltaTime = (endValues.timeStamp - startValues.timeStamp);
                            // Steps that go back in time or last longer than 30 s count as gaps.
                            // Nothing is drawn for them, and the next drawn step starts fresh.
                            if (deltaTime < 0 || deltaTime > 30_000) {
                                blank = true;
                                flagColor = true;
                                startValues = endValues;
                                continue;
                            }
                            longitude1 = normalize(startValues.loc.getLongitude() - lonCent);
                            xs1 = (float) (longitude1 * scalex) + x0;
                            latitude1 = -startValues.loc.getLatitude() + latCent;
                            ys1 = (float) (latitude1 * scaley) + y0;
                            longitude2 = normalize(endValues.loc.getLongitude() - lonCent);
                            xs2 = (float) (longitude2 * scalex) + x0;
                            latitude2 = -endValues.loc.getLatitude() + latCent;
                            ys2 = (float) (latitude2 * scaley) + y0;
                            // Rounded pixel positions decide whether the step moved on screen.
                            x1 = (int) (xs1 + 0.5f);
                            y1 = (int) (ys1 + 0.5f);
                            x2 = (int) (xs2 + 0.5f);
                            y2 = (int) (ys2 + 0.5f);
                            // The first step, and any step ending on a start fix, opens a new
                            // segment. That allows a time label and suppresses the connecting
                            // line.
                            boolean newSegment = endValues.start || i == 1;
                            if (newSegment) {
                                blank = true;
                            }

                            // draw GPS positions
                            if (trackType >= 1) {

                                // Only steps whose pixel bounding box touches the view are drawn,
                                // and only for GPS track types.
                                int xx1 = Math.min(x1, x2);
                                int xx2 = Math.max(x1, x2);
                                int yy1 = Math.min(y1, y2);
                                int yy2 = Math.max(y1, y2);
                                if (xx2 >= 0 && xx1 < width && yy2 >= 0 && yy1 < height) { // truly inside screen area
                                    // From activity 11 each fix is drawn as a point, plus the
                                    // start point once.
                                    if (fromActivity == 11) {
                                        if (i == 1) {
                                            canvas.drawPoint(x1, y1, paintStat); // avoid missing start point
                                        }
                                        canvas.drawPoint(x2, y2, paintStat);

                                    } else if (drawHisto) {
                                        // draw the colour coded lines
                                        if (!newSegment && x1 == x2 && y1 == y2) {
                                            // Steps that stay on one pixel are counted and not
                                            // drawn; any such step turns interpolation off for the
                                            // next draw.
                                            samePosCount++;
                                        } else {
                                            cstack = Act01_Sensors.chand1.getColorStack(startValues, endValues, seNum, flagColor, doInterpolate, 5);
                                            // A single entry of draw type 3 becomes one line.
                                            // Otherwise each entry is a point, and a point is
                                            // skipped when it repeats the previous pixel, except
                                            // for the last entry.
                                            int cCount = cstack.getSize();
                                            int drawType = cstack.getEntry(0).drawType;
                                            if (cCount == 1 && drawType == 3) {
                                                // adjacent plot positions with same colour can be connected by line
                                                if (!newSegment) {
                                                    canvas.drawLine(x1, y1, x2, y2, cstack.getEntry(0).paint);
                                                }
                                            } else {
                                                // following entries drawn as single points
                                                int sx = 0;
                                                int sy = 0;
                                                for (int j = 0; j < cCount; j++) { // (at least) 1 point drawn
                                                    GeoPoint geoPoint = cstack.getEntry(j).geoPoint;
                                                    double longitude = normalize(geoPoint.getLongitude() - lonCent);
                                                    int xPix = (int) ((float) (longitude * scalex) + x0 + 0.5f);
                                                    double latitude = -(geoPoint.getLatitude() - latCent);
                                                    int yPix = (int) (y0 + (float) (latitude * scaley) + 0.5f);
                                                    if (j == cCount - 1 || sx != xPix || sy != yPix) {
                                                        canvas.drawPoint(xPix, yPix, cstack.getEntry(j).paint);
                                                    }
                                                    sx = xPix;
                                                    sy = yPix;
                                                }
                                            }
                                            // Later steps of this segment are coloured with
                                            // flagColor false.
                                            flagColor = false;
                                        }
                                    } else if (!newSegment && (x1 != x2 || y1 != y2)) {
                                        // only draw if there is movement (on screen)
                                        canvas.drawLine(x1, y1, x2, y2, paintGps);
                                    } else {
                                        samePosCount++;
                                    }
                                }
                            }
                            // insert Labels
                            if (showMarkAndSymb) {
                                // Minute of the day from the fix time: 60000 ms per minute, 1440
                                // minutes per day.
                                minutes[1] = (int)(endValues.loc.getTime() / 60000) % (24*60);
                                if (labelSpan > 1) {
                                    // A mark is placed when the minute advances by exactly one
                                    // between fixes and the new minute is a multiple of labelSpan.
                                    // Example with labelSpan 30: fixes at 10:29 and then 10:30
                                    // give a paintM1 circle, with text only if no label has been
                                    // written since the segment start. 11:00 is drawn with paintM2
                                    // and always gets its hh:mm text.
                                    if (minutes[1] == (minutes[0]+1)) { // when time changes
                                        if (minutes[1]%labelSpan == 0) {
                                            paint = paintM1;
                                            boolean isHour = (minutes[1]%60 == 0);
                                            if (isHour)
                                                paint = paintM2;
                                            String label = tf.timeToString(endValues.loc.getTime(),endValues.offsetUTC);
                                            text =  label.substring(0,5); // 5 = hh:mm
                                            if (isHour || blank) { // label every hour, write also at 30 min, when blank
                                                canvas.drawText(text, x2, y2, paintAxis);
                                                blank = false;
                                            }

                                            canvas.drawCircle(x2, y2, 0.03f * densityDpi, paint);

                                        }
                                    }
                                    // The previous minute is tracked only while labels are spaced
                                    // by more than one minute.
                                    minutes[0] = minutes[1];
                                }

                                // When FileHandler enables it, a circle and the new count are
                                // drawn wherever the significant-motion count changes.
                                sigMotCount[1] = endValues.significantMotion;
                                if (FileHandler.getSigMotion()) {
                                    if (sigMotCount[0] != sigMotCount[1]) {
                                        sigMotCount[0] = sigMotCount[1];
                                        canvas.drawCircle(xs2, ys2, 0.03f * densityDpi, paintSi);
                                        text =  " " + sigMotCount[1];
                                        canvas.drawText(text, xs2, ys2, paintSi);
                                    }
                                }

                            }
                            startValues = endValues;
                        }
                        doInterpolate = samePosCount == 0 && styleType != 0;
                    }
                }
            }
            // Marker size in pixels, for example 12 px at 300 dpi.
            radius = 0.04f*densityDpi;
            if (showMarkAndSymb) {
                boolean isRelevant;

                // Labels are added in priority order: cockpit position, active target, other
                // targets, airports. An earlier label wins an overlap.
                rectStack.clear();

                if (FileHandler.mapBoolean[11] && FileHandler.mapInt[1] == MapTileSource.indexOpenAIP) {
                    int rCount2 = Math.min(CockpitView.cockpitPositionsValid, 1); // only plot first cockpit data entry
                    for (int jj = 0; jj < rCount2; jj++) {
                        Location cockpitPosition = CockpitView.cockpitPosition[jj];
                        longitude1 = normalize(cockpitPosition.getLongitude() - lonCent);
                        xPixX = x0 + (float) (longitude1 * scalex);
                        latitude1 = -cockpitPosition.getLatitude() + latCent;
                        yPixX = y0 + (float) (latitude1 * scaley);

                        String provider = cockpitPosition.getProvider();
                        if (jj == 0) {
                            // myRect is created only for the first cockpit entry; the loop runs at
                            // most once.
                            myRect = new MyRect();
                            myRect.setRect(xPixX, yPixX, provider, paintAxis);
                        }
                        drawTargetPosition(canvas, xPixX, yPixX, radius, paintZa);
                        canvas.drawText(provider, xPixX, yPixX, paintAxis);
                        rectStack.push(myRect);
                    }
                }
                TgValues tgEntry = tgStack1.getActiveEntry();
                if (tgEntry != null) {
                    xPixX = x0 + (float) (normalize(tgEntry.longitude - lonCent) * scalex);
                    yPixX = y0 + (float) ((-tgEntry.latitude + latCent) * scaley);
                    text = tgEntry.comment;
                    myRect = new MyRect();
                    myRect.setRect(xPixX, yPixX, text, paintAxis);
                    // A label is drawn only when its rectangle touches the view and, with overlap
                    // hiding (mapBoolean[10]) on, touches no label already drawn.
                    isRelevant = myRect.overlap(boundary);
                    if (isRelevant) {
                        isRelevant = true;
                        if (FileHandler.mapBoolean[10]) {
                            int rCount1 = rectStack.getSize();
                            for (int i = 0; i < rCount1; i++) {
                                if (rectStack.getEntry(i).overlap(myRect)) {
                                    isRelevant = false;
                                    break;
                                }
                            }
                        }
                    }
                    if (isRelevant) {
                        paint = tgEntry.isActive ? paintZa : paintZi;
                        drawTargetPosition(canvas, xPixX, yPixX, radius, paint);
                        canvas.drawText(text, xPixX, yPixX, paintAxis);
                        rectStack.push(myRect);
                    }
                }

                if (FileHandler.mapBoolean[19]) {
                    for (int i=0; i < tgStack1.getSize(); i++) {
                        tgEntry = tgStack1.getEntry(i);
                        if (tgEntry == null) continue;;
                        // Other targets are shown only if they are inactive, visible and have a
                        // comment that is not a date and time.
                        isRelevant = !(tgEntry.isActive || !tgEntry.isVisible || tf.isDateAndTimeFormat(tgEntry.comment));
                        if (isRelevant) {
                            isRelevant = true;
                            xPixX = x0 + (float) (normalize(tgEntry.longitude - lonCent) * scalex);
                            yPixX = y0 + (float) ((-tgEntry.latitude + latCent) * scaley);
                            text = tgEntry.comment;
                            myRect = new MyRect();
                            myRect.setRect(xPixX, yPixX, text, paintAxis);
                            isRelevant = myRect.overlap(boundary);
                            if (isRelevant) {
                                isRelevant = true;
                                if (FileHandler.mapBoolean[10]) {
                                    int rCount1 = rectStack.getSize();
                                    for (int j = 0; j < rCount1; j++) {
                                        if (rectStack.getEntry(j).overlap(myRect)) {
                                            isRelevant = false;
                                            break;
                                        }
                                    }
                                }
                            }
                            if (isRelevant) {
                                paint = tgEntry.isActive ? paintZa : paintZi;
                                drawTargetPosition(canvas, xPixX, yPixX, radius, paint);
                                canvas.drawText(text, xPixX, yPixX, paintAxis);
                                rectStack.push(myRect);
                            }

                        }
                    }
                }
                if (FileHandler.mapBoolean[11]) {
                    for (int i=0; i < AirportData.airportList.size(); i++) {
                        AirportData airportData = AirportData.airportList.get(i);
                        isRelevant = true;
                        xPixX = x0 + (float) (normalize(airportData.longitude - lonCent) * scalex);
                        yPixX = y0 + (float) ((-airportData.latitude + latCent) * scaley);
                        text = airportData.ICAOcode + " (" + airportData.pureName +")";
                        myRect = new MyRect();
                        myRect.setRect(xPixX, yPixX, text, paintAxis);
                        isRelevant = myRect.overlap(boundary);
                        if (isRelevant) {
                            isRelevant = true;
                            if (FileHandler.mapBoolean[10]) {
                                int rCount1 = rectStack.getSize();
                                for (int j = 0; j < rCount1; j++) {
                                    if (rectStack.getEntry(j).overlap(myRect)) {
                                        isRelevant = false;
                                        break;
                                    }
                                }
                            } else {
                                // Without overlap hiding, an airport is still skipped when its
                                // text equals the first label drawn, so it is not written twice at
                                // the same place.
                                if (rectStack.getSize() > 0) {
                                    if (myRect.text.equals(rectStack.getEntry(0).text))
                                        isRelevant = false;
                                }
                            }

                        }
                        if (isRelevant) {
                            paint = paintZi;
                            drawTargetPosition(canvas, xPixX, yPixX, radius, paint);
                            canvas.drawText(text, xPixX, yPixX, paintAxis);
                            rectStack.push(myRect);
                        }
                    }
                }
            }
            // The average position is crossed out in red whether or not marks and symbols are
            // shown.
            if (averageSet) {
                xPixX = x0 + (float) (normalize(averageLon - lonCent) * scalex);
                yPixX = y0 + (float) ((-averageLat + latCent) * scaley);
                drawCrossHair(canvas, xPixX, yPixX, radius, paintCross);
            }
            // The status text and arrow need at least one fix and a provider other than "ini";
            // otherwise the noData text is written at the top left.
            if ((netData.getCount() != 0 || gpsData.getCount() != 0) && currentProvider != null) {
                if (!currentProvider.equals("ini")) {

                    Location location = firstVal.loc;
                    float accuracy = location.getAccuracy();
                    latitude1 = location.getLatitude();
                    longitude1 = location.getLongitude();

                    // bearing:
                    float bearing = location.getBearing();
                    // Speed from m/s to km/h by a factor of 3.6.
                    float speed = location.getSpeed()*3.6f;
                    final float distanceThreshold = 1_000f;
                    float distance1 = distanceTravelled;
                    String dist_str;
                    // Below 1000 m the distance is shown in metres with one decimal, and above in
                    // km with three; for example, 1500 gives "1.500 km".
                    if (distance1 < distanceThreshold) {
                        dist_str = String.format(Locale.US,"%1.1f", distance1) + " m";
                    } else {
                        dist_str = String.format(Locale.US, "%1.3f", distance1/1000) + " km";
                    }
                    String speed_str;
                    if (location.hasSpeed())
                        speed_str = String.format(Locale.US, "%1.1f",speed)+" km/h";
                    else
                        speed_str = "-- km/h";

                    // The time shown is that of the newest GPS fix, cut to five characters, even
                    // when the position came from the network.
                    ExtendedLocation lastVal = gpsData.getLastValues();
                    String zeitString = "--:--";
                    if (lastVal != null) {
                        long timeStamp = lastVal.timeStamp;
                        int offset2 = lastVal.offsetUTC;
                        zeitString = tf.timeToString(timeStamp, offset2);
                        zeitString = tf.limitString(zeitString, 5);
                    }

                    // Status lines are stacked at multiples of tSize2 from the top.
                    canvas.drawText(speed_str , 0, tSize2*1, paintText);
                    canvas.drawText(dist_str , 0, tSize2*2, paintText);
                    canvas.drawText(zeitString, 0, tSize2*3, paintText);

                    if (showMarkAndSymb) {
                        float xPixel, yPixel;
                        // Accuracy in metres is turned into pixels through metres per degree of
                        // latitude; for example, 10 m at scaley 111120 gives 10 px. The
                        // translucent fill is drawn first and the outline over it.
                        float accuracyRadius = (float) (accuracy / degreeToMeter * scaley);
                        longitude1 = normalize(longitude1 - lonCent);
                        xPixel = x0 + (float) (longitude1 * scalex);
                        latitude1 = -latitude1 + latCent;
                        yPixel = y0 + (float) (latitude1 * scaley);

                        canvas.drawCircle(xPixel, yPixel, accuracyRadius, paintAcc2);
                        canvas.drawCircle(xPixel, yPixel, accuracyRadius, paintAcc1);
                        // The arrow is blue only for a moving GPS fix with a bearing while GPS has
                        // not timed out; otherwise it is red.
                        boolean hasSpeed = location.hasSpeed();
                        if (location.getProvider().equals(LocationManager.GPS_PROVIDER) && !SensorService.gpsTimeout
                                && location.hasBearing()) {
                            if (!hasSpeed || location.getSpeed() == 0f)
                                paint = paintNet;
                            else
                                paint = paintGps;
                        }
                        else {
                            paint = paintNet;
                        }
                        // The arrow points along GeoData.lastValidCoG, not along this fix's
                        // bearing.
                        drawCurrentPosition(canvas, xPixel, yPixel, radius, GeoData.lastValidCoG , paint);
                        if (headingValid)
                            drawCurrentHeading(canvas, xPixel, yPixel, radius, heading, paintText);
                    }
                }
            }
            else {
                canvas.drawText(noData, 0, tSize, paintNet);
            }
        }

        // The histogram box is shown when it is enabled and colours are on. Its layout is redone
        // after a rotation or setDefaults, and it is drawn only from activity 5.
        if (FileHandler.mapInt[8] != 0 && drawHisto) {
            checkHistoAndMinMax(seNum);
            int orientation = this.getResources().getConfiguration().orientation;
            int notPortrait = orientation != Configuration.ORIENTATION_PORTRAIT ? 1 : 0;
            if (notPortrait != oldPortrait || newSetCounter != oldSetCounter) {
                oldPortrait = notPortrait;
                oldSetCounter = newSetCounter;
                initBoundary();
            }
            if (fromActivity == 5)
                Act01_Sensors.chand1.pictureInPicture(canvas, pipBoundary, tSize, seNum);

        }

        if (buttonReset != null) {
            buttonReset.setVisibility(iconVisible ? View.VISIBLE : View.INVISIBLE);
        }
        // Marks this draw as finished for isGraphicComplete.
        timeOnDrawFinish =  Math.max(timeOnDrawFinish, System.currentTimeMillis());
    }

    /**
     * Recomputed in each onDraw, and read again inside the GPS loop for labels.
     */
    private static boolean showMarkAndSymb = true;

    /**
     * Formats a distance in metres, truncating rather than rounding. Values below 0.01 get three
     * decimals, below 0.1 two, and below 1 one; values below 1000 are whole metres, and larger
     * ones whole kilometres. Example: 200 gives "200 m", while 2000 and 2500 both give "2 km".
     */
    public static String scaleText(double logical_distance) {
        String result;
        if (logical_distance < 0.01f)
            result = ((int)(logical_distance*1000))/1000.0 + " m";
        else if (logical_distance < 0.1f)
            result = ((int)(logical_distance*100))/100.0 + " m";
        else if (logical_distance < 1)
            result = ((int)(logical_distance*10))/10.0 + " m";
        else if (logical_distance < 1000)
            result = (int)(logical_distance) + " m";
        else
            result = (int)(logical_distance)/1000 + " km";
        return result;
    }

    /**
     * Reads the display size independent of orientation: the longer side counts as height and the
     * shorter as width, so the box keeps one size when rotated. Example: 1080 × 2400 gives
     * pipHeight 0.28·2400 = 672 and pipWidth 0.3·1080 = 324. densityDpi is the mean of the x and y
     * dpi.
     */
    private void setDisplayMetrics(Context context) {
        // get screen width and height of the device:
        final Display display;
        display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        final int width, height;
        if (metrics == null)
            metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        height = Math.max(metrics.heightPixels, metrics.widthPixels);
        width = Math.min(metrics.heightPixels, metrics.widthPixels);
        pipHeight = 0.28f * height;
        pipWidth = 0.3f * width;
        densityDpi = (metrics.xdpi + metrics.ydpi)/2;
        density = metrics.density;
    }
    /**
     * Places the box from the fractions saved by limitPipToScreenCoordinates, so it keeps its
     * relative place after rotation. Example: fraction 0.5, view width 1800 and box width 324 give
     * a centre at 162 + 1476·0.5 = 900 and a left edge at 738.
     */
    private void initBoundary() {
        // adjust Picture-In-Picture boundaries to orientation

        int width = getWidth();
        int height = getHeight();
        // Map values are required
        float xMid = pipWidth/2.0f + (width-pipWidth) * (float) FileHandler.mapDouble[6] ;
        float yMid = pipHeight/2.0f + (height-pipHeight) * (float) FileHandler.mapDouble[7] ;

        float xEnd = xMid + pipWidth/2.0f;
        float yEnd = yMid + pipHeight/2.0f;
        pipBoundary = new RectF(xEnd - pipWidth, yEnd - pipHeight, xEnd, yEnd);
        limitPipToScreenCoordinates();
    }

    /**
     * Reset button action: refits the view, hides the button and re-arms the automatic refit. It
     * also has the next setValues3 refit once more.
     */
    public void reset() {
        doReset = true;
        adjustReset(false);
        iconVisible = false;
        timeInvalidate =  Math.max(timeInvalidate, System.currentTimeMillis());
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Let the ScaleGestureDetector inspect all events.
        mScaleDetector.onTouchEvent(ev);

        // The scale detector has already seen the event; the rest handles dragging by the active
        // pointer.
        final int action = MotionEventCompat.getActionMasked(ev);
        int pointerIndex;
        float x;
        float y;
        float dx;
        float dy;
        int pointerId;

        switch (action) {
            case (MotionEvent.ACTION_DOWN) : {
                pointerIndex = MotionEventCompat.getActionIndex(ev);
                x = MotionEventCompat.getX(ev, pointerIndex);
                y = MotionEventCompat.getY(ev, pointerIndex);

                // Remember where we started (for dragging)
                mLastTouchX = x;
                mLastTouchY = y;

                boolean drawHisto = FileHandler.getColorTable() != 0 ;

                // insidePiP:
                if (FileHandler.mapInt[8] != 0 && drawHisto && fromActivity == 5) {
                    // A drag starts moving the box only if the box is shown (the same conditions
                    // as in onDraw) and the touch lands inside it.
                    if (x >= pipBoundary.left && x <= pipBoundary.right
                            && y >= pipBoundary.top && y <= pipBoundary.bottom)
                        insidePiP = true;
                    else
                        insidePiP = false;
                } else {
                    insidePiP = false;
                }

                // Save the ID of this pointer (in case of dragging)
                mActivePointerId = MotionEventCompat.getPointerId(ev, 0);

                // The pointer at index 0 becomes the one tracked for drags.
                break;
            }

            case (MotionEvent.ACTION_MOVE) : {

                // Find the index of the active pointer and fetch its position
                pointerIndex = MotionEventCompat.findPointerIndex(ev,
                        mActivePointerId);

                // During a pinch, the active pointer's movement also pans the map.
                x = MotionEventCompat.getX(ev, pointerIndex);
                y = MotionEventCompat.getY(ev, pointerIndex);
                // Calculate the distance moved
                dx = x - mLastTouchX;
                dy = y - mLastTouchY;

                // Drag
                adjustPan(dx, dy);
                timeInvalidate =  Math.max(timeInvalidate, System.currentTimeMillis());
                invalidate();

                // Remember this touch position for the next move event
                mLastTouchX = x;
                mLastTouchY = y;

                break;
            }

            case (MotionEvent.ACTION_UP) : {
                mActivePointerId = -1;
                break;
            }

            case (MotionEvent.ACTION_CANCEL) : {
                mActivePointerId = -1;
                break;
            }

            case (MotionEvent.ACTION_POINTER_UP) : {

                pointerIndex = MotionEventCompat.getActionIndex(ev);
                pointerId = MotionEventCompat.getPointerId(ev, pointerIndex);

                if (pointerId == mActivePointerId) {
                    // This was our active pointer going up. Choose a new
                    // active pointer and adjust accordingly.
                    int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                    // Continuing from the other pointer's current position avoids a jump in the
                    // pan.
                    mLastTouchX = MotionEventCompat.getX(ev, newPointerIndex);
                    mLastTouchY = MotionEventCompat.getY(ev, newPointerIndex);
                    mActivePointerId = MotionEventCompat.getPointerId(ev, newPointerIndex);
                }

                break;
            }
        }
        // Any touch outside the box, even a tap, counts as user interaction and stops the
        // automatic refit.
        if (!insidePiP)
            iconVisible = true;
        return true;
    }

    /**
     * Wraps a longitude difference into [-180, 180): for example, 190 becomes -170 and -190
     * becomes 170. Adding 540 keeps the operand of % non-negative for any input of at least -540.
     */
    private double normalize(double lon) {
        return (lon + 180 + 360) % 360 - 180;
    }

    /**
     * Feeds the factor of each pinch step into adjustZoom and marks the view as adjusted by the
     * user.
     */
    private class ScaleListener
            extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {

            adjustZoom(detector.getScaleFactor());
            iconVisible = true;

            timeInvalidate =  Math.max(timeInvalidate, System.currentTimeMillis());
            invalidate();
            return true;
        }
    }


}
