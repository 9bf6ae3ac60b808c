/*
 * Draws a compass rose on a canvas so that the current reference direction points up, with a red
 * course-over-ground arrow, a green bearing arrow, three label rows at the top and speed,
 * time-to-go and arrival-time rows at the bottom. Callers set the label strings and text size
 * through setDefaults, then feed the heading through setHeading and navigation values through
 * setValues. Both setters only store fields and call invalidate, so onDraw repaints entirely from
 * this stored state. The reference direction is course over ground when it is valid and the speed
 * is above 30 km/h; otherwise it is the heading. Arrival time is computed from the static global
 * location in Act01_Sensors.
 */
package net.ixbedor.sensorrecording.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import java.util.Locale;

import net.ixbedor.sensorrecording.Act01_Sensors;
import net.ixbedor.sensorrecording.functions.TimeFunctions;

public class CompassView extends View {
    static final String TAG = "CV;";

    private static final boolean withETA = true;
    private static TimeFunctions tf = new TimeFunctions();
    private final Paint brushAxis = new Paint();
    private final Paint brushNord = new Paint();
    private final Paint brush45 = new Paint();
    private final Paint brushCirc = new Paint();
    private final Paint brushCrse = new Paint();
    private final Paint brushBrng = new Paint();
    private final Paint brushTxtB = new Paint();
    private final Paint brushTxtR = new Paint();
    private final Paint brushTxtG = new Paint();
    private float heading;
    private float cog;
    private boolean cogValid;
    private float bearing;
    private boolean bearingValid;
    private float distance;
    private float sog;
    private boolean sogValid;
    private String textHeading;
    private String textCog;
    private String textBearing;
    /**
     * Text size in pixels shared by the three text paints and used in onDraw to place text rows
     * and compass letters.
     */
    private float tSize;

    public CompassView(Context context) {
        super(context);
        // Set before init because init copies tSize into the text paints; each constructor repeats
        // this.
        tSize = 20;
        init(context);
    }

    public CompassView(Context context, AttributeSet attrs) {
        super(context, attrs);
        tSize = 20;
        init(context);
    }

