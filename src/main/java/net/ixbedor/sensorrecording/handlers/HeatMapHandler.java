package net.ixbedor.sensorrecording.handlers;

import android.content.Context;
import android.graphics.Paint;
import android.location.Location;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import net.ixbedor.sensorrecording.SensorService;
import net.ixbedor.sensorrecording.stacks.ColorData;
import net.ixbedor.sensorrecording.stacks.ColorStack;
import net.ixbedor.sensorrecording.stacks.HeatData;
import net.ixbedor.sensorrecording.stacks.HeatStack;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

public class HeatMapHandler extends Overlay {

    private static final String TAG = "HM;";
    private final int cellSizeInDp = 1;
    private static final int blurRadius = 1;
    private static final float hitMin = (float) 1 / 6;
    private static final float hitMax = 60;
    private static final float histoLimit = 200;
    public boolean histoIsReady = false;
    private boolean renderJobActive = false;
    private static final float rSquare = 9;  // square of radius of the round dots in pixels
    private ColorHandler mChand = null;
    private MapView mMapView = null;
    private DisplayMetrics dm = null;

    public HeatMapHandler(Context context, @NonNull ColorHandler chand) {
        super();
        mChand = chand;
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        //noinspection ConstantConditions
        windowManager.getDefaultDisplay().getMetrics(dm = new DisplayMetrics());
    }

    public HeatMapHandler(Context context, @NonNull ColorHandler chand, MapView mapView) {
        super();
        mMapView = mapView;
        mChand = chand;
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        //noinspection ConstantConditions
        windowManager.getDefaultDisplay().getMetrics(dm = new DisplayMetrics());
    }

