/*
 * Outlines one rectangle per BdStack entry on an osmdroid map and labels it with the entry's date.
 * Each draw projects the entry's bottom-left and top-right geo points to screen pixels. It picks a
 * paint by provider, or the bold paint when the entry's date is part of FileHandler.lastFilename.
 */
package net.ixbedor.sensorrecording.overlays;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import net.ixbedor.sensorrecording.handlers.FileHandler;
import net.ixbedor.sensorrecording.stacks.BdStack;
import net.ixbedor.sensorrecording.stacks.BdValues;

import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;

public class RectOverlay extends Overlay {
    private final BdStack  mBdStack;
    private       String   mId;
    private final Paint    mPaintGps;
    private final Paint    mPaintNet;
    private final Paint    mPaintBold;
    private final Paint    mPaintTxt;

    /**
     * Konstruktor
     *
     * @param pBdStack   Rechtecke, die gezeichnet werden
     * @param pPaintGps  painter fuer GPS-Rechtecke
     * @param pPaintNet  painter fuer Netzwerk-Rechtecke
     * @param pPaintBold painter fuer das Rechteck der aktuellen Datei
     * @param pPaintTxt  painter fuer den Text
     */
    public RectOverlay(final BdStack pBdStack, final Paint pPaintGps, final Paint pPaintNet, final Paint pPaintBold, final Paint pPaintTxt) {
        super();
        this.mBdStack = pBdStack;
        this.mPaintGps = pPaintGps;
        this.mPaintNet = pPaintNet;
        this.mPaintBold = pPaintBold;
        this.mPaintTxt = pPaintTxt;

        // Sets the caller's GPS and network paints to outline only, so these Paint objects change
        // for every other user too. The bold and text paints keep whatever style they already had.
        pPaintGps.setStyle(Paint.Style.STROKE);
        pPaintNet.setStyle(Paint.Style.STROKE);
    }

    public void setId(final String id) {
        this.mId = id;
    }

    public String getId() {
        return this.mId;
    }

    @Override
    public void draw(final Canvas canvas, final MapView mapView, final boolean shadow) {
        if (shadow) return;

        // The entry count is read each draw, so entries added to the stack show up on the next
        // redraw.
        int len = mBdStack.getSize();

        for (int i = 0; i < len; i++) {

            drawOneRectangle(canvas, mapView, mBdStack.getEntry(i));

        }
    }

    private void drawOneRectangle(Canvas canvas, MapView mapView, BdValues bdValues) {

        Projection pj = mapView.getProjection();

        // Only the exact provider "gps" selects the GPS paint, and any other provider string gets
        // the network paint.
        Paint currentPaint = bdValues.provider.equals("gps") ? this.mPaintGps : this.mPaintNet;
        Paint currentPainttxt = this.mPaintTxt;
        // Rechteck der zuletzt verwendeten Datei hervorheben
        if (FileHandler.lastFilename.contains(bdValues.date)) {
            currentPaint = this.mPaintBold;
            currentPainttxt = this.mPaintNet;
        }

        Point mStartPoint = new Point();
        pj.toPixels(bdValues.bottomLeft, mStartPoint);

        Point mEndPoint = new Point();
        pj.toPixels(bdValues.topRight, mEndPoint);

        float left = (float) mStartPoint.x;
        float right = (float) mEndPoint.x;
        // Screen y grows downward, so the top-right corner gives the smaller y. A box projected to
        // bottom-left (50, 300) and top-right (200, 120) yields top 120 and bottom 300.
        float top = (float) mEndPoint.y;
        float bottom = (float) mStartPoint.y;

        canvas.drawRect(left, top, right, bottom, currentPaint);
        // Since drawText's y is the text baseline, the date label sits just above the rectangle's
        // top-right corner.
        canvas.drawText(  bdValues.date, right, top, currentPainttxt);

    }
}
