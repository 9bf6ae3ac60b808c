/*
 * Holds recorded locations as ExtendedLocation entries in a GeoStack, used either as a growing
 * list or as a ring buffer of maxSize slots. writeIndex, writeCount and lastIndex track the next
 * slot, the number of live entries and the last slot written. setGeoValues stores each fix and can
 * also publish it to static fields of other classes and run the pilot-log and ILS calculations.
 * getFirstValues and getNextValues walk the entries oldest-first through the single shared
 * currentIndex, so each walk must begin with getFirstValues, and interleaved walks disturb each
 * other. MinMaxValues builds a latitude/longitude box from map settings or from the stored points.
 */
package net.ixbedor.sensorrecording.views;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import net.ixbedor.sensorrecording.Act01_Sensors;
import net.ixbedor.sensorrecording.Act11_Statistics;
import net.ixbedor.sensorrecording.SensorService;
import net.ixbedor.sensorrecording.functions.PilotsLog;
import net.ixbedor.sensorrecording.handlers.FileHandler;
import net.ixbedor.sensorrecording.stacks.GeoStack;

public class GeoData {
    static final String TAG = "GD;";
    /**
     * The scale is 10^(z*slope + offset), so each zoom step multiplies the scale in metres by
     * 10^-0.299, roughly halving it.
     */
    private static final double LOG_SCALE_SLOPE = -0.299272;
    private static final double LOG_SCALE_OFFSET = 7.581989;
    /**
     * A value of 0 or less disables wrapping, so the stack just grows; a positive value bounds the
     * indices to 0..maxSize-1.
     */
    public static int maxSize;
    public static float lastValidCoG;
    private final GeoStack geoStack = new GeoStack();
    private int currentIndex = 0;
    private int writeIndex = 0;
    private int lastIndex = 0;
    private int writeCount = 0;
    private int totalCount = 0;
    private boolean isRingBuffer = false;

    public GeoData() {
        clearValues();
    }

    public void clearValues() {
        geoStack.clear();
        currentIndex = 0;
        writeIndex = 0;
        lastIndex = 0;
        writeCount = 0;
        totalCount = 0;
        isRingBuffer = false;
    }

    /**
     * For example, z = 0 gives about 3.82e7 m and z = 10 gives about 38,800 m.
     */
    public static double zoomLevel2scaleM(double z) {
        return Math.pow(10, (z * LOG_SCALE_SLOPE + LOG_SCALE_OFFSET));
    }

    public static double scaleM2zoomLevel(double scale) {
        return ((Math.log10(scale) - LOG_SCALE_OFFSET) / LOG_SCALE_SLOPE);
    }

    public MinMaxValues getMinMaxValues(boolean useMapView) {
        MinMaxValues tempMM = new MinMaxValues(useMapView);
        tempMM.calcMinMaxValues();
        return tempMM;
    }

