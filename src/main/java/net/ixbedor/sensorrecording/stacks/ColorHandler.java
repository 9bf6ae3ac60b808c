/*
 * Turns sensor amplitudes into track colours by histogram equalisation and draws a small histogram
 * panel. generateHistogram bins the eligible samples' abs values into 501 bins between absMin and
 * absMax and builds a running sum; ampliToColorIndex then maps an amplitude through that running
 * sum to one of 101 entries of the per-instance RGBtable, so value ranges dense with samples get
 * more distinct colours. getColorStack uses this to fill a shared static ColorStack with coloured
 * map points for one track step, and pictureInPicture draws the histogram, its running sum and two
 * palette bars. The histogram, range, peak and stack are static, shared by all instances and
 * guarded by the single-permit semaphore mutex2; generateHistogram should run before colours are
 * read, and initPaints before drawing, since the paints and stroke sizes come from it.
 */
package net.ixbedor.sensorrecording.stacks;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.util.Locale;
import java.util.concurrent.Semaphore;

import net.ixbedor.sensorrecording.Act01_Sensors;
import net.ixbedor.sensorrecording.functions.FourValues;
import net.ixbedor.sensorrecording.handlers.FileHandler;
import net.ixbedor.sensorrecording.views.ExtendedLocation;
import net.ixbedor.sensorrecording.views.TimeData;

import org.osmdroid.util.GeoPoint;

public class ColorHandler {


    /**
     * Single permit, so generateHistogram, getColorStack and pictureInPicture each hold the shared
     * histogram, range, peak and colour stack exclusively while they run; each releases it in a
     * finally block.
     */
    static private Semaphore mutex2 = new Semaphore(1);


    //
    // statics
    //

    static public final int colorTableOFF = 0;
    /**
     * Table ids selected in initRGBtable; any id without its own case, colorTableOFF included,
     * takes the HSV branch there.
     */
    static public final int colorTableGrey = 1;
    static public final int colorTableHSV = 2;
    static public final int colorTableRGBlin = 3;
    static public final int colorTableRGBcos = 4;


    /**
     * Throttle for generateHistogram: a call within minTime (200 ms) of the last accepted one
     * returns at once, and a call while another is running is dropped.
     */
    static private boolean generationIsActive = false;
    static private long    lastTime = 0;
    static private final long    minTime = 200;
    /**
     * Ring-buffer position where getColorStack starts its scan; it moves to each sample that
     * colours an end point, so successive calls continue from there instead of from the oldest
     * sample.
     */
    static private int currIndex = 0; // latest index

    /**
     * Colour indices run 0..RGBmax, giving 101 table entries.
     */
    public final static int RGBmax = 100;
    private final static int RGBsize = RGBmax + 1;             // number of colors

    /**
     * Histogram bins run 0..histoMax, so absMin falls in bin 0 and absMax in bin 500.
     */
    private final static int histoMax = 500;
    private final static int histoSize = histoMax + 1;

    /**
     * Base stroke width; initPaints scales it to pixelSize = density * pixelInit / 3, e.g. 8 at
     * density 2 and 12 at density 3.
     */
    static public final float pixelInit = 12.0f;

    /**
     * Stroke factors relative to pixelSize: interpolated points use 0.7 and, once initPaints has
     * run, substitute-colour points use 0.5.
     */
    static public final float interpolFactor = 0.7f;
    static public final float substFactor = 0.5f;


    /**
     * Single shared stack: getColorStack clears and refills this same object on every call and
     * returns it, so a caller's earlier result changes with the next call.
     */
    static private final ColorStack colorStack = new ColorStack();

    //
    // privates
    //

    private final int[] RGBtable = new int[RGBsize];
    private int currentTable = 0;

    /**
     * Amplitude range mapped onto the histogram and recomputed by initMinMax2; absMax starts
     * 0.0001 above absMin, giving a nonzero divisor absMax - absMin for the default range.
     */
    private static float absMin = 0.f;
    private static float absMax = 0.0001f;

    /**
     * histogram counts samples per bin; integral[i] is the sum of histogram[0..i], so
     * integral[histoMax] is the number of samples binned.
     */
    private static final int[] histogram = new int[histoSize];
    private static final int[] integral = new int[histoSize];
    /**
     * maxHisto is the largest bin count, peakIndex that bin and peakAmpli the amplitude of the
     * sample that first reached that count; the peak is reset to the middle bin before each
     * rebuild.
     */
    private static        int maxHisto     = 0;
    private static        float peakAmpli  = 0;
    private static int   peakIndex   = histoSize/2;


