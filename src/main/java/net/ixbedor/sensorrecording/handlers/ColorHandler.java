/*
 * Maps sensor amplitudes to ARGB colors by histogram equalization. A 501-bin amplitude histogram
 * is built either from one recorded sensor's time series (generateHistogram1) or from a 2D value
 * grid (generateHistogram2). Its running sum, the integral, turns an amplitude into an index of
 * the 101-entry color table built by initRGBtable. getColorStack uses that mapping to color the
 * points of a track segment between two locations, and pictureInPicture draws the histogram, the
 * integral and the color strips on a canvas. The histogram, integral, color stack and paints are
 * static and shared by all instances; mutex2 guards them while histograms are built, segments are
 * colored and the picture is drawn.
 */
package net.ixbedor.sensorrecording.handlers;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.DisplayMetrics;

import java.util.Locale;
import java.util.concurrent.Semaphore;

import net.ixbedor.sensorrecording.Act01_Sensors;
import net.ixbedor.sensorrecording.functions.FiveValues;
import net.ixbedor.sensorrecording.stacks.ColorData;
import net.ixbedor.sensorrecording.stacks.ColorStack;
import net.ixbedor.sensorrecording.stacks.SensorData;
import net.ixbedor.sensorrecording.views.ExtendedLocation;
import net.ixbedor.sensorrecording.views.TimeData;

import org.osmdroid.util.GeoPoint;

// maps sensor amplitudes to colors, using the integral of an amplitude histogram
public class ColorHandler {

    /**
     * Prefix for every line this class writes through FileHandler.logEntry; the semicolon
     * separates it from the fields that follow.
     */
    final private static String TAG = "CH;";


    /**
     * Base stroke size; pixelSize is derived from it as pixelInit * density / 3.
     */
    public static final float pixelInit = 10f;
    public static final float substFactor = 0.5f;
    public static final float interpolFactor = 0.7f;

    private static float densityDpi = 300f;
    private static float density = 2f;
    /**
     * Starts at 2 * 10 / 3 ≈ 6.67, which equals the formula with the default density of 2;
     * initPaints and setDisplayMetrics recompute it.
     */
    public static float pixelSize = 2 * pixelInit / 3;
    /**
     * Stroke widths for substitute points and for interpolated points, both derived from
     * pixelSize.
     */
    private static float substSize = pixelSize * interpolFactor;
    private static float interpolSize = pixelSize * interpolFactor; // interpolFactor
    /**
     * 101 opaque colors, indices 0..RGBmax, filled by initRGBtable; indexToColor clamps every
     * lookup into this range.
     */
    public final int[] RGBtable = new int[RGBmax + 1];
    /**
     * Table mode ids; pictureInPicture relies on their order, since modes Sandy and above (3..6)
     * are tested with >= colorTableSandy.
     */
    public static final int colorTableOFF = 0;
    public static final int colorTableGrey = 1;
    public static final int colorTableHSV = 2;
    public static final int colorTableSandy = 3;
    public static final int colorTableSignalis = 4;
    public static final int colorTableRGBlin = 5;
    public static final int colorTableRGBcos = 6;
    /**
     * One shared instance: each getColorStack call clears and refills it and returns this same
     * object, so a caller's result changes on the next call.
     */
    private static final ColorStack colorStack = new ColorStack();
    private static final long minTime = 200;

    /**
     * The histogram has bins 0..histoMax, so histoSize = 501 entries.
     */
    private static final int histoMax = 500;
    private static final int histoSize = histoMax + 1;
    public static final int RGBmax = 100;
    private static final int RGBsize = RGBmax + 1;
    private static final boolean logarithmicScale = false;
    /**
     * Amplitude range mapped onto bins 0..500; absMax starts 0.0001 above absMin so the divisor
     * absMax - absMin is never zero.
     */
    private float absMin = 0, absMax = 0.0001f;
    private float absHeat = 0; // upper limit passed to generateHistogram2
    /**
     * histogram holds a count per bin; integral[i] is the count in bins 0..i, so
     * integral[histoMax] is the total.
     */
    private final static float[] histogram = new float[histoSize];
    private final static float[] integral = new float[histoSize];
    /**
     * Amplitude shown as the peak label in pictureInPicture.
     */
    private float peakAmpli = 0;
    private int peakIndex = 250;
    /**
     * Binary semaphore shared by all instances; every reader and writer of histogram, integral and
     * colorStack holds it.
     */
    private static Semaphore mutex2 = new Semaphore(1);
    private static long lastTime = 0;
    /**
     * Re-entry flag: a generate call made while another one runs returns 0 at once without
     * touching the arrays.
     */
    private boolean generationIsActive = false;

    private int currentTable = colorTableOFF;