    public void setGeoValues(Context context, Location loc, float climbRate, boolean start, int source, boolean setGlobalValues, int significantMotion, int offsetUTC, boolean isRing) {
        // a location without a usable speed carries no usable bearing
        if (!loc.hasSpeed() || loc.getSpeed() == 0.0f) loc.removeBearing();
        ExtendedLocation geoValues = new ExtendedLocation(loc, climbRate, start, source, significantMotion, offsetUTC);
        // Records the slot this entry occupies, which after wrapping differs from its position in
        // time order.
        geoValues.thisIndex = writeIndex;
        // A slot is overwritten only when ring mode is requested, the size is bounded and that
        // slot already exists; otherwise the entry is appended.
        if (isRing && (GeoData.maxSize != 0) && (writeIndex < geoStack.getSize())) {
            isRingBuffer = true;
            geoStack.replace(writeIndex, geoValues);
        } else geoStack.push(geoValues);
        lastIndex = writeIndex;
        totalCount++;
        writeIndex++;
        writeCount++;
        // With maxSize 3, writes go to slots 0, 1 and 2, then writeIndex wraps to 0 while
        // writeCount stays at 3, so the fourth ring write replaces slot 0.
        if (GeoData.maxSize > 0) {
            writeIndex %= GeoData.maxSize;
            writeCount = Math.min(writeCount, GeoData.maxSize);
        }
        // Only callers passing setGlobalValues update the shared globals, the statistics and the
        // GPS-only pilot and ILS processing.
        if (setGlobalValues) {
            Act01_Sensors.globalLoc = loc;
            Act01_Sensors.globalOffsetUTC = offsetUTC;
            Act01_Sensors.globalLocValid = true;
            if (loc.getProvider().equals(LocationManager.GPS_PROVIDER)) {
                Act01_Sensors.globalGps = loc;
                Act01_Sensors.globalGpsValid = true;
                Act01_Sensors.globalClimbRateGPS = climbRate;
            }
            Act11_Statistics.setValues(loc);
            // lastValidCoG changes only for a moving GPS fix that has a bearing, and only while
            // there is no GPS timeout, so it keeps the previous course while stationary.
            if ((loc.getProvider().equals(LocationManager.GPS_PROVIDER)) && loc.hasBearing() &&
                    loc.hasSpeed() && (loc.getSpeed() != 0.0f) && !SensorService.gpsTimeout)
                lastValidCoG = loc.getBearing();
            if ((loc.getProvider().equals(LocationManager.GPS_PROVIDER)) && !SensorService.gpsTimeout) {
                try {
                    // The pilot log and ILS calculations run while holding FileHandler.mutex12,
                    // and the finally block releases it even if one of them throws.
                    FileHandler.mutex12.acquire();
                    PilotsLog.handlePilotData(context, loc);
                    CockpitView.calculateILSdata(loc);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } finally {
                    FileHandler.mutex12.release();
                }
            }
        }
    }

    public int getCount() {
        return geoStack.getSize();
    }

    public int getTotalCount() {
        return totalCount;
    }

    /**
     * Returns the most recently written entry by slot rather than the highest index, which matters
     * once the buffer has wrapped; returns null when empty.
     */
    public ExtendedLocation getLastValues() {
        return ((geoStack.getSize() > 0) ? (geoStack.getEntry(lastIndex)) : (null));
    }

    /**
     * After wrapping, slot 0 is no longer necessarily the oldest, so this compares it with the
     * ring-order first entry by timestamp. Calling it also resets currentIndex through
     * getFirstValues.
     */
    public ExtendedLocation getEarliestValues() {
        if (geoStack.getSize() > 0) {
            ExtendedLocation first = getValues(0);
            ExtendedLocation firstFirst = getFirstValues();
            if ((first == null) || (firstFirst == null)) return null;
            if (first.timeStamp < firstFirst.timeStamp) return first;
            else return firstFirst;
        } else return null;
    }

    public ExtendedLocation getFirstValues() {
        ExtendedLocation loc;
        if (geoStack.getSize() > 0) {
            // Adding maxSize keeps the value non-negative before the modulo: with maxSize 5,
            // writeIndex 2 and writeCount 5, the oldest slot is 2. With maxSize 0 the two counters
            // advance together, giving 0.
            currentIndex = writeIndex - writeCount + GeoData.maxSize;
            if (GeoData.maxSize > 0) currentIndex %= GeoData.maxSize;
            loc = geoStack.getEntry(currentIndex);
        } else loc = null;
        return loc;
    }

    public ExtendedLocation getNextValues() {
        ExtendedLocation loc;
        if (geoStack.getSize() > 0) {
            // Advances the shared cursor and wraps it only when the size is bounded.
            currentIndex++;
            if (GeoData.maxSize > 0) currentIndex %= GeoData.maxSize;
            loc = geoStack.getEntry(currentIndex);
        } else loc = null;
        return loc;
    }

    public ExtendedLocation getValues(int index) {
        return (((index >= 0) && (index < geoStack.getSize())) ? (geoStack.getEntry(index)) : (null));
    }

    /**
     * Removing duplicates repacks the entries, so the cursors are reset to a full, unwrapped list:
     * the last entry is at size-1 and the next write goes to size, wrapped by maxSize.
     */
    public void sortTimeAndRemoveDoubles(boolean sort) {
        if (sort) geoStack.sortTime();
        geoStack.removeDoubles();
        geoStack.setIndizes();
        writeCount = geoStack.getSize();
        lastIndex = writeCount - 1;
        writeIndex = geoStack.getSize();
        if (GeoData.maxSize > 0) writeIndex %= GeoData.maxSize;
    }