    // for pictureInPicture

    private static final Paint paintFrame = new Paint();
    private static final Paint paintBackg = new Paint();
    private static final Paint paintTable = new Paint();
    private static final Paint paintHisto = new Paint();
    private static final Paint paintInteg = new Paint();
    private static final Paint paintText  = new Paint();
    private static final Paint paintSubst1  = new Paint();
    private static final Paint paintSubst2  = new Paint();

    /**
     * Display scale defaults used until setDisplayMetrics runs; density feeds pixelSize in
     * initPaints.
     */
    private static float densityDpi = 300.0f;
    private static float density = 2.0f;
    /**
     * Initial sizes assume density 2: pixelSize 8, with substSize and interpolSize 5.6 until
     * initPaints recomputes them.
     */
    private static float pixelSize = 2.0f * pixelInit / 3.0f;
    private static float substSize = pixelSize * interpolFactor;
    private static float interpolSize = pixelSize * interpolFactor;



    //
    // constructors
    //

    public ColorHandler(Context context, int colorTableId) {

        // Without a context the static density defaults remain; with one, the display metrics are
        // written to statics shared by all instances.
        if (context != null) {
            setDisplayMetrics(context);
        }

        // Each instance builds its own palette from the requested table.
        initRGBtable(colorTableId);
    }


    //
    // private functions
    //

    private void initMinMax2(int sensorIndex) {

        // Recomputes absMin and absMax from the abs values of the chosen sensor's samples. For
        // sensor type 0 only samples passing the provider filter count: mapMode 0 accepts only
        // "net", 1 only "gps", 2 or more both; firstHit marks the first accepted sample, which
        // seeds the range. Other sensor types seed from index 0.
        boolean firstHit = true;
        int sensorType = Act01_Sensors.seStack.getType(sensorIndex);

        int mapMode = FileHandler.mapInt[2];

        // Reset first, so each early return below leaves the range at 0 .. 0.0001.
        absMin = 0.f;
        absMax = 0.0001f;

        // Type -999 is treated as having no data.
        if (sensorType == -999) return;

        SensorData entry = Act01_Sensors.seStack.getEntry(sensorIndex);
        if (entry == null) return;

        TimeData timeData = entry.timeData;
        if (timeData == null) return;

        int countEntries = timeData.getCount();

        for (int index = 0; index < countEntries; index++) {

            FourValues values = timeData.getValues(index);
            // A null sample ends the scan; later entries are not read.
            if (values == null) break;

            float abs = values.abs;
            if (sensorType == 0) {
                String provider = values.provider;
                if ((provider.equals("gps") && mapMode >= 1) ||
                        (provider.equals("net") && mapMode != 1)) {

                    if (firstHit) {
                        firstHit = false;
                        absMin = abs;
                        // Seeding absMax 0.0001 above the first value widens a range of equal
                        // values, e.g. 5.0 to 5.0001.
                        absMax = abs + 0.0001f;
                    } else {
                        absMin = Math.min(absMin, abs);
                        absMax = Math.max(absMax, abs);
                    }
                }
            } else {
                if (index == 0) {
                    absMin = abs;
                    absMax = absMin + 0.0001f;
                } else {
                    absMin = Math.min(absMin, abs);
                    absMax = Math.max(absMax, abs);
                }
            }
        }
    }


