/*
 * Draws a caller-set text line at a fixed screen corner over the map; setDateAndTime supplies the
 * text, and each draw places it from the canvas size, the offsets and the two alignment flags.
 */
package net.ixbedor.sensorrecording.overlays;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.DisplayMetrics;

import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;

public class DateAndTimeOverlay extends Overlay{
    private Paint paint;
    private String myDateAndTime;
    final DisplayMetrics dm;
    int xOffset = 10;
    int yOffset = 10;
    protected boolean alignBottom = true;
    protected boolean alignRight = false;
    String id = "";

    public DateAndTimeOverlay(Context c) {
        dm = c.getResources().getDisplayMetrics();

        paint = new Paint();
        paint.setAntiAlias(true);
        // Text size is 12 density-independent pixels, e.g. 24 px at density 2.
        paint.setTextSize(12f * dm.density);

        // Lifts the bottom baseline by one and a half text heights; at 24 px, yOffset becomes 10 +
        // 36 = 46, keeping bottom-aligned text clear of the edge.
        yOffset += (paint.getTextSize() * 1.5f);
    }

    @Override
    public void draw(final Canvas canvas, final MapView mapView, final boolean shadow) {
        draw(canvas, mapView.getProjection());
    }

    @Override
    public void draw(final Canvas canvas, final Projection pj){
        // Nothing is drawn until non-empty text has been set.
        if ( (null == myDateAndTime) || (myDateAndTime.length() == 0) ) {
            return;
        }

        float x, y;
        final int MapViewHeight = canvas.getHeight();
        final int MapViewWidth = canvas.getWidth();
        if( alignRight ){
            x = MapViewWidth - xOffset;
            paint.setTextAlign(Paint.Align.RIGHT);
        }else{
            x = xOffset;
            paint.setTextAlign(Paint.Align.LEFT);
        }
        if( alignBottom ){
            y = MapViewHeight - yOffset;
        }else{
            y = yOffset + paint.getTextSize();
        }

        // The save and restore pair brackets the text so it is drawn without the map's scaling or
        // rotation, and the canvas is put back afterwards.
        pj.save(canvas, false, false);
        canvas.drawText(myDateAndTime, x, y, paint);
        pj.restore(canvas, false);
    }

    public void setDateAndTime(String dateAndTime) {
        myDateAndTime = dateAndTime;
    }

    public void setId (String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

}
