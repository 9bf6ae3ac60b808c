/*
 * Draws text onto an osmdroid map, either anchored to a geographic point or at a fixed screen
 * point, depending on which constructor built it. Geographic text is split on newlines, and each
 * line is drawn below the projected point. Screen text is drawn in one piece on a canvas rotated
 * about the view centre by the negated angle.
 */
package net.ixbedor.sensorrecording.overlays;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;

public class TextOverlay extends Overlay {
	GeoPoint mGeoPoint;
	PointF mPointF;
	String mText1;
	Paint mPaint;
	float mAngle;
	String mId;
	/**
	 * Drawing mode: 1 when built from a GeoPoint, 2 when built from a PointF.
	 */
	int mCase;

	public TextOverlay(PointF p, String text, Paint paint, float angle) {
		mPointF = p;
		mText1 = text;
		mPaint = paint;
		mAngle = angle;
		mCase = 2;
	}
	public TextOverlay(GeoPoint p, String text, Paint paint, float angle) {
		mGeoPoint = p;
		mText1 = text;
		mPaint = paint;
		mAngle = angle;
		mCase = 1;
	}

	public void setId(String id){ mId = id;}

	String [] mText2;
	int strNum;
	final String delims = "\n";
	Rect textBounds = new Rect();
	@Override public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		int lH;
		if (shadow){
			return;
		}else{
			if(mCase==1){
				mText2 = mText1.split(delims);
				strNum = mText2.length;
				Projection pj = mapView.getProjection();
				Point p1 = new Point();
				pj.toPixels(mGeoPoint, p1);
				mPointF = new PointF(p1);
				if(strNum>1){
					mPaint.getTextBounds(mText1, 0, mText1.length(), textBounds);
					// Line spacing is the bounds height of the whole text times 1.25, so a 20 px
					// height gives 25 px between lines; a single line needs no spacing.
					lH = textBounds.bottom - textBounds.top;
					lH = (int) (lH*1.25);
				}else{
					lH=0;
				}
				for(int i=0; i<strNum; i++){
					canvas.drawText(mText2[i], mPointF.x, mPointF.y+i*lH, mPaint);
				}
			} else {
				float x = (float) mapView.getWidth() / 2;
				float y = (float) mapView.getHeight() / 2;
				canvas.save();
				canvas.rotate(-mAngle, x, y);
				canvas.rotate(0, mPointF.x, mPointF.y);
				canvas.drawText(mText1, mPointF.x, mPointF.y, mPaint);
				canvas.restore();
			}
		}
	}
}