    /**
     * Sixteen RGB rows on a 0..100 scale (multiplied by 2.55 in initRGBtable); the Sandy branch
     * only reads rows 4 to 13.
     */
    private static int[][] sandy_tab = new int[][]{
            {0, 0, 0}, // black
            {10, 10, 10}, // very dark grey
            {20, 20, 16}, // dark grey
            {26, 24, 20}, // dark grey
            {35, 32, 23}, // dark grey
            {45, 41, 29}, // light grey
            {54, 49, 35}, // light grey
            {63, 57, 41}, // light grey
            {72, 65, 47}, // light grey
            {81, 73, 53}, // light grey
            {90, 81, 59}, // light grey
            {100, 89, 64}, // very light grey
            {100, 95, 73}, // very light grey
            {100, 98, 82}, // very light grey
            {100, 99, 91}, // very light grey
            {100, 100, 100}, // white
    };

    /**
     * Three RGB anchors already on the 0..255 scale; the Signalis branch blends from the first
     * through the second to the third.
     */
    private static int[][] signalis_tab = new int[][]{
            {72, 118, 255}, // blue
            {3, 255, 58}, // green
            {255, 0, 128}, // red
    };

    /**
     * Ring-buffer position where getColorStack resumes scanning the sensor's time data on its next
     * call.
     */
    private static int currIndex = 0;

    /**
     * Shared paints, configured by initPaints before any drawing.
     */
    private static final Paint paintFrame = new Paint();
    private static final Paint paintBackg = new Paint();
    private static final Paint paintTable = new Paint();
    private static final Paint paintHisto = new Paint();
    private static final Paint paintInteg = new Paint();
    private static final Paint paintText = new Paint();
    private static final Paint paintSubst1 = new Paint();
    private static final Paint paintSubst2 = new Paint();

    /**
     * Builds only the color table; paints and stroke sizes still need initPaints and
     * setDisplayMetrics.
     */
    public ColorHandler(int colorTable) {
        initRGBtable(colorTable);

    }

    /**
     * Bins every recorded amplitude of one sensor between that sensor's own min and max, then
     * forms the running sum. Returns the highest bin count, or 0 when another generation is
     * running or the sensor type is -999.
     */
    public int generateHistogram1(int sensorIndex) {
        // Stamped even when the call returns early as busy.
        lastTime = System.currentTimeMillis();
        if (generationIsActive) return 0;
        generationIsActive = true;
        // Indices past the end fall back to the last sensor.
        sensorIndex = Math.min(sensorIndex, Act01_Sensors.seStack.getSize() - 1);
        int sensorType = Act01_Sensors.seStack.getType(sensorIndex);
        int maxValue = 0;
        int histoIndex = 0;
        float absolutValue = 0;
        String locProvider = "";
        SensorData sensorData;
        // For sensor type 0 this selects the providers that count: gps when mapLoc >= 1, net when
        // mapLoc != 1. So 0 keeps net only, 1 keeps gps only, and 2 or more keeps both.
        int mapLoc = FileHandler.mapInt[2];

        if (sensorType != -999) {
            try {
                mutex2.acquire();
                // Only the histogram is cleared; integral is rewritten at the end only when time
                // data exists.
                for (int i = 0; i <= histoMax; i++) {
                    histogram[i] = 0;
                }
                peakAmpli = 0;

                sensorData = Act01_Sensors.seStack.getEntry(sensorIndex);
                peakIndex = histoMax / 2;
                if (sensorData != null) {
                    // Has to run before the binning loop, because the bin formula below reads
                    // absMin and absMax; it applies the same provider filter.
                    initMinMax(sensorIndex); // ermittelt absMin, absMax
                    TimeData timeData = sensorData.timeData;
                    if (timeData != null) {
                        int countTimeEntries = timeData.getCount();
                        for (int value = 0; value < countTimeEntries; value++) {
                            FiveValues fiveValues = timeData.getValues(value);
                            // A null entry ends the scan; later entries are not read.
                            if (fiveValues == null) break;
                            locProvider = fiveValues.provider;
                            if ((sensorType != 0) ||
                                    (locProvider.equals("gps") && mapLoc >= 1) ||
                                    (locProvider.equals("net") && (mapLoc != 1))) {
                                absolutValue = fiveValues.abs;
                                // Example: absMin 10, absMax 20, value 15 gives 500 * 5 / 10 = bin
                                // 250; a value equal to absMax lands in bin 500.
                                histoIndex = (int) (histoMax * (absolutValue - absMin) / (absMax - absMin));
                                if ((histoIndex >= 0) && (histoIndex <= histoMax)) {
                                    histogram[histoIndex]++;
                                    // peakAmpli keeps the amplitude that first raised the top
                                    // count; on a tie the earlier value stays.
                                    if (histogram[histoIndex] > maxValue) {
                                        maxValue = (int) histogram[histoIndex];
                                        peakAmpli = absolutValue; // amplitude für den Spitzenwert
                                    }
                                }
                            }
                        }
                        // Running sum: integral[i] is the number of counted values in bins 0..i.
                        integral[0] = histogram[0];
                        for (int i = 1; i <= histoMax; i++) {
                            integral[i] = integral[i - 1] + histogram[i];
                        }

                    }

                }
            } catch (InterruptedException interruptedException) {
                interruptedException.printStackTrace();
            } finally {
                mutex2.release();
            }
        }

        generationIsActive = false;
        return maxValue;
    }

