/*
 * Places one of five fixed raster maps as a ground overlay in the low static layer of a map. The
 * constructor clamps the requested index, picks a drawable for it by the current zoom band, scales
 * the bitmap down to the screen's longer side, pins it to that index's corner points and hands it
 * to MapOverlays. Screen metrics and one GroundOverlay2 per index live in static fields created on
 * the first construction, so later constructions reconfigure the same overlay object for an index.
 * getZoomIndex is public and keeps its last band in static fields between calls.
 */
package net.ixbedor.sensorrecording.overlays;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import net.ixbedor.sensorrecording.R;
import net.ixbedor.sensorrecording.handlers.FileHandler;
import net.ixbedor.sensorrecording.views.GeoData;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

public class ImageOverlay extends GroundOverlay2 {

    static final String TAG="IO;";
    // fuer die Image-Darstellung

    private static final int maxThresholds     = 5;
    /**
     * Names per image index, also set as the overlay ids; its length fixes the number of images
     * and the range the index is clamped to.
     */
    private static final String[] id =  new String[]{
        "Federal States",
        "GAFOR Areas",
        "ZIP Code Areas",
        "Telephone Area Codes",
        "Licence Plates"
    };

    // Image: what to display                  id0 federal states, 1 gafor-areas, 2 zip-codes, 3 telephone, 4 kfz-codes
    private static final float[] transp = new float[] { 0.0f,      0.0f,      0.0f,     0.5f,  0.5f  };

    // images, image handling:
    private static final int[][] myDrawable      = new int[][]{
        {R.drawable.image0_states,                R.drawable.image0_states_name_20,    R.drawable.image0_states_name_15},

        {R.drawable.image1_gafor,                 R.drawable.image1_gafor_number_12,   R.drawable.image1_gafor_name_8},

        {R.drawable.image2_zip_boundaries,        R.drawable.image2_zip_one_digit,     R.drawable.image2_zip_two_digits},

        {R.drawable.image3_fon_one_digit,         R.drawable.image3_fon_one_digit,     R.drawable.image3_fon_two_digits},

        {R.drawable.image4_license_plate_1,       R.drawable.image4_license_plate_2,   R.drawable.image4_license_plate_3}

    };

    private static final GeoPoint   northWest0   = new GeoPoint( 55.40,    5.30);
    private static final GeoPoint   northEast0   = new GeoPoint( 55.30,   15.55);
    private static final GeoPoint   southWest0   = new GeoPoint( 47.25,    6.20);
    private static final GeoPoint   southEast0   = new GeoPoint( 47.25,   14.50);
    /**
     * Corner points for image 0; the sets below repeat this pattern, one ImageData per index,
     * gathered into imageData in the same order as id.
     */
    private static final ImageData imageData0    = new ImageData(northWest0,northEast0,southWest0,southEast0);


    private static final GeoPoint   northWest1   = new GeoPoint( 55.25,    5.40);
    private static final GeoPoint   northEast1   = new GeoPoint( 55.30,   15.55);
    private static final GeoPoint   southWest1   = new GeoPoint( 47.25,    6.20);
    private static final GeoPoint   southEast1   = new GeoPoint( 47.20,   14.75);
    private static final ImageData imageData1    = new ImageData(northWest1,northEast1,southWest1,southEast1);


    private static final GeoPoint   northWest2   = new GeoPoint( 55.25,    5.40);
    private static final GeoPoint   northEast2   = new GeoPoint( 55.20,   15.65);
    private static final GeoPoint   southWest2   = new GeoPoint( 47.25,    6.00);
    private static final GeoPoint   southEast2   = new GeoPoint( 47.20,   14.70);
    private static final ImageData imageData2    = new ImageData(northWest2,northEast2,southWest2,southEast2);


    private static final GeoPoint   northWest3   = new GeoPoint( 55.15,    5.40);
    private static final GeoPoint   northEast3   = new GeoPoint( 55.20,   15.60);
    private static final GeoPoint   southWest3   = new GeoPoint( 47.25,    5.90);
    private static final GeoPoint   southEast3   = new GeoPoint( 47.20,   14.80);
    private static final ImageData imageData3    = new ImageData(northWest3,northEast3,southWest3,southEast3);


