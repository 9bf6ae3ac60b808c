/*
 * Holds the four geographic corner points of one image; the constructor takes them in northwest,
 * northeast, southwest, southeast order.
 */
package net.ixbedor.sensorrecording.overlays;

import org.osmdroid.util.GeoPoint;

public class ImageData {
    public GeoPoint northWest;
    public GeoPoint northEast;
    public GeoPoint southEast;
    public GeoPoint southWest;

    ImageData(GeoPoint northWest, GeoPoint northEast, GeoPoint southWest, GeoPoint southEast){
        this.northWest = northWest;
        this.northEast = northEast;
        this.southEast = southEast;
        this.southWest = southWest;
    }
}
