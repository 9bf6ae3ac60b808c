/*
 * Draws a coloured track on an osmdroid map: on each non-shadow pass it projects every ColorData
 * in the stack given at construction to screen pixels and paints a single point there with that
 * entry's own Paint. It reads the stack's size and entries anew on every draw.
 */
package net.ixbedor.sensorrecording.stacks;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;

public class ColorOverlay extends Overlay {

    /**
     * Identifier kept for callers through getId and setId; draw does not read it.
     */
    private String mId;
    private ColorStack mColorStack;

    public ColorOverlay( ColorStack colorStack) {
        super();

        mColorStack = colorStack;
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {

        if (shadow)
            return;

        Projection projection = mapView.getProjection();
        // One Point is reused, overwritten by toPixels for each entry.
        Point point = new Point();

        int length = mColorStack.getSize();

        for (int i = 0; i < length; i++) {

            ColorData colorData = mColorStack.getEntry(i);
            projection.toPixels(colorData.geoPoint, point);
            Paint paint = colorData.paint;
            canvas.drawPoint(point.x, point.y, paint);
        }
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }
}