    private void setDisplayMetrics(Context context) {

        WindowManager wm = (WindowManager) context.getSystemService(context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        // densityDpi averages horizontal and vertical dpi; density is the scale factor that
        // initPaints uses for stroke sizes.
        densityDpi = (outMetrics.xdpi + outMetrics.ydpi) / 2.0f;

        density = outMetrics.density;

    }

    /**
     * Formats value with as many decimals as floatFormat asks for, dropping one at a time until
     * the text is narrower than maxWidth, and returns "--" if even zero decimals do not fit;
     * "%1.3f" with 12.3456 tries "12.346", then "12.35", "12.3", "12".
     */
    private String textFormat(float value, Paint paint, float maxWidth, String floatFormat) {

        Rect bounds = new Rect();

        // Splitting on dots and f's takes the precision from the second field: "%1.3f" gives
        // ["%1", "3"], so 3; a format with no dot yields a single field and precision 0. The
        // second field must be digits for parseInt.
        String[] fields = floatFormat.split("[.f]+");

        int precision = 0;
        if (fields.length > 1) precision = Integer.parseInt(fields[1]);

        String valueStr = "";
        while (precision >= 0) {
            String format = "%1." + precision + "f";
            valueStr = String.format(Locale.US, format, value);

            paint.getTextBounds(valueStr, 0, valueStr.length(), bounds);
            if (bounds.width() < maxWidth) break;
            precision -= 1;
        }
        if (precision < 0) valueStr = "--";
        return valueStr;
    }


    /**
     * Maps absMin to bin 0 and absMax to bin 500 linearly, clamped to that range; with absMin 0
     * and absMax 10, amplitude 2.5 gives 125.0 and 12 gives 500.
     */
    private float ampliToHistoIndex(float amplitude) {

        float index = (amplitude - absMin) * (float) histoMax / (absMax - absMin);

        return Math.min(Math.max(index, 0), histoMax);
    }

    /**
     * Reads the running sum at a fractional bin and scales it to a colour index, so each colour
     * covers roughly the same number of samples. It interpolates between bins only when the next
     * bin adds more than one sample. Example: integral[125] = 40, integral[126] = 50, total 200,
     * input 125.5 gives 45, then 45 * 100 / 200 = 22.5, cut to 22. The input must lie in
     * 0..histoMax, as ampliToHistoIndex ensures.
     */
    private int histoIndexToColorIndex(float floatIndex) {

        int intIndex = (int) floatIndex;

        float localValue = integral[intIndex];
        if (intIndex < histoMax && integral[intIndex + 1] - integral[intIndex] > 1) {

            float factor = floatIndex - (float) intIndex;
            localValue = localValue + (((float) integral[intIndex + 1]) - localValue) * factor;
        }
        // At least 1, so an empty histogram divides by 1 and maps every amplitude to colour 0.
        float maxValue = Math.max(1, integral[histoMax]);

        int colorIndex = (int) (localValue * (float) (RGBmax) / maxValue);

        return Math.min(Math.max(colorIndex, 0), RGBmax);
    }

    private int ampliToColorIndex(float amplitude) {
        return histoIndexToColorIndex(ampliToHistoIndex(amplitude));
    }


    //
    // public functions
    //

    public void initRGBtable(int table) {

        // Fills all 101 RGBtable entries for the chosen table; no lock is taken, since the table
        // belongs to this instance.
        currentTable = table;

        // HSV start hue; it is lowered by delta before each entry, so entry 0 has hue 267.012 and
        // after 101 steps it wraps past 0 to about 328.2, covering about 301.8 degrees.
        float hue = 270.f; // cos(hue/360*6.2831) == 0
        float delta = 2.988f;

        int red, green, blue, alpha = 255, RGB;

        for (int i = 0; i < RGBsize; i++) {

            switch (table) {
                case colorTableRGBcos: {
                    // theta runs from 0 to about 4.19 rad across the table; three cosines shifted
                    // by 2.1 rad, scaled by 512/3 and offset by 256/3 span about -85..256 before
                    // clamping, e.g. blue at i = 0 is 256 and is cut to 255.
                    double theta = 2.0 * Math.PI / 1.5 * (double) i / (double) RGBmax;
                    red = (int) (Math.cos(theta - 4.2) * 512.0 / 3.0 + 256.0 / 3.0);
                    green = (int) (Math.cos(theta - 2.1) * 512.0 / 3.0 + 256.0 / 3.0);
                    blue = (int) (256.0 / 3.0 + Math.cos(theta) * 512.0 / 3.0);
                    break;
                }
                case colorTableGrey: {
                    // Integer division comes first: i = 50 gives 40 + 10 = 50, times 2.55 is 127;
                    // the range is 25 at i = 0 to 229 at i = 100.
                    blue = green = red = (int) ((i * 80 / 100 + 10) * 2.55f);
                    break;
                }
                case colorTableRGBlin: {
                    // Red rises with 1.2 * i and passes 255 near i = 84, where blue turns
                    // negative, and green peaks at 255 for i = 50; the clamp below cuts these
                    // overshoots.
                    float d = i * 1.2f;
                    red = (int) (2.55f * d);
                    green = (int) (2.55f * (100 - Math.abs(i - 50) * 2.0f));
                    blue = (int) (2.55f * (100 - d));
                    break;
                }
                default: { // colorTableHSV
                    hue -= delta;
                    if (hue < 0) hue += 360;
                    float hsv[] = new float[]{hue, 1, 1};   // hue 0 ... 360, sat 0 ... 1, val 0 ... 1
                    RGB = Color.HSVToColor(hsv);
                    red = Color.red(RGB);
                    green = Color.green(RGB);
                    blue = Color.blue(RGB);
                    break;
                }
            }

            // solid colors only

            red = Math.min(red, 255);
            // Channels are clamped to 0..255 because the cosine and linear tables overshoot both
            // ends.
            green = Math.min(green, 255);
            blue = Math.min(blue, 255);

            red = Math.max(red, 0);
            green = Math.max(green, 0);
            blue = Math.max(blue, 0);

            // Alpha is fixed at 255, so every entry is opaque.
            RGBtable[i] = Color.argb(alpha, red, green, blue);
        }
    }


    /**
     * Rebuilds the histogram, its running sum and the peak for one sensor under the lock. The
     * range is recomputed first with the same provider filter as the binning, so samples land in
     * bins 0..500.
     */
    public void generateHistogram(int sensorIndex) {

        long now = System.currentTimeMillis();
        // lastTime advances even when the call is then dropped as redundant, so a dropped call
        // also starts a new 200 ms window.
        if (now - lastTime < minTime) return;
        lastTime = now;

        if (generationIsActive) {
            return; // ignore redundant request
        }
        generationIsActive = true;

        // Clamps the index to the last stack entry.
        sensorIndex = Math.min(sensorIndex, Act01_Sensors.seStack.getSize()-1); // safety first
        int sensorType = Act01_Sensors.seStack.getType(sensorIndex);
        int mapMode = FileHandler.mapInt[2];

        if (sensorType != -999) {
            try {
                mutex2.acquire();

                for (int i = 0; i < histoSize; i++) histogram[i] = 0;

                maxHisto = 0;
                // The peak defaults to the middle bin with amplitude 0 when no sample is counted.
                peakIndex = histoMax / 2;
                peakAmpli = 0.f;
                int histoIndex = 0;

                SensorData entry = Act01_Sensors.seStack.getEntry(sensorIndex);
                if (entry != null) {

                    // initMinMax2 writes absMin and absMax while this call holds the lock.
                    initMinMax2(sensorIndex);

                    TimeData timeData = entry.timeData;
                    if (timeData != null) {

                        int countEntries = timeData.getCount();

                        for (int index = 0; index < countEntries; index++) {

                            FourValues values = timeData.getValues(index);
                            if (values == null) break;

                            String provider = values.provider;
                            // Non-location sensors count every sample; location samples use the
                            // same mapMode filter as initMinMax2.
                            if (sensorType != 0 ||
                                    (provider.equals("gps") && mapMode >= 1) ||
                                    (provider.equals("net") && mapMode != 1)) {

                                float abs = values.abs;
                                // With absMin 0 and absMax 10, abs 7.37 gives 368.5, cut to bin
                                // 368; the range check drops anything the cast puts outside
                                // 0..500.
                                float dHistograms = (abs - absMin) * (float) histoMax / (absMax - absMin);
                                histoIndex = (int) dHistograms;

                                if (histoIndex >= 0 && histoIndex <= histoMax) {
                                    histogram[histoIndex]++;
                                    // Strictly greater, so among bins with equal counts the one
                                    // that got there first stays the peak.
                                    if (histogram[histoIndex] > maxHisto) {
                                        maxHisto = histogram[histoIndex];
                                        peakAmpli = abs;
                                        peakIndex = histoIndex;
                                    }
                                }
                            }
                        }

                        // integral[i] = integral[i-1] + histogram[i]; bins 3, 0, 5 give 3, 3, 8.
                        for (int i = 0; i < histoSize; i++) {
                            if (i == 0) {
                                integral[i] = histogram[i];
                            } else {
                                integral[i] = integral[i-1] + histogram[i];
                            }
                        }
                    }
                }

            } catch (InterruptedException e) {
                e.printStackTrace();
            } finally {
                mutex2.release();
            }
        }
        // Cleared on every path past the guard, the -999 case included, so the next call can run.
        generationIsActive = false;
    }


    /**
     * Builds the coloured points for the track step ending at pointB and returns the shared
     * colorStack; pointA's timestamp starts the interval and pointB's ends it. Location sensors
     * colour pointB by its altitude; other sensors scan the ring buffer from currIndex, colour
     * pointB by the first sample at or after its time, and with doInterpolate push points for
     * samples between the two times. pointB is pushed last with code 2 for a sensor colour or 3
     * for the substitute paint; interpolated points carry code 1.
     */
    public ColorStack getColorStack(ExtendedLocation pointA, ExtendedLocation pointB
            , int sensorIndex, boolean searchEarliest, boolean doInterpolate, int getFromStack) {

        int colorTo = Color.BLACK;
        Paint paint;
        float amplitude = 0;
        GeoPoint geoPointT;
        ColorData colorData;

        long startTimeStamp = System.currentTimeMillis();

        try {
            mutex2.acquire();

            // clear

            colorStack.clear();

            // entry

            long currTime = pointA.timeStamp;
            long prevTime = pointB.timeStamp;


            // 3 means no sample found yet, 2 a sensor colour for pointB, 1 that an interpolated
            // point was pushed; anything but 2 falls to the substitute paint below.
            int colorIndex = 3;

            if (Act01_Sensors.seStack.getType(sensorIndex) == 0) {

                // For location sensors the altitude of pointB is the amplitude fed into the
                // histogram mapping.
                amplitude = (float) pointB.loc.getAltitude();
                colorIndex = 2;

            } else {

                TimeData timeData = Act01_Sensors.seStack.getEntry(sensorIndex).timeData;

                // searchEarliest restarts the scan at the oldest stored sample; otherwise it
                // resumes at currIndex from the previous call.
                if (searchEarliest) {

                    // get earliest pixel index

                    FourValues values = timeData.getEarliestValues();
                    currIndex = (values == null) ? 0 : values.thisIndex;
                }

                if (timeData != null) {

                    int numValues = timeData.getCount();
                    if (numValues > 0) {
                        // The newest sample's timestamp decides below whether any sample later
                        // than pointB exists.
                        FourValues valuesX = timeData.getLast1Values();
                        int maxIndex = timeData.maxSize;
                        if (valuesX != null) {
                            long newestTs = valuesX.timeStamp;
                            int index = 0;

                            BREAK_FOR:
                            for (int i = 0; i < numValues; i++) {

                                // Walks numValues entries around the ring from currIndex, wrapping
                                // modulo maxSize; null slots are skipped.
                                if (i == 0) {
                                    index = currIndex;
                                } else {
                                    index++;
                                    if (maxIndex > 0) index %= maxIndex;
                                }

                                FourValues values = timeData.getValues(index);
                                if (values == null) continue;

                                long timeStamp = values.timeStamp;
                                boolean startFlag = values.start;

                                // First sample at or after pointB's time: it colours pointB unless
                                // flagged as a start, and the scan stops either way; currIndex
                                // moves only when the sample is used.
                                if (timeStamp >= prevTime) {

                                    if (!startFlag) {

                                        currIndex = index;

                                        amplitude = values.abs;
                                        colorIndex = 2;
                                    }

                                    break BREAK_FOR;

                                } else if (prevTime <= newestTs) {

                                    // Reached only while pointB is no newer than the newest
                                    // sample; samples from pointA's time on are placed along the
                                    // segment.
                                    if (timeStamp >= currTime && doInterpolate && !pointB.start) {

                                        double latAver1 = pointA.loc.getLatitude();
                                        double lonAver1 = pointA.loc.getLongitude();
                                        double latAver2 = pointB.loc.getLatitude();
                                        double lonAver2 = pointB.loc.getLongitude();

                                        // Fraction of the way from pointA to pointB by time;
                                        // currTime 1000, prevTime 2000 and a sample at 1250 give
                                        // 0.25, a quarter of the way in latitude and longitude.
                                        double part = (double) (timeStamp - currTime) / (double) (prevTime - currTime);

                                        geoPointT = new GeoPoint(
                                                latAver1 + (latAver2 - latAver1) * part,
                                                lonAver1 + (lonAver2 - lonAver1) * part
                                        );
                                        float abs = values.abs;
                                        amplitude = abs;
                                        colorTo = indexToColor(ampliToColorIndex(abs));

                                        // Interpolated points use interpolSize, thinner than the
                                        // end point's pixelSize.
                                        paint = new Paint();
                                        paint.setStrokeWidth(interpolSize);
                                        paint.setColor(colorTo);
                                        colorData = new ColorData(geoPointT, paint, 1, abs);
                                        colorStack.push(colorData);
                                        colorIndex = 1;
                                    }
                                }
                                else {
                                    // first stacked timeStamp
                                    break BREAK_FOR;
                                }
                            }
                        }
                    }
                }
            }

            // bottom section

            if (colorIndex == 2) {

                // A matched sample gives a colour from the equalised table at full pixelSize;
                // otherwise, including after interpolation alone, pointB gets the substitute paint
                // and code 3.
                colorTo = indexToColor(ampliToColorIndex(amplitude));
                paint = new Paint();

                paint.setStrokeWidth(pixelSize);
                paint.setColor(colorTo);

            } else {

                paint = getSubstColor();
                colorIndex = 3;
            }

            // pointB is pushed after any interpolated points.
            geoPointT = new GeoPoint(pointB.loc.getLatitude(), pointB.loc.getLongitude());
            colorData = new ColorData(geoPointT, paint, colorIndex, amplitude);
            colorStack.push(colorData);

            long stopTimeStamp = System.currentTimeMillis(); // debugger breakpoint

        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            mutex2.release();
        }
        return colorStack;
    }


    public Paint getSubstColor() {

        // Grey tables get the blue substitute paint, all others the black one.
        return currentTable == colorTableGrey ? paintSubst1 : paintSubst2;
    }


    public int indexToColor(int index) {
        // Out-of-range indices are clamped to 0..100 rather than failing.
        index = Math.min(Math.max(index, 0), RGBmax);
        return RGBtable[index];
    }


    public void initPaints(float textSize) {


        // Sets up every static paint for the panel and the substitute colours and recomputes the
        // stroke sizes from the current density; call it after setDisplayMetrics so density is the
        // display's.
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
        paintInteg.setColor(Color.RED);
        paintInteg.setStyle(Paint.Style.STROKE);
        paintInteg.setTextSize(textSize);

        paintText.setAntiAlias(true);
        paintText.setStrokeWidth(1);
        paintText.setColor(Color.BLACK);
        paintText.setStyle(Paint.Style.FILL);
        paintText.setTextSize(textSize);

        // E.g. density 3 gives pixelSize 12, substSize 6 and interpolSize 8.4.
        pixelSize = density * pixelInit / 3.0f;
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

    public void pictureInPicture(Canvas canvas, RectF rectShape, float textSize, int sensorIndex) {

        // draw the histogram

        float histogramSurr = 0.05f;
        // Lays out the panel with a 5% margin on each side, 3.6 text heights at the top for the
        // two palette bars and the peak label, and 1.2 at the bottom for the min and max labels; a
        // 400-pixel wide shape plots across 20..380.
        float histogramContF = (rectShape.right - rectShape.left) * histogramSurr;

        float xmin = rectShape.left + histogramContF;
        float xmax = rectShape.right - histogramContF;
        float ymin = rectShape.top + 3.6f * textSize;
        float ymax = rectShape.bottom - 1.2f * textSize;

        RectF rectPalette = new RectF(xmin, ymin, xmax, ymax);

        canvas.drawRect(rectShape, paintBackg);
        canvas.drawRect(rectShape, paintFrame);
        canvas.drawRect(rectPalette, paintFrame);

        try {
            mutex2.acquire();

            // Polylines over the 501 bins: the histogram scaled so maxHisto reaches the top, and
            // the running sum scaled so its total, at least 1, reaches the top.
            for (int i = 1; i < histoSize; i++) {
                float x0 = xmin + ((xmax - xmin) * (i - 1) / histoMax);
                float x1 = xmin + ((xmax - xmin) * (i) / histoMax);
                float v0 = ((float) histogram[i - 1] * (ymax - ymin)) / (float) maxHisto;
                float v1 = ((float) histogram[i] * (ymax - ymin)) / (float) maxHisto;
                canvas.drawLine(x0, ymax - v0, x1, ymax - v1, paintHisto);

                v0 = ((float) integral[i - 1] * (ymax - ymin)) / (float)Math.max(1, integral[histoMax]);
                v1 = ((float) integral[i] * (ymax - ymin)) / (float) Math.max(1, integral[histoMax]);
                canvas.drawLine(x0, ymax - v0, x1, ymax - v1, paintInteg);
            }

            SensorData entry = Act01_Sensors.seStack.getEntry(sensorIndex);
            String floatFormat = entry.format;
            int sensorType = entry.type;

            // Sensor type 9 is labelled with five decimals instead of its own format.
            if (sensorType == 9) floatFormat = "%1.5f";

            String amplitudeStr = String.format(Locale.US, floatFormat, peakAmpli);

            Rect bounds = new Rect();
            paintText.getTextBounds(amplitudeStr, 0, amplitudeStr.length(), bounds);
            int halfTextWidth = bounds.width() / 2;
            // The peak label sits centred over the peak bin and is shifted inward when half its
            // width would cross xmin or xmax.
            float peakIndexX = (float) peakIndex / (float) histoMax * (xmax - xmin) + xmin;
            float peakIndexY = ymin - 0.2f * textSize;

            if (peakIndexX - (float) halfTextWidth < xmin) peakIndexX = xmin + (float) halfTextWidth;
            if (peakIndexX + (float) halfTextWidth > xmax) peakIndexX = xmax - (float) halfTextWidth;

            paintText.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(amplitudeStr, peakIndexX, peakIndexY, paintText);

            // draw count, min and max

            amplitudeStr = String.valueOf(maxHisto) + "/" +
                    String.valueOf(entry.timeData.getCount());
            // Top-left label: the peak bin's count over the number of stored samples, e.g.
            // 42/1000.
            paintText.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(amplitudeStr, xmin, ymin + 1.0f * textSize, paintText);

            // Min and max labels may each take 47.5% of the width, so together they leave a gap at
            // the centre; textFormat drops decimals until each fits.
            float valueMaxWidth = (xmax - xmin) * 0.475f;
            amplitudeStr = textFormat(absMin, paintText, valueMaxWidth, floatFormat);
            paintText.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(amplitudeStr, xmin, ymax + 1.0f * textSize, paintText);

            amplitudeStr = textFormat(absMax, paintText, valueMaxWidth, floatFormat);
            paintText.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(amplitudeStr, xmax, ymax + 1.0f * textSize, paintText);

            // draw the palette

            float yEnd = peakIndexY - 0.9f * textSize;
            float yStart = yEnd - textSize;
            // Lower bar: amplitudes stepped evenly from absMin to absMax, each coloured through
            // the histogram, showing which colour each value gets.
            float amplitude = absMin;
            float step = (absMax - absMin) / (float) RGBmax;

            // 101 cells, each 1/100 of the width, so the last cell reaches one cell past xmax.
            for (int i = 0; i < RGBsize; i++) {

                float x = xmin + (float) i * (xmax - xmin) / (float) RGBmax;
                int colorIndex = ampliToColorIndex(amplitude);
                int color = indexToColor(colorIndex);

                paintTable.setColor(color);

                Rect rect = new Rect(
                        (int) x
                        , (int) yStart
                        , (int) (x + (xmax - xmin) / RGBmax)
                        , (int) yEnd);
                paintTable.setColor(color);
                canvas.drawRect(rect, paintTable);

                amplitude += step;
            }

            // Upper bar: the raw table in index order, for comparison with the equalised bar below
            // it.
            yEnd = yStart - 0.20f * textSize;
            yStart = yEnd - textSize;

            for (int i = 0; i < RGBsize; i++) {
                float x = xmin + (float) i * (xmax - xmin) / (float) RGBmax;
                int color = indexToColor(i);
                paintTable.setColor(color);
                Rect rect = new Rect(
                        (int) x
                        , (int) yStart
                        , (int) (x + (xmax - xmin) / RGBmax)
                        , (int) yEnd);
                paintTable.setColor(color);
                canvas.drawRect(rect, paintTable);
            }

        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            mutex2.release();
        }    }
}