    // If a map exists, the bounding box and scale are taken from it.
    // If no map exists, the bounding box is computed from the given center and scale values.
    // Longitude runs west to east, latitude runs south to north.
    public ColorStack generateHeatMap() {
        return generateHeatMap(0,0,0,0);
    }
    public ColorStack generateHeatMap(double southLat, double westLon, double lonPx, double latPx) {
        // Stop this task if an older task is already running.
        if (renderJobActive) return null;
        renderJobActive = true;
        long time0 = System.currentTimeMillis();
        FileHandler.logEntry(TAG + "----------");
        // Cell edge in pixels, e.g. density 2.75 gives 2 px. Below density 1 it is held at 1 px,
        // so the steps never become 0.
        int cell = Math.max(1, (int) (dm.density * cellSizeInDp));
        double latStep, lonStep;
        BoundingBox bBox;

        // If the map is overlaying, get the geographical limits and pixel size of the Heatmap.
        if (mMapView != null) {
            // Screen pixel (0,0) is the top-left, so it maps to the north-west corner, and
            // (cell,cell) to a point one cell south-east; their difference is the degree size of
            // one cell.
            IGeoPoint latLonMax = mMapView.getProjection().fromPixels(0, 0);  // West, North
            IGeoPoint latLonMin = mMapView.getProjection().fromPixels(cell, cell);  // East, South
            lonStep = Math.abs(latLonMax.getLongitude() - latLonMin.getLongitude());
            latStep = Math.abs(latLonMax.getLatitude() - latLonMin.getLatitude());
            bBox = mMapView.getBoundingBox();
        }
        else {
            // Without a map, the geographical limits have to be computed.
            int heightPx = dm.heightPixels;
            int widthPx = dm.widthPixels;
            // latPx and lonPx are pixels per degree here; they must be nonzero, so the no-argument
            // overload only suits the map case.
            double latRange = heightPx / latPx;
            double lonRange = widthPx / lonPx;
            // The bounding box is centred on the passed coordinates despite their names: e.g.
            // southLat 48 with latRange 0.2 spans 47.9 to 48.1.
            bBox = new BoundingBox(southLat + latRange / 2, westLon + lonRange / 2,
                    southLat - latRange / 2, westLon - lonRange / 2);
            lonStep = lonRange * cell / widthPx;
            latStep = latRange * cell / heightPx;
        }

        // Create List of points from the location stack.
        List<GeoPoint> geoPoints = loadPoints(bBox);

        // Create array with size according to limits to store the results in.
        int size1 = Math.abs((int) ((bBox.getLonEast() - bBox.getLonWest()) / lonStep));
        int size2 = Math.abs((int) ((bBox.getLatNorth() - bBox.getLatSouth()) / latStep));
        int[][] array1 = new int[size1][size2];
        FileHandler.logEntry(TAG + "array[" + size1 + "][" + size2 + "];size;"
                + array1.length * array1[0].length);

        // Step through geoPoints stack and write value to allocated array position.
        int arraySize = array1.length;
        int pointCount = geoPoints.size();
        FileHandler.logEntry(TAG + "generateHeatmap;begin;geoPoints;" + pointCount);
        for (int i = 0; i < pointCount; i++) {
            GeoPoint point = geoPoints.get(i);
            int x = (int) ((point.getLongitude() - bBox.getLonWest()) / lonStep);
            int y = (int) ((point.getLatitude() - bBox.getLatSouth()) / latStep);
            // Points on the east or north edge land exactly at index size and are discarded here.
            if (x < 0 || x >= arraySize) continue;
            if (y < 0 || y >= array1[0].length) continue;
            array1[x][y]++;
        }

        // Set the range of the resulting color and smooth it.
        float[][] array2;
        // Blurring spreads each hit to its neighbours; the result is capped at hitMax so a few
        // dense cells do not squeeze all other cells into the low colours.
        array2 = mChand.blurArray2(array1, blurRadius);
        mChand.limitArray(array2, hitMax);
        FileHandler.logEntry(TAG + "countOfArray1;" + mChand.countOfArray(array1)
                + ";countOfArray2;" + mChand.countOfArray(array2));
        FileHandler.logEntry(TAG + "maxOfArray1;" + mChand.maxOfArray(array1)
                + ";maxOfArray2;" + mChand.maxOfArray(array2));
        FileHandler.logEntry(TAG + "minOfArray1;" + mChand.minOfArray(array1)
                + ";minOfArray2;" + mChand.minOfArray(array2));

        // Create HeatStack and step through array and create stack with hits above zero.
        HeatStack hStack1 = new HeatStack();
        // Rows are pushed from north to south, so before sorting the stack holds screen order.
        for (int y = Math.abs(size2) - 1; y >= 0; y--) {
            for (int x = 0; x < Math.abs(size1); x++) {
                if (array2[x][y] > 0) hStack1.push(new HeatData(x, y, array2[x][y]));
            }
        }

        // Sort all hits of the HeatStack.
        hStack1.sortHits();

        // Determine maxHits for histogram.
        int hStack1Size = hStack1.getSize();
        int i = hStack1Size - 1;
        // After sortHits, the last entry is taken as the largest value; an empty stack falls back
        // to 1 so the histogram never gets a zero maximum.
        float maxHits = (i < 0) ? (float) 1 : hStack1.getEntry(i).value;

        // Generate histogram of array
        histoIsReady = false;
        FileHandler.logEntry(TAG + "maxArray;" + maxHits + ";maxHits;"
                + mChand.generateHistogram2(array2, maxHits, histoLimit));
        histoIsReady = true;

        // Create ColorStack and step through HeatStack and create stack.
        ColorStack cStack1 = new ColorStack();
        int colorHits = 0;
        for (i = 0; i < hStack1Size; i++) {
            HeatData ht = hStack1.getEntry(i);
            int x = ht.x;
            int y = ht.y;
            float hits = ht.value;
            // Values at or below hitMin still get a colour, but color index 0; only non-positive
            // values are skipped.
            if (hits <= 0) continue;
            colorHits++;
            // The cell's south-west corner becomes the dot position, mirroring the index
            // computation above.
            GeoPoint geoP = new GeoPoint(bBox.getLatSouth() + y * latStep, bBox.getLonWest() + x * lonStep);

            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.setStrokeWidth(ColorHandler.pixelSize);
            int colorIndex = hits <= hitMin ? 0 : mChand.ampliToColorIndex(hits);
            int rgb = mChand.indexToColor(colorIndex);
            paint.setColor(rgb);

            cStack1.push(new ColorData(geoP, paint,4,hits));
        }
        FileHandler.logEntry(TAG + "cells with hits;" + colorHits);
        long time1 = System.currentTimeMillis();
        FileHandler.logEntry(TAG + "generateHeatMap;end;" + (time1 - time0) + ";msec");
        renderJobActive = false;
        return cStack1;
    }

    // Load points from location stack accordingly to bBox of the screen.
    private List<GeoPoint> loadPoints(BoundingBox bBox) {
        List<GeoPoint> geoPoints = new ArrayList<>();
        // Reads the shared service buffer by index without locking; count is taken once, so
        // entries added during the loop are ignored.
        int count = SensorService.gpsData.getCount();
        for (int i = 0; i < count; i++) {
            Location loc = SensorService.gpsData.getValues(i).loc;
            double posLat = loc.getLatitude();
            double posLon = loc.getLongitude();
            // Bounds are inclusive here, unlike the half-open array indexing later.
            if (posLat < bBox.getLatSouth() || posLat > bBox.getLatNorth()) continue;
            if (posLon < bBox.getLonWest() || posLon > bBox.getLonEast()) continue;
            geoPoints.add(new GeoPoint(posLat, posLon));
        }
        return geoPoints;
    }

}
