/*
 * Builds a speed histogram in whole km/h (1000 bins) and a course histogram in whole degrees (360
 * bins) from the fixes in SensorService.gpsData. It also fills cosine and sine tables for each
 * degree. The constructor fills the tables and builds both histograms. buildHistograms(mode)
 * rebuilds only the speed histogram for mode 0 or only the course histogram for mode 1, walking
 * the data oldest-first through GeoData's shared cursor.
 */
package net.ixbedor.sensorrecording.views;

import net.ixbedor.sensorrecording.SensorService;

public class HistoData {
    public final int numSog = 1000;
    public final int numCog = 360;
    public final int minSogIndex = 10;
    public int[] sogCount = new int[numSog];
    public int[] cogCount = new int[numCog];
    public int maxSogCount = 1;
    public int maxCogCount = 1;
    public int maxSogIndex = minSogIndex;
    public int maxCogIndex = numCog - 1; //field range
    public float[] cosx = new float[numCog];
    public float[] sinx = new float[numCog];

    public HistoData() {
        for (int i = 0; i < numCog; i++) {
            cosx[i] = (float) (Math.cos((double) i * Math.PI / 180));
            sinx[i] = (float) (Math.sin((double) i * Math.PI / 180));
        }
        buildHistograms(0);
        buildHistograms(1);
    }

    private void clearValues(int mode) {
        if (mode == 0) {
            for (int sog = 0; sog < numSog; sog++) sogCount[sog] = 0;
            maxSogCount = 1;
            maxSogIndex = minSogIndex;
        }
        if (mode == 1) {
            for (int cog = 0; cog < numCog; cog++) cogCount[cog] = 0;
            maxCogCount = 1;
            maxCogIndex = numCog - 1; //field range
        }
    }

    public int buildHistograms(int mode) {
        clearValues(mode);
        GeoData geo = SensorService.gpsData;
        int numValues = geo.getCount();
        ExtendedLocation temp;
        int sog;
        int cog;
        for (int element = 0; element < numValues; element++) {
            if (element == 0) temp = geo.getFirstValues();
            else temp = geo.getNextValues();
            // A null entry ends the walk early, but the full stored count is still returned.
            if (temp == null) return numValues;
            if ((mode == 0) && temp.loc.hasSpeed() && temp.loc.hasBearing() && temp.loc.getSpeed() != 0.0f) {
                // Rounds m/s to whole km/h and clamps it to 0..999; e.g. 12.5 m/s gives 45.5,
                // truncated to 45.
                sog = Math.max(Math.min((int) (temp.loc.getSpeed() * 3.6f + .5f), numSog - 1), 0);
                sogCount[sog]++;
                //require a minimum of 5 occurrences unless the source is 0
                int minOccurrences = ((temp.source == 0) ? 1 : 5);
                // maxSogIndex only grows once a bin reaches the minimum count and never drops
                // below minSogIndex.
                if (sogCount[sog] >= minOccurrences) maxSogIndex = Math.max(maxSogIndex, sog);
                maxSogCount = Math.max(maxSogCount, sogCount[sog]);
            }
            if ((mode == 1) && temp.loc.hasSpeed() && temp.loc.hasBearing() && temp.loc.getSpeed() != 0.0f) {
                // Rounding can give 360 for bearings of 359.5 or more, so the clamp folds them
                // into bin 359.
                cog = Math.max(Math.min((int) (temp.loc.getBearing() + .5f), numCog - 1), 0);
                //for Cog, no minimum occurrences are needed

                cogCount[cog]++;
                maxCogCount = Math.max(maxCogCount, cogCount[cog]);
            }
        }
        return numValues;
    }
}
