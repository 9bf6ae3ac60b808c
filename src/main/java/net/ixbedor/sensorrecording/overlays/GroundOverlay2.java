package net.ixbedor.sensorrecording.overlays;

import org.osmdroid.views.overlay.GroundOverlay;

/**
 * osmdroid's GroundOverlay (two or four corners) with the id that the weather and image overlays
 * give it.
 */
public class GroundOverlay2 extends GroundOverlay {
    /**
     * Null until setId is called; code in the overlays package can also read the field directly.
     */
    String mId;

    public void setId (String id) {
        mId = id;
    }

    public String getId() {
        return mId;
    }
}