    /**
     * Bins the positive cells of a grid against the fixed scale threshold1 instead of a measured
     * min and max, capping each bin at threshold2. Afterwards absMin is 0 and absMax holds the
     * largest bin count, which is returned and which ampliToHistoIndex then uses as the upper end
     * of its range.
     */
    public float generateHistogram2(float[][] valueArray, float threshold1, float threshold2) {
        // threshold1: used to normalize to max 500
        // threshold2: upper limit for the count of a single histogram entry
        absHeat = threshold1;
        lastTime = System.currentTimeMillis();
        if (generationIsActive) return 0;
        generationIsActive = true;
        int histoIndex = 0;
        float absolutValue = 0;
        try {
            mutex2.acquire();
            // Both arrays are zeroed here, unlike generateHistogram1.
            for (int i = 0; i <= histoMax; i++) {
                histogram[i] = 0;
                integral[i] = 0;
            }
            peakAmpli = 0;
            absMin = 0;
            absMax = 0.0001f;

            int rows = valueArray.length;
            // Needs at least one row, because the column count is read from row 0.
            int columns = valueArray[0].length;
            // Kept at 1 or more so the bin division below stays defined; absHeat already holds the
            // value as passed.
            threshold1 = Math.max(threshold1, 1);
            for (int row = 0; row < rows; row++) {
                for (int column = 0; column < columns; column++) {
                    absolutValue = valueArray[row][column];
                    // Zero and negative cells are not counted.
                    if (absolutValue > 0) {
                        // Example: threshold1 200 and value 50 give 500 * 50 / 200 = bin 125;
                        // value 300 would give 750, clamped to 500.
                        histoIndex = Math.min((int) (histoMax * absolutValue / threshold1), histoMax);
                        // Bin counts saturate at threshold2.
                        histogram[histoIndex] = Math.min((histogram[histoIndex] + 1), threshold2);
                        absMax = Math.max(absMax, histogram[histoIndex]);
                        peakAmpli = absMax;
                    }


                } // for column
            } // for row
            integral[0] = histogram[0];
            // Bin 0 counts as the last filled bin until a later bin holds a value.
            int lastNonZeroValue = 0;
            for (int i = 1; i <= histoMax; i++) {
                integral[i] = integral[i - 1] + histogram[i];
                // Example: last filled bin 2 with integral 10, next filled bin 6 holding 4, so
                // integral[6] = 14; bins 3, 4, 5 become 11, 12, 13. The curve rises smoothly
                // instead of in a step, and empty bins after the last filled one stay flat.
                if (histogram[i] > 0) {
                    // spread the integral linearly over the empty entries before
                    for (int j = lastNonZeroValue; j <= i; j++) {
                        float integLast = integral[lastNonZeroValue];
                        integral[j] = integLast + (integral[i] - integLast) * (j - lastNonZeroValue) / (i - lastNonZeroValue);
                    }
                    lastNonZeroValue = i;
                }
            }


        } catch (InterruptedException interruptedException) {
            interruptedException.printStackTrace();
        } finally {
            mutex2.release();
        }

        generationIsActive = false;
        return absMax;
    }