    public CompassView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        tSize = 20;
        init(context);
    }

    private void init(Context context) {
        brushAxis.setStrokeWidth(1);
        brushAxis.setColor(Color.BLACK);
        brushNord.setStrokeWidth(4);
        brushNord.setColor(Color.BLACK);
        brush45.setStrokeWidth(3);
        brush45.setColor(Color.BLACK);
        brushCirc.setStrokeWidth(2);
        brushCirc.setColor(Color.BLACK);
        brushCirc.setStyle(Paint.Style.STROKE);
        brushCrse.setStrokeWidth(4);
        brushCrse.setColor(Color.RED);
        brushCrse.setStyle(Paint.Style.STROKE);
        brushBrng.setStrokeWidth(4);
        brushBrng.setColor(0xFF00A000);
        brushBrng.setStyle(Paint.Style.STROKE);
        brushTxtB.setStrokeWidth(1);
        brushTxtB.setColor(Color.BLACK);
        brushTxtB.setStyle(Paint.Style.FILL);
        brushTxtB.setTextSize(tSize);
        brushTxtR.setStrokeWidth(1);
        brushTxtR.setColor(Color.RED);
        brushTxtR.setStyle(Paint.Style.FILL);
        brushTxtR.setTextSize(tSize);
        brushTxtG.setStrokeWidth(1);
        brushTxtG.setColor(0xFF00A000);
        brushTxtG.setStyle(Paint.Style.FILL);
        brushTxtG.setTextSize(tSize);
    }

    /**
     * Changes the labels and text size, but has no invalidate call, so the new values appear only
     * on the next redraw.
     */
    public void setDefaults(String heading, String cog, String bearing, float size) {
        textHeading = heading;
        textCog = cog;
        textBearing = bearing;
        tSize = size;
        brushTxtB.setTextSize(tSize);
        brushTxtR.setTextSize(tSize);
        brushTxtG.setTextSize(tSize);
    }

    public void setHeading(float heading) {
        this.heading = heading;
        invalidate();
    }

    /**
     * Forcing sog to 0 when it is invalid makes every speed-based choice in onDraw treat the
     * device as stationary: no COG reference, shortest course arrow, and no time-to-go.
     */
    public void setValues(float distance, float bearing, boolean bearingValid, float cog, boolean cogValid, float sog, boolean sogValid) {
        this.distance = distance;
        this.bearing = bearing;
        this.bearingValid = bearingValid;
        this.cog = cog;
        this.cogValid = cogValid;
        this.sog = sog;
        this.sogValid = sogValid;
        if (!sogValid) {
            this.sog = 0;
        }
        invalidate();
    }

    private int getRotation(Context context) {
        final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();
        return display.getOrientation();
    }

    /**
     * Clamps dValue into [dMin, dMax], maps it linearly onto [rMin, rMax] and clamps the result
     * again; e.g. 13.75 in [2.5, 25] with radii [50, 100] gives 50*11.25/22.5+50 = 75, and
     * anything under 2.5 gives 50.
     */
    private float getRadius(float dValue, float dMin, float dMax, float rMin, float rMax) {
        return (Math.min(Math.max((rMax - rMin) * (Math.min(Math.max(dValue, dMin), dMax) - dMin) / (dMax - dMin) + rMin, rMin), rMax));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float l1 = 0;
        float l2;
        // These hold the full view size; the compass centre is taken as half of each when the
        // canvas is translated below.
        float viewWidth = getWidth();
        float viewHeight = getHeight();
        // Using 42.5% of the shorter side leaves a margin for the direction letters outside the
        // circle; a 400x600 view gives radius 170.
        float radius = Math.min(viewWidth, viewHeight) * 0.425f;
        float ts2 = tSize / 2;
        float ts4 = tSize / 4;

        float diff;
        // Serves as both the 10-degree tick length and the depth of the arrowheads.
        diff = radius * 0.1f;

        // sog is in m/s, so the threshold is about 8.33 m/s; the "<--" marker below flags
        // whichever of heading or COG is driving the rotation.
        boolean usedCOG = cogValid && (sog * 3.6f) > 30;
        canvas.drawText(textHeading + (usedCOG ? " " : " <--"), 0, tSize, brushTxtB);
        canvas.drawText(textCog + (usedCOG ? " <--" : " "), 0, tSize * 2, brushTxtR);
        canvas.drawText(textBearing, 0, tSize * 3, brushTxtG);

        String sSog = sogValid ? String.format(Locale.US, "%1.1f km/h", sog * 3.6f) : "--.-";
        String sETA;
        String sTTG;
        // The sog > 0 test keeps the division below from dividing by zero.
        if (sogValid && (sog > 0)) {
            // distance is in km and sog in m/s, so this yields milliseconds, e.g. 2 km at 10 m/s
            // gives 200000.
            long TTG = (long) ((distance * 1000.0f) / sog * 1000.0f);
            // The time to go is added to the time of the last published fix, not to the clock; TTG
            // is formatted with offset 0 and ETA with the global UTC offset.
            long timeOfArrival = Act01_Sensors.globalLoc.getTime() + TTG;
            sTTG = tf.limitString(tf.timeToString(TTG, 0), 8);
            sETA = tf.limitString(tf.timeToString(timeOfArrival, Act01_Sensors.globalOffsetUTC), 8);
        } else {
            sETA = "--:--:--";
            sTTG = "--:--:--";
        }
        // The bottom rows sit at baselines viewHeight - 2*tSize, viewHeight - tSize and
        // viewHeight, mirroring the top rows at tSize, 2*tSize and 3*tSize.
        canvas.drawText(("SOG: " + sSog), 0, viewHeight - tSize * 2, brushTxtB);
        canvas.drawText(("TTG: " + sTTG), 0, viewHeight - tSize, brushTxtB);
        canvas.drawText(("ETA: " + sETA), 0, viewHeight, brushTxtB);

        canvas.translate(viewWidth / 2, viewHeight / 2);
        canvas.rotate(-0);
        // Android rotates clockwise for positive angles, so rotating by minus the reference angle
        // turns that direction to the top; for a heading of 90 the north line is drawn pointing
        // left.
        if (usedCOG) {
            canvas.rotate(-cog);
        } else {
            canvas.rotate(-heading);
        }
        canvas.drawLine(-radius, 0, radius, 0, brushAxis);
        canvas.drawLine(0, -radius, 0, radius, brushAxis);
        // The north half-axis is drawn thicker and given an arrowhead so that north stands out
        // after rotation.
        canvas.drawLine(0, -radius, 0, 0, brushNord);
        canvas.drawLine(0, -radius, -diff / 2, -radius + diff, brushNord);
        canvas.drawLine(0, -radius, diff / 2, -radius + diff, brushNord);
        canvas.drawCircle(0, 0, radius, brushCirc);
        canvas.drawText("N", -ts2, -radius - ts4, brushTxtB);
        canvas.drawText("E", radius + ts4, ts2, brushTxtB);
        canvas.drawText("S", -ts2, radius + tSize, brushTxtB);
        canvas.drawText("W", -radius - tSize, ts2, brushTxtB);
        // 0.707 is cos 45 degrees, so the intercardinal labels sit on the diagonals just outside
        // the circle.
        canvas.drawText("NE", 0.707f * radius - ts4, -0.707f * radius - ts4, brushTxtB);
        canvas.drawText("SE", 0.707f * radius - ts4, 0.707f * radius + tSize, brushTxtB);
        canvas.drawText("SW", -0.707f * radius - ts2 * 3, 0.707f * radius + tSize, brushTxtB);
        canvas.drawText("NW", -0.707f * radius - ts2 * 3, -0.707f * radius - ts4, brushTxtB);
        // Thirty-six 10-degree steps add up to 360, so the canvas ends in the same orientation;
        // each step draws one short tick inward from the top.
        for (int r = 0; r < 360; r += 10) {
            canvas.rotate(10);
            l1 = -radius;
            l2 = l1 + diff;
            canvas.drawLine(0, l1, 0, l2, brushAxis);
        }
        // The -45 pre-rotation followed by four 90-degree steps puts longer ticks at 45, 135, 225
        // and 315; the rotate(45) after the loop cancels the net -45.
        canvas.rotate(-45);
        for (int r = 45; r < 360; r += 90) {
            canvas.rotate(90);
            l1 = -radius;
            l2 = l1 + 2 * diff;
            canvas.drawLine(0, l1, 0, l2, brush45);
        }
        canvas.rotate(45);

        // The course is drawn relative to north in the already rotated frame, and rotate(-cog)
        // afterwards restores north-up so that the bearing can be applied the same way.
        canvas.rotate(cog);
        if (cogValid) {
            float curSpeed = sog * 3.6f;
            // Arrow length is 0.8 times a radius scaled from 2.5 to 25 km/h, i.e. 40% of the
            // radius when slow and 80% at 25 km/h or faster.
            canvas.drawLine(0, -0.8f * getRadius(curSpeed, 2.5f, 25, 0.5f * radius, radius), 0, 0, brushCrse);
            canvas.drawLine(0, -0.8f * getRadius(curSpeed, 2.5f, 25, 0.5f * radius, radius), -10, -0.8f * getRadius(curSpeed, 2.5f, 25, 0.5f * radius, radius) + diff, brushCrse);
            canvas.drawLine(0, -0.8f * getRadius(curSpeed, 2.5f, 25, 0.5f * radius, radius), 10, -0.8f * getRadius(curSpeed, 2.5f, 25, 0.5f * radius, radius) + diff, brushCrse);
        } else {
            canvas.drawCircle(0, 0, diff, brushCrse);
        }
        canvas.rotate(-cog);

        // Nothing is drawn after the bearing arrow, so this rotation is not undone.
        canvas.rotate(bearing);
        if (bearingValid) {
            // The distance is mapped from 10 to 100 onto 50% to 100% of the radius, so a nearer
            // target gets a shorter arrow.
            canvas.drawLine(0, -getRadius(distance, 10, 100, 0.5f * radius, radius), 0, 0, brushBrng);
            canvas.drawLine(0, -getRadius(distance, 10, 100, 0.5f * radius, radius), -10, -getRadius(distance, 10, 100, 0.5f * radius, radius) + diff, brushBrng);
            canvas.drawLine(0, -getRadius(distance, 10, 100, 0.5f * radius, radius), 10, -getRadius(distance, 10, 100, 0.5f * radius, radius) + diff, brushBrng);
        } else {
            // A circle of 20% of the radius stands in for the arrow when no bearing is available.
            canvas.drawCircle(0, 0, 0.2f * radius, brushBrng);
        }
    }
}
