package net.ixbedor.sensorrecording.stacks;

import android.graphics.Paint;

import org.osmdroid.util.GeoPoint;

/** ---------------------------------------------
 *  Contains data for drawing the color line in the map.
 *---------------------------------------------- */
public class ColorData
{
    public GeoPoint geoPoint;
    public Paint paint;
    public int drawType;
    public float ampli;

    /**
     * The paint is stored as the same object, so later changes to it affect this point too.
     */
    public ColorData(GeoPoint g, Paint p, int t, float a)
    {
        geoPoint = g;
        paint = p;
        drawType = t;
        ampli = a; //amplitude
    }
}
