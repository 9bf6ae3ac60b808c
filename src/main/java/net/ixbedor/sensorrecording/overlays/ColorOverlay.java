/*
 * Draws every entry of a ColorStack as a single colored point on the map, projecting each stored
 * geographic point to screen pixels and drawing it with that entry's own paint.
 */
package net.ixbedor.sensorrecording.overlays;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import net.ixbedor.sensorrecording.stacks.ColorData;
import net.ixbedor.sensorrecording.stacks.ColorStack;

import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;

    /*
    Diese Klasse zeichnet farbige Punkte. Gespeichert werden GeoPoint und Zeichenattribute
    in einem "Color-Stack".
     */

public class ColorOverlay extends Overlay{
    static final String TAG="CO;";


    private String    mId;
    private ColorStack mColorStack;

    public ColorOverlay(ColorStack colorStack) {
        super();
        mColorStack = colorStack;
    }

    public void setId (String id) {
        mId = id;
    }

    public String getId() {
        return mId;
    }


    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        if (shadow) {
            return;
        }

        Projection pj = mapView.getProjection();
        // One Point is reused for every entry; toPixels overwrites it on each pass of the loop.
        Point pixelPoint = new Point();

        int nDatasets = mColorStack.getSize();
        for (int i = 0; i < nDatasets; i++){
            ColorData entry = mColorStack.getEntry(i);
            pj.toPixels(entry.geoPoint, pixelPoint);
            Paint p = entry.paint;
            // drawPoint takes the dot size from the paint's stroke width, so each entry's paint
            // sets its size as well as its color.
            canvas.drawPoint(pixelPoint.x, pixelPoint.y,p);
        }
    }

}
