/*
 * Draws one bitmap at a fixed screen point over an osmdroid map and turns it by the map's current
 * orientation around that point on each non-shadow draw pass.
 */
package net.ixbedor.sensorrecording.overlays;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

 public class NorthArrowOverlay extends Overlay {

    String id;
    PointF pointF;
    Bitmap bitmap;
    Paint paint;
    Context context;

    public NorthArrowOverlay(PointF pointF, Bitmap bitmap) {
        super();
         this.pointF = pointF;
        this.bitmap = bitmap;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return this.id;
    }

    public void draw(Canvas canvas, MapView mapView, boolean b) {
        // The shadow pass is skipped, so the bitmap is drawn once per frame.
        if (b) return;
        float bearing = mapView.getMapOrientation();
        float center_mov_x = mapView.getWidth() / 2f;
        float center_mov_y = mapView.getHeight() / 2f;
        // Offsets by half the bitmap size so the bitmap is centred on pointF; a 40-pixel-wide
        // bitmap at x = 100 gets its left edge at 80.
        float bitmap_positon_x = this.pointF.x - this.bitmap.getWidth() / 2f;
        float bitmap_positon_y = this.pointF.y - this.bitmap.getHeight() / 2f;
        canvas.save();
        // Kartendrehung aufheben, dann den Pfeil um seinen eigenen Mittelpunkt drehen
        canvas.rotate(-bearing, center_mov_x, center_mov_y);
        // The second rotation pivots on pointF, so the bitmap turns in place without its centre
        // moving.
        canvas.rotate(bearing, this.pointF.x, this.pointF.y);
        canvas.drawBitmap(this.bitmap, bitmap_positon_x, bitmap_positon_y, null);
        // Restoring undoes both rotations so later overlays draw with the map's own canvas state.
        canvas.restore();

    }
}