    /**
     * Box blur: each positive cell becomes the mean of the (2 * extent + 1)² window around it,
     * clipped at the borders; zero neighbors count in the mean, and cells that are zero or
     * negative stay 0. Example: extent 1, a cell of 9 with eight zero neighbors gives 1.0; at a
     * corner only 4 cells are averaged.
     */
    public float[][] blurArray2(int[][] valueArray, int extent) {
        final int rows = valueArray.length;
        final int columns = valueArray[0].length;
        float blurred[][] = new float[rows][columns];
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < columns; column++) {
                if (valueArray[row][column] > 0) {
                    double sum = 0;
                    double counter = 0;
                    for (int rowi = -extent; rowi <= extent; rowi++) {
                        for (int coli = -extent; coli <= extent; coli++) {
                            if ((row + rowi >= 0) && (row + rowi < rows) &&
                                    (column + coli >= 0) && (column + coli < columns)) {
                                counter += 1;
                                sum += 1 * valueArray[row + rowi][column + coli];
                            }
                        }

                    }
                    blurred[row][column] = (float) (sum / counter);
                }
            }
        }
        return blurred;
    }

    /**
     * Counts nonzero cells; negative values count too.
     */
    public int countOfArray(int valueArray[][]) {
        final int rows = valueArray.length;
        final int columns = valueArray[0].length;
        int count = 0;
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < columns; column++) {
                if (valueArray[row][column] != 0) {
                    count++;
                }
            }
        }
        return count;

    }

    /**
     * Starts at 0, so an array with no positive cell returns 0.
     */
    public int maxOfArray(int valueArray[][]) {
        final int rows = valueArray.length;
        final int columns = valueArray[0].length;
        int currMax = 0;
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < columns; column++) {
                currMax = Math.max(currMax, valueArray[row][column]);
            }
        }
        return currMax;
    }

    /**
     * Only positive cells compete; returns Integer.MAX_VALUE when there are none.
     */
    public int minOfArray(int valueArray[][]) {
        final int rows = valueArray.length;
        final int columns = valueArray[0].length;
        int currMin = Integer.MAX_VALUE;
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < columns; column++) {
                if (valueArray[row][column] > 0) {
                    currMin = Math.min(currMin, valueArray[row][column]);
                }
            }
        }
        return currMin;
    }

    public int countOfArray(float valueArray[][]) {
        final int rows = valueArray.length;
        final int columns = valueArray[0].length;
        int count = 0;
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < columns; column++) {
                if (valueArray[row][column] != 0) {
                    count++;
                }
            }
        }
        return count;

    }

    public float maxOfArray(float valueArray[][]) {
        final int rows = valueArray.length;
        final int columns = valueArray[0].length;
        float currMax = 0;
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < columns; column++) {
                currMax = Math.max(currMax, valueArray[row][column]);
            }
        }
        return currMax;
    }

    public float minOfArray(float valueArray[][]) {
        final int rows = valueArray.length;
        final int columns = valueArray[0].length;
        // With no positive cell the result is Integer.MAX_VALUE as a float.
        float currMin = Integer.MAX_VALUE;
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < columns; column++) {
                if (valueArray[row][column] > 0) {
                    currMin = Math.min(currMin, valueArray[row][column]);
                }
            }
        }
        return currMin;
    }

    /**
     * Caps values in place; values below the threshold stay unchanged.
     */
    public void limitArray(float[][] valueArray, float threshold) {
        final int rows = valueArray.length;
        final int columns = valueArray[0].length;
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < columns; column++) {
                valueArray[row][column] = Math.min(valueArray[row][column], threshold);
            }
        }

    }

    /**
     * Writes the grid transposed, one log line per column with one field per row, blanks for empty
     * cells. The column range needs at least 201 columns, otherwise the index runs out of the
     * array.
     */
    public void showArray(float valueArray[][]) {
        final int rows = valueArray.length;
        final int columns = valueArray[0].length;
        // logs the 201 columns around the middle
        for (int column = columns / 2 + 100; column >= columns / 2 - 100; column--) {
            String rowEntry = "";
            for (int row = 0; row < rows; row++) {
                float currEntry = valueArray[row][column];
                if (currEntry > 0) {
                    rowEntry += String.format(Locale.US, "%4.1f;", currEntry);
                    // die genauen Werte ausdrucken
                } else {
                    rowEntry += "    ;";
                }

            }
            FileHandler.logEntry(TAG + "y;" + column + ";" + rowEntry);
        }

    }

    /**
     * Fractional bin position, clamped to 0..500. Example: absMin 10, absMax 20, value 12.34 gives
     * 123.4.
     */
    private float ampliToHistoIndex(float absolutValue) {
        float histoIndex = (histoMax * (absolutValue - absMin) / (absMax - absMin));
        histoIndex = Math.max(histoIndex, 0);
        histoIndex = Math.min(histoIndex, histoMax);
        return histoIndex;
    }

    /**
     * The color index follows the integral, so bins with many values get a wide share of the
     * table. The integer bin gives the base count, and the fractional part moves toward the next
     * bin only when that step is more than one count. Example: integral[123] 40, integral[124] 50,
     * total 200, position 123.4 gives 44, then 100 * 44 / 200 = 22.
     */
    private int histoIndexToColorIndex(float histoIndex) {
        // nach INTEGRAL des Histogramms
        float colorStart = integral[(int) histoIndex];
        int colorIndex;
        if ((int) histoIndex < histoMax) {
            if ((integral[(int) histoIndex + 1] - colorStart) > 1) {
                colorStart += (integral[(int) histoIndex + 1] - colorStart) * (histoIndex - (int) histoIndex);
            }
        }
        // Max(1, …) keeps an empty histogram from dividing by zero; everything then maps to index
        // 0.
        colorIndex = (int) (RGBmax * colorStart / Math.max(1, integral[histoMax]));
        colorIndex = Math.max(colorIndex, 0);
        colorIndex = Math.min(colorIndex, RGBmax);
        return colorIndex;
    }

    /**
     * The result depends on the latest generated histogram and on absMin and absMax, so a
     * histogram has to be built before colors are requested.
     */
    public int ampliToColorIndex(float absolutValue) {
        return histoIndexToColorIndex(ampliToHistoIndex(absolutValue));
    }

    /**
     * Finds the range of the amplitudes that pass the provider filter; with none it leaves the
     * defaults 0 and 0.0001.
     */
    private void initMinMax(int sensorIndex) {
        boolean firstMinMaxCall = true;
        int sensorType = Act01_Sensors.seStack.getType(sensorIndex);
        int mapLoc = FileHandler.mapInt[2];
        absMin = 0;
        absMax = 0.0001f;

        if (sensorType != -999) {
            SensorData sensorData = Act01_Sensors.seStack.getEntry(sensorIndex);

            if (sensorData != null) {
                TimeData timeData = sensorData.timeData;
                if (timeData != null) {
                    int countTimeEntries = timeData.getCount();
                    boolean ignore;
                    for (int value = 0; value < countTimeEntries; value++) {
                        FiveValues fiveValues = timeData.getValues(value);
                        if (fiveValues == null) break;
                        float absolutValue = fiveValues.abs;
                        if (sensorType == 0) {
                            // Example: with mapLoc 1 a net entry is ignored, while a gps entry is
                            // kept.
                            ignore = (!(fiveValues.provider.equals("gps") && (mapLoc >= 1))) &&
                                    (!(fiveValues.provider.equals("net") && (mapLoc != 1)));

                        } else ignore = false;
                        if (!ignore) {
                            if (firstMinMaxCall) {
                                absMin = absolutValue;
                                // The first kept value opens the range with a 0.0001 span, so
                                // all-equal data still gives a non-zero divisor.
                                absMax = absolutValue + 0.0001f;
                                firstMinMaxCall = false;
                            } else {
                                absMin = Math.min(absMin, absolutValue);
                                absMax = Math.max(absMax, absolutValue);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * For each index j from 0 to 100, the chosen branch produces red, green and blue. They are
     * then clamped to 0..255 and stored opaque.
     */
    public void initRGBtable(int tableMode) {
        currentTable = tableMode;

        int red = 0;
        int green = 0;
        int blue = 0;
        // Hue drops 2.988 before each use: index 0 gets 267.012, wraps below 0 at index 90, and
        // index 100 ends at 328.212.
        float hue = 270;
        float sat = 1;
        float value = 1;
        float x1; // used for tableMode == colorTableSandy
        float x2; // same
        int ix1;
        int ix2;
        float pa, pb, pn;
        for (int j = 0; j < RGBsize; j++) {
            switch (tableMode) {
                case colorTableGrey:
                    // Integer arithmetic gives 10..90 percent, scaled by 2.55: index 0 is 25,
                    // index 100 is 229.
                    red = (int) ((10 + j * 80 / RGBmax) * 2.55f);
                    green = red;
                    blue = red;
                    break;

                case colorTableHSV:
                // Also used for colorTableOFF and for any unknown mode.
                default: // also colorTableOFF
                    hue -= 2.988f;
                    if (hue < 0) hue += 360;
                    int color = Color.HSVToColor(new float[]{hue, sat, value});
                    red = Color.red(color);
                    green = Color.green(color);
                    blue = Color.blue(color);
                    break;

                case colorTableSandy:
                    // Example: j = 50 gives pb = 4 + 50 * 9 / 100 = 8.5, so rows 8 and 9 are mixed
                    // half and half; red becomes (72 + 81) / 2 * 2.55 ≈ 195.
                    pb = 4 + j * ((sandy_tab.length - 3) - 4) / (float) RGBmax; // position between the blobs
                    ix1 = (int) pb;
                    ix2 = Math.min(ix1 + 1, sandy_tab.length - 3);
                    pa = 1 - (pb - ix1); // proportion of previous blob
                    pn = 1 - pa; // proportion of next blob
                    x1 = sandy_tab[ix2][0] * pn;
                    x2 = sandy_tab[ix1][0] * pa;
                    red = (int) ((x1 + x2) * 2.55f);
                    green = (int) ((sandy_tab[ix2][1] * pn + sandy_tab[ix1][1] * pa) * 2.55f);
                    blue = (int) ((sandy_tab[ix2][2] * pn + sandy_tab[ix1][2] * pa) * 2.55f);
                    break;

                case colorTableSignalis:
                    // pb runs from 0 to 2: j = 50 gives exactly the second row, and at j = 100
                    // both indices are row 2, since ix2 is capped.
                    pb = 0 + j * ((signalis_tab.length - 1) - 0) / (float) RGBmax; // position between the blobs
                    ix1 = (int) pb;
                    ix2 = Math.min(ix1 + 1, signalis_tab.length - 1);
                    pa = 1 - (pb - ix1); // proportion of previous blob
                    pn = 1 - pa; // proportion of next blob
                    red = (int) ((signalis_tab[ix2][0] * pn + signalis_tab[ix1][0] * pa));
                    green = (int) ((signalis_tab[ix2][1] * pn + signalis_tab[ix1][1] * pa));
                    blue = (int) ((signalis_tab[ix2][2] * pn + signalis_tab[ix1][2] * pa));
                    break;

                case colorTableRGBlin:
                    // Red is j * 1.2 * 2.55, which exceeds 255 from j = 84 and gets clamped. Blue
                    // falls to 0 near j = 83 and is clamped after that. Green peaks at 255 for j =
                    // 50 and is 0 at both ends.
                    float factor = (float) ((100.0 / RGBmax) * 1.2f);
                    red = (int) (j * factor * 2.55f);
                    green = (int) ((100 - Math.abs(j - RGBmax / 2) * 2.0f) * 2.55f);
                    blue = (int) ((100 - (j * factor)) * 2.55f);
                    break;

                case colorTableRGBcos:
                    // three phase-shifted cosine waves over 4 * PI / 3
                    double angle = 4.1887902047863905 * j / RGBmax;
                    // Each component spans -85.33..256, so the clamp below cuts off both extremes.
                    red = (int) (85.33333333333333 + 170.66666666666666 * Math.cos(angle - 4.2));
                    green = (int) (85.33333333333333 + 170.66666666666666 * Math.cos(angle - 2.1));
                    blue = (int) (85.33333333333333 + 170.66666666666666 * Math.cos(angle));
                    break;




            }
            // Needed because the RGBlin and RGBcos branches go outside 0..255.
            red = Math.max(Math.min(red, 255), 0);
            green = Math.max(Math.min(green, 255), 0);
            blue = Math.max(Math.min(blue, 255), 0);
            RGBtable[j] = Color.argb(255, red, green, blue);
        }
    }

    /**
     * The parameter hides the static currIndex; out-of-range indices take the first or last color.
     */
    public int indexToColor(int currIndex) {
        currIndex = Math.min(Math.max(currIndex, 0), RGBmax);
        return RGBtable[currIndex];
    }


    /**
     * Colors a track segment from locA to locB. Sensors other than type 0 scan their ring buffer
     * from the remembered currIndex. Samples between the two timestamps become interpolated points
     * on the straight line between the ends. The first non-passive sample at or after locB's time
     * colors the end point and becomes the new resume position. Without such a sample the end
     * point gets the substitute paint.
     */
    public ColorStack getColorStack(ExtendedLocation locA, ExtendedLocation locB, int sensorIndex,
                             boolean restart, boolean passtroughPassivePoints, int noPixels) {
        float absVal = 0;
        int colIndex = 0;
        int color = 0;
        FiveValues fiveValues = null;
        long t1 = 0;
        double lon = 0;
        double lat = 0;
        // Mode codes stored in each ColorData; substitution is the fallback.
        final int interpolated = 1;
        final int timebased = 2;
        final int substitution = 3;
        int switchMode = substitution;
        try {
            mutex2.acquire();

            colorStack.clear();

            long t0 = locA.timeStamp;
            long t2 = locB.timeStamp;
            int sensorType = Act01_Sensors.seStack.getType(sensorIndex);
            if (sensorType == 0) {
                switchMode = timebased; // location sensor: color from the altitude of the end point
                absVal = (float) locB.loc.getAltitude();
            } else {
                TimeData timeData = Act01_Sensors.seStack.getEntry(sensorIndex).timeData;
                // Rewinds the scan to the earliest stored entry.
                if (restart) {
                    FiveValues earliestValues = timeData.getEarliestValues();
                    currIndex = (earliestValues != null) ? earliestValues.thisIndex : 0;
                }
                if (timeData != null) {
                    int countTimeEntries = timeData.getCount();
                    if (countTimeEntries > 0) {
                        FiveValues lastValue = timeData.getLast1Values();
                        // maxSize is the ring length used to wrap the index.
                        int timeMapSize = timeData.maxSize;
                        if (lastValue != null) {
                            // t1 is the newest sample time; the loop runs at most countTimeEntries
                            // steps.
                            t1 = lastValue.timeStamp;
                            boolean passivePoint = false;
                            for (int value = 0; value < countTimeEntries; value++) {
                                if (value == 0) {
                                    // start at the remembered index, then run round the ring buffer
                                    colIndex = currIndex;
                                } else {
                                    colIndex++;
                                    if (timeMapSize > 0) colIndex = colIndex % timeMapSize;
                                }
                                fiveValues = timeData.getValues(colIndex);
                                // Skipped entries still use up one step of the loop.
                                if (fiveValues == null) continue;
                                long t = fiveValues.timeStamp;
                                passivePoint = fiveValues.start;
                                // A passive (start) sample at the end time stops the scan without
                                // a color. currIndex then stays put, so the next call rescans from
                                // the same place.
                                if (t >= t2) {
                                    // now manage the end of the requested range
                                    if (!passivePoint) {
                                        switchMode = timebased;
                                        absVal = fiveValues.abs;
                                        currIndex = colIndex;
                                    }
                                    break;
                                } else if (t2 <= t1) {
                                    if ((t >= t0) && passtroughPassivePoints && !locB.start) {
                                        // here get an interpolated point between locA and locB
                                        lat = locA.loc.getLatitude();
                                        lon = locA.loc.getLongitude();
                                        // Example: t0 1000, t2 2000, t 1250 gives 0.25, a quarter
                                        // of the way from A to B.
                                        double coef = (double) (t - t0) / (t2 - t0);
                                        GeoPoint geoP = new GeoPoint(lat + coef * (locB.loc.getLatitude() - lat),
                                                lon + coef * (locB.loc.getLongitude() - lon));
                                        absVal = fiveValues.abs;
                                        color = indexToColor(ampliToColorIndex(absVal));
                                        Paint paint = new Paint();
                                        paint.setStrokeWidth(interpolSize);
                                        paint.setColor(color);
                                        ColorData colorData = new ColorData(geoP, paint,
                                                interpolated, absVal);
                                        colorStack.push(colorData);
                                        switchMode = interpolated;
                                    }
                                } else {
                                    break;
                                }
                            }
                        }
                    }
                }
            }

            Paint paint;
            // The closing point is always placed at locB: in its own color if a matching sample
            // was found, else with the shared substitute paint.
            if (switchMode == timebased) {
                color = indexToColor(ampliToColorIndex(absVal));
                paint = new Paint();
                paint.setStrokeWidth(pixelSize);
                paint.setColor(color);
            } else {
                // The shared static Paint is returned as it is, so changing it affects every
                // substitute point.
                paint = getSubstColor();
                switchMode = substitution;
            }
            GeoPoint geoPoint = new GeoPoint(locB.loc.getLatitude(), locB.loc.getLongitude());
            ColorData colorData = new ColorData(geoPoint, paint, switchMode, absVal);
            colorStack.push(colorData);
        } catch (InterruptedException interruptedException) {
            interruptedException.printStackTrace();
        } finally {
            mutex2.release();
        }
        return colorStack;

    }

    /**
     * The grey table gets the blue substitute paint; every other table gets black.
     */
    public Paint getSubstColor() {
        return (currentTable == colorTableGrey) ? paintSubst1 : paintSubst2;
    }

    /**
     * Recomputes the stroke sizes from the current density, so setDisplayMetrics should come
     * first. Here substSize is pixelSize * 0.5. Example: density 3 gives pixelSize 10, substitute
     * width 5 and interpolated width 7.
     */
    public void initPaints(float textSize) {

        paintFrame.setAntiAlias(true);
        paintFrame.setStrokeWidth(2);
        paintFrame.setColor(Color.BLACK);
        paintFrame.setStyle(Paint.Style.STROKE);
        paintFrame.setTextSize(textSize);

        paintBackg.setAntiAlias(true);
        paintBackg.setStrokeWidth(2);
        paintBackg.setColor(Color.WHITE);
        paintBackg.setStyle(Paint.Style.FILL);
        paintBackg.setAlpha(160);
        paintBackg.setTextSize(textSize);

        paintTable.setStrokeWidth(10);
        paintTable.setColor(Color.BLACK);
        paintTable.setStyle(Paint.Style.FILL);
        paintTable.setTextSize(textSize);

        paintHisto.setStrokeWidth(2);
        paintHisto.setColor(0xFF4876FF);
        paintHisto.setStyle(Paint.Style.STROKE);
        paintHisto.setTextSize(textSize);

        paintInteg.setStrokeWidth(5);
        paintInteg.setColor(0xFFFF0000);
        paintInteg.setStyle(Paint.Style.STROKE);
        paintInteg.setTextSize(textSize);

        paintText.setAntiAlias(true);
        paintText.setStrokeWidth(1);
        paintText.setColor(Color.BLACK);
        paintText.setStyle(Paint.Style.FILL);
        paintText.setTextSize(textSize);

        pixelSize = pixelInit * density / 3;
        substSize = pixelSize * substFactor;
        interpolSize = pixelSize * interpolFactor;

        paintSubst1.setStrokeWidth(substSize);
        paintSubst1.setColor(0xFF4876FF);
        paintSubst1.setStyle(Paint.Style.FILL);
        paintSubst1.setTextSize(textSize);

        paintSubst2.setStrokeWidth(substSize);
        paintSubst2.setColor(Color.BLACK);
        paintSubst2.setStyle(Paint.Style.FILL);
        paintSubst2.setTextSize(textSize);


    }

    public void setDisplayMetrics(DisplayMetrics dm) {
        // The average of the x and y dpi is only logged.
        densityDpi = (dm.xdpi + dm.ydpi) / 2;
        density = dm.density;

        FileHandler.logEntry(TAG + "densityDpi;" + densityDpi + ";density;" + density);
        // Example: density 2.625 gives pixelSize 8.75 and 6.125 for both derived sizes. The
        // substitute paints keep their stroke width until initPaints runs again.
        pixelSize = pixelInit * density / 3;
        substSize = pixelSize * interpolFactor;
        interpolSize = pixelSize * interpolFactor;

    }

    // for pictureInPicture()
    private String textFormat(float value, Paint paint, float maxWidth, String format) {
        // Reads the decimal count from format, then tries fewer and fewer decimals until the text
        // is narrower than maxWidth. It returns "--" if even 0 decimals are too wide. A format
        // with no '.' or 'f' starts at 0 decimals.
        String s;
        Rect r = new Rect();
        int iDecimals = 0;
        String[] format0 = format.split("[.f]+"); // split %1.3f => {"%1", "3"}
        if (format0.length > 1) {
            iDecimals = Integer.parseInt(format0[1]);
        }
        for (int decimals = iDecimals; decimals >= 0; decimals--) {
            String dataFormat = "%1." + decimals + "f";
            s = String.format(Locale.US, dataFormat, value);
            paint.getTextBounds(s, 0, s.length(), r);
            if (r.width() < maxWidth) {
                return s;
            }
        }

        return "--";
    }

    public void pictureInPicture(Canvas canvas, RectF rect, float textSize, int currSensor) {
        // 5% side margins; the top keeps 3.6 text heights free for the labels and the two color
        // strips.
        float rightMargin = (rect.right - rect.left) * 0.05f;
        float leftMargin = rightMargin;
        float bottomMargin = textSize * 1.2f;

        float top = rect.top + 3.6f * textSize;
        float bottom = rect.bottom - bottomMargin;
        float left = rect.left + leftMargin;
        float right = rect.right - rightMargin;
        RectF frame2 = new RectF(left, top, right, bottom);
        canvas.drawRect(rect, paintBackg);
        canvas.drawRect(rect, paintFrame);
        canvas.drawRect(frame2, paintFrame);
        try {
            mutex2.acquire();
            float colorMax = 0;
            int cMax = 250;
            // Finds the highest bin, the first one on a tie; with an empty histogram cMax stays
            // 250.
            for (int i = 0; i <= histoMax; i++) {
                if (histogram[i] > colorMax) {
                    colorMax = histogram[i];
                    cMax = i;
                }
            }
            peakIndex = cMax;

            for (int i = 1; i <= histoMax; i++) {
                // Bin i maps linearly from left to right; heights are scaled so the peak bin
                // reaches the top of the frame.
                float horz = left + (i - 1) * (right - left) / histoMax;
                float actHorz = left + i * (right - left) / histoMax;
                float ord = bottom - histogram[i - 1] * (bottom - top) / colorMax;
                float ord2 = bottom - histogram[i] * (bottom - top) / colorMax;
                // Logs a line for every segment with an end above y = 1000.
                if ((ord < 1000) || (ord2 < 1000))
                    FileHandler.logEntry(TAG + "table 1" + ";i;" + i + ";y1;" + (int) ord + ";y2;" + (int) ord2);

                canvas.drawLine(horz, ord, actHorz, ord2, paintHisto);
                // Normalized by the total, so the red curve ends at the top-right corner.
                float ord3 = bottom - integral[i - 1] * (bottom - top) / Math.max(1, integral[histoMax]);
                float act3 = bottom - integral[i] * (bottom - top) / Math.max(1, integral[histoMax]);
                canvas.drawLine(horz, ord3, actHorz, act3, paintInteg);
            }

            SensorData sensorData = Act01_Sensors.seStack.getEntry(currSensor);
            String dataFormat = sensorData.format;
            // Type 9 shows five decimals; tables from Sandy on show integers and hide the peak
            // label.
            if (sensorData.type == 9) {
                dataFormat = "%1.5f";
            }
            if (currentTable >= colorTableSandy) dataFormat = "%1.0f";
            String value = String.format(Locale.US, dataFormat, peakAmpli);
            Rect r = new Rect();
            paintText.getTextBounds(value, 0, value.length(), r);
            int valueHalf = r.width() / 2;
            // pos Value
            float posNumberX = cMax / (float) histoMax * (right - left) + left;
            float posNumberY = top + 1.0f * textSize; // Text
            float amountY = top - 0.2f * textSize; // Anzahl
            float textY = bottom + 1.0f * textSize;

            if (posNumberX - valueHalf < left) {
                posNumberX = left + valueHalf + textSize * 0.3f;
            }
            if (posNumberX + valueHalf > right) {
                posNumberX = right - valueHalf - textSize * 0.3f;
            }

            paintText.setTextAlign(Paint.Align.CENTER);
            if (currentTable < colorTableSandy) {
                canvas.drawText(value, posNumberX, posNumberY, paintText);
            }
            // Shows "highest bin count/number of entries" above the frame.
            value = (int) colorMax + "/" + (sensorData.timeData.getCount());
            paintText.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(value, left, amountY, paintText);
            // put outer values
            float frameWidth = 0.475f * (right - left);
            value = textFormat(absMin, paintText, frameWidth, dataFormat);
            paintText.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(value, left, textY, paintText);
            float maxAmpli = absMax;
            // From Sandy on, the right label shows absHeat, the scale passed to
            // generateHistogram2.
            if (currentTable >= colorTableSandy) maxAmpli = absHeat;
            value = textFormat(maxAmpli, paintText, frameWidth, dataFormat);
            paintText.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(value, right, textY, paintText);

            // upper strip: colors of evenly spaced amplitudes
            float lineBottomY = amountY - 0.9f * textSize;
            float lineTopY = lineBottomY - textSize;
            // Steps through 101 evenly spaced amplitudes from absMin to absMax, so the strip shows
            // the equalized color mapping.
            float stepAmpli = (absMax - absMin) / RGBmax;
            float ampli = absMin;
            for (int i = 0; i < RGBsize; i++) {
                float horz = i * (right - left) / RGBmax + left;
                int color = indexToColor(ampliToColorIndex(ampli));
                paintTable.setColor(color);
                Rect rect1 = new Rect((int) horz, (int) lineTopY,
                        (int) ((right - left) / RGBmax + horz), (int) lineBottomY);
                canvas.drawRect(rect1, paintTable);
                ampli += stepAmpli;
            }

            // lower strip: the plain color table
            lineBottomY = lineTopY - 0.2f * textSize;
            lineTopY = lineBottomY - textSize;
            // Table entries 0..100 taken directly, for comparison with the equalized strip.
            for (int i = 0; i < RGBsize; i++) {
                float horz = i * (right - left) / RGBmax + left;
                int color = indexToColor(i);
                paintTable.setColor(color);
                Rect rect1 = new Rect((int) horz, (int) lineTopY,
                        (int) ((right - left) / RGBmax + horz), (int) lineBottomY);
                canvas.drawRect(rect1, paintTable);
            }

        } catch (InterruptedException interruptedException) {
            interruptedException.printStackTrace();
        } finally {
            mutex2.release();
        }

    }
}
