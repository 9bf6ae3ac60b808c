/*
 * Draws one circle of fixed ground radius around a geographic point on an osmdroid map, filling it
 * first and then stroking its edge with the supplied paints.
 */
package net.ixbedor.sensorrecording.overlays;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;

public class CircleOverlay extends Overlay {
    String        mId;
    GeoPoint      mGeoPoint;
    float         mRadius;       // radius in meters
    /**
     * Zoom level given at construction; draw converts meters to pixels with this value, not with
     * the map's current zoom.
     */
    double        mZoomLevel;
    Paint         mPaintBoundary;
    Paint         mPaintFillArea;

    public CircleOverlay(GeoPoint geopoint, float radius, double zoomLevel, Paint paintBoundary, Paint paintFillArea) {
        super();
        mGeoPoint       = geopoint;
        mRadius         = radius;
        mPaintBoundary  = paintBoundary;
        mPaintFillArea  = paintFillArea;
        mZoomLevel      = zoomLevel;
    }

    public void setId (String id) {
        mId = id;
    }

    public String getId() {
        return mId;
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        if (shadow) {
            return;
        }

        Projection pj = mapView.getProjection();
        Point center = new Point();
        pj.toPixels(mGeoPoint, center);
        // The meter radius becomes pixels at the center's latitude and mZoomLevel, truncated to
        // int, so a radius under one pixel draws as zero.
        int radiusPixels =(int) pj.metersToPixels( mRadius, mGeoPoint.getLatitude(), mZoomLevel);
        // Fill comes first so the boundary is painted over it; a null paint skips that pass.
        if (mPaintFillArea != null) {
            canvas.drawCircle(center.x, center.y, radiusPixels, mPaintFillArea);
        }
        if (mPaintBoundary != null) {
            canvas.drawCircle(center.x, center.y, radiusPixels, mPaintBoundary);
        }
    }
}
