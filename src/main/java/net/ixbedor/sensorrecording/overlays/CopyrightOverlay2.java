package net.ixbedor.sensorrecording.overlays;

import android.content.Context;
import android.graphics.Canvas;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.CopyrightOverlay;

public class CopyrightOverlay2 extends CopyrightOverlay {
    public CopyrightOverlay2(final Context pContext) {
        super(pContext);
    }

    @Override
    public void draw(final Canvas pCanvas, final MapView pMapView,final boolean pShadow) {
        // The shadow flag is ignored, unlike the other overlays here, which skip the shadow pass.
        draw(pCanvas, pMapView.getProjection());
    }

}