    private static final GeoPoint   northWest4   = new GeoPoint( 55.25,    5.500);
    private static final GeoPoint   northEast4   = new GeoPoint( 55.10,   15.400);
    private static final GeoPoint   southWest4   = new GeoPoint( 47.25,    6.100);
    private static final GeoPoint   southEast4   = new GeoPoint( 47.30,   14.650);
    private static final ImageData  imageData4   = new ImageData(northWest4,northEast4,southWest4,southEast4);

    // ------------------------------------------------------------------------------------------------------------------------------
    // für alle
    private static final ImageData[] imageData  = new ImageData[] {
        imageData0,       // federal states
        imageData1,       // gafor
        imageData2,       // zip codes
        imageData3,       // telephone area codes
        imageData4        // licence plates
    };

    static private WindowManager wm;
    static private Display display;
    static private DisplayMetrics metrics;
    private static int  heightm;
    private static int  widthm;
    /**
     * Longest screen side in pixels, used as the size limit when scaling bitmaps.
     */
    private static int  screenMaxDimension;
    /**
     * Guards the one-time setup in the constructor; being static, it holds for all instances in
     * the process.
     */
    private static boolean firstRun = true;
    /**
     * One reusable GroundOverlay2 per image index; each slot is created on the first construction
     * and reconfigured by every later one for that index.
     */
    private static GroundOverlay2[] myGroundOverlay2 = new GroundOverlay2[id.length];


    public ImageOverlay(Context ctx, int index, MapView mapView, MapOverlays mapOverlays) {

        if (firstRun) { // Do only once for all images:
            firstRun = false;

            // Display metrics are read only here, so the stored sizes reflect the screen at the
            // first construction.
            wm      = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
            display = wm.getDefaultDisplay();
            metrics = new DisplayMetrics();
            display.getMetrics(metrics);
            heightm = metrics.heightPixels;
            widthm  = metrics.widthPixels;
            screenMaxDimension = Math.max(heightm,widthm);

            for (int i=0; i< id.length; i++) {
                myGroundOverlay2[i] = new GroundOverlay2();
            }
        }


        // Out-of-range indices are clamped, e.g. -3 becomes 0 and 9 becomes 4.
        index = Math.max(index, 0);
        index = Math.min(index,id.length-1); // abs. größte Arraynummer

        myGroundOverlay2[index].setId(id[index]);

        // The zoom band 0, 1 or 2 selects the drawable column for this image in myDrawable.
        int zoomIndex = getZoomIndex(mapView, 0);
        Bitmap image = BitmapFactory.decodeResource(ctx.getResources(), myDrawable[index][zoomIndex] );
        // setPosition takes the corners in northwest, northeast, southeast, southwest order, which
        // differs from the ImageData constructor order.
        myGroundOverlay2[index].setPosition(imageData[index].northWest, imageData[index].northEast, imageData[index].southEast, imageData[index].southWest);

        // Bitmaps are reduced so neither side exceeds screenMaxDimension.
        image = getResizedBitmap(image, screenMaxDimension);
        myGroundOverlay2[index].setImage(image);				// Grafik festlegen

        // Images 3 and 4 get 0.5 transparency, the others 0.0.
        myGroundOverlay2[index].setTransparency(transp[index]);		// Transparenzwert der Grafik

        // Added as LoStat with subtype 0 and no replacement, so it lands at the end of the low
        // static block, listed before all dynamic and high-priority overlays and therefore drawn
        // beneath them.
        mapOverlays.add (mapView,
                         myGroundOverlay2[index],
                         MapOverlays.MainType.LoStat,
                         0,
                         false);

        // Requests a redraw after 100 ms so the new image shows up.
        mapView.postInvalidateDelayed(100);
    }

