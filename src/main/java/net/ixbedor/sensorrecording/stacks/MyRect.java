package net.ixbedor.sensorrecording.stacks;

import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

/**
Rectangle around a text label
 */
@SuppressWarnings("ALL")
public class MyRect {
    public String text;

    Rect r1;
    int left;
    int right;
    int top;
    int bottom;

    public MyRect() {
        this.r1 = new Rect();
    }

    /**
     * set the origin of rect to be at 0/0
     * @param contentWidth width of the text
     * @param contentHeight height of the text
     * @param Text text
     */
    public void setRect(float contentWidth, float contentHeight, String Text) {
        text = Text;
        r1.left = 0;
        r1.right = (int)contentWidth;
        r1.top = 0;
        r1.bottom = (int)contentHeight;
        // The int copies mirror r1 and are what overlap() reads from the other rectangle.
        left = r1.left;
        right = r1.right;
        top = r1.top;
        bottom = r1.bottom;
    }

    /**
     * set the origin of rect to be at xp/yp
     * @param xp x position
     * @param yp y position
     * @param Text text
     * @param textPaint paint rule
     */
    public void setRect(float xp, float yp, String Text, Paint textPaint) {
        text = Text;
        textPaint.setTextAlign(Paint.Align.LEFT);
        // getTextBounds gives bounds relative to the baseline, so top is usually negative before
        // the offset is added.
        textPaint.getTextBounds(Text, 0, Text.length(), r1);
        r1.left += xp;
        r1.right += xp;
        r1.top += yp;
        r1.bottom += yp;
        left = r1.left;
        right = r1.right;
        top = r1.top;
        bottom = r1.bottom;
    }

    public void setRect(GeoPoint gp, MapView mapView, String Text, Paint textPaint) {
        text = Text;
        Point p = new Point();
        // The geo point is converted to screen pixels so the label box lines up with its map
        // position.
        mapView.getProjection().toPixels(gp, p, true);
        int xp = p.x;
        int yp = p.y;
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.getTextBounds(Text, 0, Text.length(), r1);  // calculates the rect around the text
        r1.left += xp;
        r1.right += xp;
        r1.top += yp;
        r1.bottom += yp;
        left = r1.left;
        right = r1.right;
        top = r1.top;
        bottom = r1.bottom;
    }

    public boolean overlap(MyRect r2) {
        // check if 2 rectangles overlap
        if ((r2.right >= r1.left) && (r1.right >= r2.left) &&
                (r1.top <= r2.bottom) && (r2.top <= r1.bottom))
            return true;
        else
            return false;
    }
}
