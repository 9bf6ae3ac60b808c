/*
 * A plain record for one dated entry: a date string, a provider, a count, a bounding box given by
 * two corners, and the confirmed flag that BdStack.cleanUp checks.
 */
package net.ixbedor.sensorrecording.stacks;

import org.osmdroid.util.GeoPoint;

public class BdValues
{
    public String date = "yyyy-mm-dd";
    public String provider = "???";
    public int count = 0;
    public GeoPoint bottomLeft = new GeoPoint(0.0, 0.0);
    public GeoPoint topRight = new GeoPoint(0.0, 0.0);
    public boolean confirmed = false;
}
