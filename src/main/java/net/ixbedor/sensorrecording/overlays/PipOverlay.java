/*
 * Draws a picture-in-picture panel over an osmdroid map by handing the canvas, a boundary, a size
 * and an index to ColorHandler.pictureInPicture. The overlay itself only sets up and later removes
 * the canvas rotation around that call.
 */
package net.ixbedor.sensorrecording.overlays;

import android.graphics.Canvas;
import android.graphics.RectF;

import net.ixbedor.sensorrecording.handlers.ColorHandler;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

public class PipOverlay extends Overlay {
    RectF  pipBoundary;
    ColorHandler chando;
    String id;
    float tSize;
    int  index;
    public PipOverlay(ColorHandler chando, RectF pipBoundary, float tSize, int index) {
        super();
        this.chando = chando;
        this.pipBoundary = pipBoundary;
        this.tSize = tSize;
        this.index = index;

    }
    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return this.id;
    }

    public void draw(Canvas canvas, MapView mapView, boolean b) {
        // Drawing happens only in the non-shadow pass.
        if (b) return;
        float bearing = mapView.getMapOrientation();
        float center_mov_x = mapView.getWidth() / 2f;
        float center_mov_y = mapView.getHeight() / 2f;
        canvas.save();
        // Kartendrehung aufheben, damit das Bild im Bild aufrecht bleibt
        canvas.rotate(-bearing, center_mov_x, center_mov_y);
        // The boundary, size and index are passed through unchanged from the constructor, so the
        // panel's look is fixed per overlay instance.
        chando.pictureInPicture(canvas, this.pipBoundary, this.tSize, this.index);
        // Restoring keeps the reversed rotation from reaching other overlays.
        canvas.restore();

    }
}
