/*
 * Draws a wind triangle on a compass rose: the airspeed vector along the heading, the wind vector
 * attached to its tip, and the ground-speed vector along the track, all from the view centre. init
 * prepares the paints, and setDefaults supplies the legend and error texts and the text size,
 * which onDraw uses without checks, so it is expected before the first draw. setValues stores the
 * six values, recomputes the common scale and calls invalidate to schedule onDraw. When heading or
 * ground speed is NaN, a two-line error message replaces the vectors.
 */
package net.ixbedor.sensorrecording.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class WindView extends View {
    static final String TAG="CV;";

    private float tas;
    private float th;
    private float ws;
    private float wd;
    private float gs;
    private float tc;
    /**
     * Speed that maps to the full radius rMax in onDraw; every vector length is value * rMax /
     * scale.
     */
    private float scale;

    private String textTAS, textWind, textGround, textErrorMessage1, textErrorMessage2;

    private final Paint brushAxis = new Paint();
    private final Paint brush45 = new Paint();
    private final Paint brushCirc = new Paint();
    private final Paint brushTxtB = new Paint();
    private final Paint brushTxtT = new Paint();
    private final Paint brushTxtR = new Paint();
    private final Paint brushTxtG = new Paint();
    private final Paint brushTas = new Paint();
    private final Paint brushWind = new Paint();
    private final Paint brushGnd = new Paint();
    private final Paint paintErr = new Paint();


    private float tSize=20.0f;
    private float ratio=1.5f;
    /**
     * Size of the error text, ratio times the normal text size; setDefaults recomputes it from the
     * new size.
     */
    private float tSize2=20.0f*ratio;

    public WindView(Context context) {
        super(context);
        init(context);
    }

    public WindView(Context context, AttributeSet set) {
        super(context, set);
        init(context);
    }

    public WindView(Context context, AttributeSet set, int defStyle) {
        super(context, set, defStyle);
        init(context);
    }

    /**
     * Load resources - independent of constructor
     *
     * @param context
     */
    private void init(Context context)
    {
        // strings are transmitted to setDefaults
        brushAxis.setStrokeWidth(1);
        brushAxis.setColor(Color.BLACK);

        brush45.setStrokeWidth(3);
        brush45.setColor(Color.BLACK);

        brushCirc.setStrokeWidth(2);
        brushCirc.setColor(Color.BLACK);
        brushCirc.setStyle(Paint.Style.STROKE);

        brushTas.setStrokeWidth(4);
        brushTas.setColor(Color.rgb(0,160,0));
        brushTas.setStyle(Paint.Style.STROKE);

        brushWind.setStrokeWidth(4);
        brushWind.setColor(Color.RED);
        brushWind.setStyle(Paint.Style.STROKE);

        brushGnd.setStrokeWidth(4);
        brushGnd.setColor(Color.rgb(72, 118, 255));
        brushGnd.setStyle(Paint.Style.STROKE);

        brushTxtB.setStrokeWidth(1);
        brushTxtB.setColor(Color.BLACK);
        brushTxtB.setStyle(Paint.Style.FILL);
        brushTxtB.setTextSize(tSize);

        brushTxtT.setStrokeWidth(1);
        brushTxtT.setColor(Color.rgb(0,160,0));
        brushTxtT.setStyle(Paint.Style.FILL);
        brushTxtT.setTextSize(tSize);

        brushTxtR.setStrokeWidth(1);
        brushTxtR.setColor(Color.RED);
        brushTxtR.setStyle(Paint.Style.FILL);
        brushTxtR.setTextSize(tSize);

        paintErr.setStrokeWidth(2);
        paintErr.setColor(Color.RED);
        paintErr.setStyle(Paint.Style.FILL);
        paintErr.setTextSize(tSize2);

        brushTxtG.setStrokeWidth(1);
        brushTxtG.setColor(Color.rgb(72, 118, 255));
        brushTxtG.setStyle(Paint.Style.FILL);
        brushTxtG.setTextSize(tSize);
    }


    /**
     * set language dependent default texts
     *
     * @param textTAS:           TAS
     * @param textWind:          WIND
     * @param textGround:        GND
     * @param textErrorMessage1: ERROR - needed values not available
     * @param textErrorMessage2: TAS, WIND, GND
     * @param tSize:             text size
     */
    public void setDefaults(String textTAS, String textWind, String textGround,
                            String textErrorMessage1, String textErrorMessage2, float tSize) {
        this.textTAS = textTAS;
        this.textWind = textWind;
        this.textGround = textGround;
        this.textErrorMessage1 = textErrorMessage1;
        this.textErrorMessage2 = textErrorMessage2;

        // tSize also positions the legend lines and compass labels in onDraw, so changing it moves
        // them as well as resizing them.
        this.tSize = tSize;
        this.tSize2 = tSize * ratio;

        brushTxtT.setTextSize(tSize);
        brushTxtB.setTextSize(this.tSize);
        brushTxtR.setTextSize(this.tSize);
        brushTxtG.setTextSize(this.tSize);
        paintErr.setTextSize(tSize2);
    }

    /**
     * set display content and refresh display
     *
     * @param tas:   TAS       -> tas
     * @param th:    heading   -> th
     * @param ws:    W_SPEED   -> ws
     * @param wd:    W_DIR     -> wd
     * @param gs:    GND       -> gs
     * @param tc:    TRK       -> tc
     */
    public void setValues(float tas,float th,float ws,float wd,float gs, float tc) {
        this.tas=tas;
        this.th=th;
        this.ws=ws;
        this.wd=wd;
        this.gs=gs;
        this.tc=tc;
        // The larger of tas and gs fills the circle, e.g. tas 120 and gs 90 give scale 120, a
        // full-radius airspeed vector and a ground vector of 0.75 rMax; the floor of 1 keeps the
        // divisor positive when both speeds are 0 or negative.
        scale=Math.max(Math.max(tas,gs),1);
        invalidate();
    }

    private void drawErrorMessage(Canvas canvas, String text1, String text2)
    {
        // Called after the canvas is moved to the view centre, so x = -width/2 centres each line,
        // e.g. a 200 px wide text starts at -100.
        Rect rect = new Rect();
        paintErr.setTextAlign(Paint.Align.LEFT);
        paintErr.getTextBounds(text1, 0, text1.length(), rect);
        canvas.drawText(text1, -(rect.right - rect.left) / 2.0f, -(rect.bottom - rect.top), paintErr);
        paintErr.getTextBounds(text2, 0, text2.length(), rect);
        // The double negation leaves +height, so the second line's baseline sits one text height
        // below the centre while the first sits one text height above.
        canvas.drawText(text2, -(rect.right - rect.left) / 2.0f, -(-(rect.bottom - rect.top)), paintErr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float maxX=getWidth();
        float maxY=getHeight();
        // The radius is 42.5% of the smaller side, leaving room for the labels outside the circle;
        // an 800x600 view gives rMax 255, tick length delta 25.5 and a grid spacing of 51.
        float rMax = Math.min(maxX,maxY)*0.425f;
        float halfTxt=tSize/2.0f;
        float quarterTxt=tSize/4.0f;
        float delta=rMax*0.1f;
        // legend texts in the upper left corner
        canvas.drawText(textTAS, 0, tSize, brushTxtT);
        canvas.drawText(textWind, 0, tSize*2, brushTxtR);
        canvas.drawText(textGround, 0, tSize*3, brushTxtG);
        // coordinates x - left to right, y - top to down
        // translate to middle point
        canvas.translate(maxX/2, maxY/2);
        // draw grid lines in each direction
        for (int i=-10;i<=10;i++) {
            // Lines every rMax/5 from -2 rMax to +2 rMax, each drawn across the whole view in both
            // directions.
            float d=i*(rMax/5);
            canvas.drawLine(-maxX/2,d,maxX/2,d,brushAxis);
            canvas.drawLine(d,-maxY/2,d,maxY/2,brushAxis);
        }
        // draw main axes
        canvas.drawLine(-rMax,0,rMax,0,brush45);
        canvas.drawLine(0,-rMax,0,rMax,brush45);
        canvas.drawCircle(0, 0, rMax, brushCirc);
        // draw labels
        canvas.drawText("N", -halfTxt, -rMax-quarterTxt, brushTxtB);
        canvas.drawText("E", rMax+quarterTxt, halfTxt, brushTxtB);
        canvas.drawText("S", -halfTxt, rMax+tSize, brushTxtB);
        canvas.drawText("W", -rMax-tSize, halfTxt, brushTxtB);
        // 0.707 is about cos 45°, which puts the diagonal labels on the circle at the
        // intercardinal points.
        canvas.drawText("NE", .707f*rMax - quarterTxt, -.707f*rMax - quarterTxt, brushTxtB);
        canvas.drawText("SE", .707f*rMax - quarterTxt, .707f*rMax + tSize, brushTxtB);
        canvas.drawText("SW", -.707f*rMax - 3*halfTxt, .707f*rMax + tSize, brushTxtB);
        canvas.drawText("NW", -.707f*rMax - 3*halfTxt, -.707f*rMax - quarterTxt, brushTxtB);
        // draw gyro lines
        for (int i=0;i<360;i+=10)
        {
            // 36 steps of 10° add up to 360°, so the canvas ends at its starting rotation; each
            // tick runs inward from the circle by delta.
            canvas.rotate(10);
            canvas.drawLine(0,-rMax,0,-rMax + delta,brushAxis);
        }
        // turn gyro lines by 45 degree
        canvas.rotate(-45);
        // draw gyro lines
        for (int i=45;i<360;i+=90)
        {
            // Starting from -45°, the four 90° steps put the long ticks at 45°, 135°, 225° and
            // 315°, and the later +45° brings the total back to a full turn.
            canvas.rotate(90);
            canvas.drawLine(0,-rMax,0,-rMax + 2*delta,brush45);
        }
        // turn gyro lines into original position
        canvas.rotate(45);
        // NaN in either value marks missing input, and then no vector is drawn.
        if (Float.isNaN(th) || Float.isNaN(gs))
        {
            drawErrorMessage(canvas, textErrorMessage1, textErrorMessage2);
        }
        else
        {
            // paint TAS
            canvas.save();
            // Canvas rotation is clockwise in degrees with 0 pointing up, so the vector drawn
            // toward -y points along th measured clockwise from north.
            canvas.rotate(th);
            canvas.drawLine(0,-tas*rMax/scale,0,0, brushTas);
            // Each arrowhead is two short lines from the tip, 10 px to each side and delta back
            // toward the origin.
            canvas.drawLine(0,-tas*rMax/scale,-10,-tas*rMax/scale+delta, brushTas);
            canvas.drawLine(0,-tas*rMax/scale,10,-tas*rMax/scale+delta, brushTas);
            // move to the tip of the TAS vector and rotate to the wind direction

            canvas.translate(0, -tas*rMax/scale);
            // Combined with the earlier rotate(th), the absolute angle becomes wd + 180, opposite
            // to wd; e.g. th 90 and wd 270 give 90 + 360, so the wind vector points east.
            canvas.rotate(wd - th + 180);
            // paint wind
            canvas.drawLine(0, -ws*rMax/scale, 0, 0, brushWind);
            canvas.drawLine(0, -ws*rMax/scale, -10, -ws * rMax / scale + delta, brushWind);
            canvas.drawLine(0, -ws*rMax/scale, 10, -ws * rMax / scale + delta, brushWind);
            // Restoring undoes both the rotation and the move to the airspeed tip, so the ground
            // vector starts again at the centre.
            canvas.restore();

            // paint ground speed
            canvas.save();
            // Track tc is applied as an absolute clockwise angle from north, like th.
            canvas.rotate(tc);
            canvas.drawLine(0,-gs*rMax/scale,0,0, brushGnd);
            canvas.drawLine(0,-gs*rMax/scale,-10,-gs*rMax/scale+delta, brushGnd);
            canvas.drawLine(0,-gs*rMax/scale,10,-gs*rMax/scale+delta, brushGnd);
            canvas.restore();
        }
    }
}