    public class MinMaxValues {
        /**
         * 111120 m per degree is 60 nautical miles of 1852 m, the length of one degree of
         * latitude.
         */
        private static final double DEG2M = 111120.0;
        private static final double M2DEG = 1. / DEG2M;
        public double latMax;
        public double latMin;
        public double lonMax;
        public double lonMin;
        public double lonDelta;
        public double lonCenter;
        public boolean minMaxExists;

        /**
         * In map mode the half-extent in metres is the zoom scale divided by twice the scale
         * factor. The longitude half-extent is widened by 1/cos(lat), so at 60 degrees latitude it
         * is twice the latitude half-extent.
         */
        private MinMaxValues(boolean useMapView) {
            if (useMapView) {
                double scale = FileHandler.getScaleFactor(FileHandler.extraFlag[9]);
                double extend = 1.0 / (scale * 2.0) * GeoData.zoomLevel2scaleM(FileHandler.mapDouble[2]);
                double extendDeg = extend * M2DEG;
                double lat = FileHandler.mapDouble[0];
                double lon = FileHandler.mapDouble[1];
                latMax = lat + extendDeg;
                latMin = lat - extendDeg;
                double extendLonDeg = extendDeg / Math.cos(lat * Math.PI / 180);
                lonMax = lon + extendLonDeg;
                lonMin = lon - extendLonDeg;
                lonDelta = 2 * extendLonDeg;
                lonCenter = lon;
                minMaxExists = true;
            } else {
                latMax = 0.0;
                latMin = 0.0;
                lonMax = 0.0;
                lonMin = 0.0;
                lonCenter = 0.0;
                lonDelta = 0.0;
                minMaxExists = false;
            }
        }

        /**
         * Stored points replace any map-mode box, and an empty stack sets minMaxExists to false
         * even in map mode.
         */
        private void calcMinMaxValues() {
            if (geoStack.getSize() == 0) {
                minMaxExists = false;
            } else {
                minMaxExists = true;
                double deltaValuesMin = 0.0;
                double deltaValuesMax = 0.0;
                for (int i = 0; i < (geoStack.getSize()); i++) {
                    Location loc = geoStack.getEntry(i).loc;
                    if (i == 0) {
                        latMax = loc.getLatitude();
                        latMin = loc.getLatitude();
                        lonMax = loc.getLongitude();
                        lonMin = loc.getLongitude();
                        lonCenter = loc.getLongitude();
                        lonDelta = 0;
                        deltaValuesMax = 0;
                        deltaValuesMin = 0;
                    } else {
                        latMax = Math.max(latMax, loc.getLatitude());
                        latMin = Math.min(latMin, loc.getLatitude());
                        lonMax = Math.max(lonMax, loc.getLongitude());
                        lonMin = Math.min(lonMin, loc.getLongitude());
                        // Offsets are measured from the first point's longitude and normalised, so
                        // points across the antimeridian stay close. For example, 179 followed by
                        // -179 gives an offset of +2 rather than -358.
                        double deltaLon = normalize(loc.getLongitude() - lonCenter);
                        deltaValuesMax = Math.max(deltaLon, deltaValuesMax);
                        deltaValuesMin = Math.min(deltaLon, deltaValuesMin);
                    }
                }
                // adapt lonCenter so that min and max values are on equal distance to the left and right
                lonDelta = (deltaValuesMax - deltaValuesMin);
                // Continuing that example, the centre becomes normalize(180) = -180, lonDelta is
                // 2, lonMin is 179 and lonMax is -179; lonMin can therefore exceed lonMax when the
                // box crosses the antimeridian.
                lonCenter += (deltaValuesMax + deltaValuesMin) / 2.0;
                // renormalize
                lonCenter = normalize(lonCenter);
                // left boundary = center - lonDelta / 2
                lonMin = normalize(lonCenter - lonDelta / 2.0);
                // right boundary = center + lonDelta / 2
                lonMax = normalize(lonCenter + lonDelta / 2.0);
            }
        }

        private double normalize(double val) {
            // Java's % keeps the sign of the dividend, so the extra 360 keeps inputs down to -540
            // non-negative before the modulo; the result lies in [-180, 180), e.g. 190 maps to
            // -170.
            return (val + 180.0 + 360.0) % 360.0 - 180.0;
        }
    }
}