    // ------------------------------------------------------------------------------------------------------------------------------
    final private static double thresholdDelta = 0.05;
    final private static double threshold_0    = 6.8;    // above this zoomlevel, the zoom changes
    final private static double threshold_1    = 7.5;    // above this zoomlevel, the zoom changes
    /**
     * threshold[0][i] and threshold[1][i] are the lower and upper zoom limits for scale factor
     * index i; they stay all zero until initThresholds runs.
     */
    private static final double[][] threshold;
    /**
     * Zoom level and band of the last recomputation; getZoomIndex compares against them to hold
     * its band steady.
     */
    private static double oldZoomLevel     = 0;
    private static int    oldZoomIndex     = 0;
    static {
        threshold = new double[2][maxThresholds];
    }

    private static void initThresholds(){
        for (int i = 0; i < maxThresholds; i++) {
            // Each scale factor is taken relative to factor 0, so for i = 0 the ratio is 1 and the
            // base thresholds' scales are used as they are.
            double ratio = FileHandler.getScaleFactor(i)  / FileHandler.getScaleFactor(0);
            double scale = GeoData.zoomLevel2scaleM(threshold_0);
            // Each base zoom threshold is turned into a scale, multiplied by the ratio and turned
            // back into a zoom level, so the band limits shift with the chosen scale factor.
            threshold[0][i] = GeoData.scaleM2zoomLevel(scale * ratio);
            scale = GeoData.zoomLevel2scaleM(threshold_1);
            threshold[1][i] = GeoData.scaleM2zoomLevel(scale * ratio);
        }
    }

    public static int getZoomIndex(MapView mapView, int index) {
        // A zero first entry marks the table as not yet filled, so the thresholds are built lazily
        // on the first call.
        if(threshold[0][0] == 0) {
            initThresholds();
        }

        int zoomIndex = oldZoomIndex;

        // This setting picks the threshold column; it must lie in 0 to maxThresholds - 1 to index
        // the table.
        final int scaleFactorIndex = FileHandler.extraFlag[9];
        double zoomLevel = mapView.getZoomLevelDouble();

        // Within 0.05 of the last recomputed level the cached band is returned unchanged, so small
        // zoom jitter keeps the same images. E.g. with limits 6.8 and 7.5, level 7.0 gives band 1,
        // 8.0 gives 2 and 6.0 gives 0.
        if (Math.abs(zoomLevel - oldZoomLevel) > thresholdDelta) { // zoom level must have changed enough

            if (zoomLevel > threshold[1][scaleFactorIndex]) {
                zoomIndex = 2;
            }
            else if (zoomLevel > threshold[0][scaleFactorIndex]) {
                zoomIndex = 1;
            }
            else {
                zoomIndex = 0;
            }

            // Because the reference is the last recomputed level, several small zoom steps add up
            // and trigger a recomputation once their sum exceeds 0.05.
            oldZoomLevel = zoomLevel;
            oldZoomIndex = zoomIndex;
        }

        return zoomIndex;
    }


    private Bitmap getResizedBitmap(Bitmap bm, int newMax) {

        int width = bm.getWidth();
        int height = bm.getHeight();
        int newWidth;
        int newHeight;

        // Bitmaps already within newMax on both sides are returned as they are, without a copy.
        if (width <= newMax && height <= newMax) {
            return bm;
        }

        // E.g. 3000 x 2000 with newMax 1920: the ratio is 1.5, so the result is 1920 x 1280; a
        // square image takes the else branch and becomes newMax on both sides.
        float aspectRatio = ((float) width / height);

        // the longer side gets newMax, the other one keeps the aspect ratio
        if (aspectRatio > 1.0f)
        {
            newWidth  = newMax;
            newHeight = (int) (newMax / aspectRatio);
        }
        else
        {
            newWidth  = (int) (newMax * aspectRatio);
            newHeight = newMax;
        }

        // recreate the new Bitmap
        Bitmap resizedBitmap = Bitmap.createScaledBitmap(
            bm, newWidth, newHeight, true);
        return resizedBitmap;
    }

}
