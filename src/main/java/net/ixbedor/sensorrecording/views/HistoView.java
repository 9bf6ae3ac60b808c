/*
 * Draws a histogram held in a HistoData instance: type 0 plots counts against a km/h axis, and
 * type 1 against a degree axis. updateGeoData rebuilds the histogram and requests a redraw, while
 * clearValues only switches the type. onDraw then picks either a linear plot, drawn as connected
 * lines or as bars depending on FileHandler.histoFlag[0], or, for type 1 with
 * FileHandler.histoFlag[1] set, a polar plot. Both plots mark the latest value of the newest
 * Act01_Sensors.seStack entry with a triangle. Two static timestamps shared by all instances let
 * callers ask whether a draw has finished since the last redraw request.
 */
package net.ixbedor.sensorrecording.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import java.util.Locale;

import net.ixbedor.sensorrecording.Act01_Sensors;
import net.ixbedor.sensorrecording.functions.FiveValues;
import net.ixbedor.sensorrecording.handlers.FileHandler;
import net.ixbedor.sensorrecording.stacks.SensorData;

public class HistoView extends View {
    /**
     * Time in milliseconds of the latest redraw request; together with timeOnDrawFinish it drives
     * isGraphicComplete. Both stamps are static, so requests and draws from every instance feed
     * the same pair.
     */
    @SuppressWarnings("FieldCanBeLocal")
    static private long timeInvalidate = 0;
    static private long timeOnDrawFinish = 0;
    private final Paint pinselAxs  = new Paint();
    private final Paint pinselArr  = new Paint();
    private final Paint pinselCog  = new Paint();
    private final Paint pinselSog  = new Paint();
    private final Paint pinselRed  = new Paint();
    private final Path pathLin  = new Path();
    private final Paint brushAxis = new Paint();
    private final Paint brush45 = new Paint();
    private final Paint brushArr = new Paint();
    private final Paint brushCirc= new Paint();
    private final Paint brushCrse = new Paint();
    private final Paint brushTxtB = new Paint();
    private final Path pathCirc  = new Path();
    private String noData = "No Data";
    private float tSize = 20f;
    @SuppressWarnings("FieldCanBeLocal")
    private final   float reserve = 0.2f;
    /**
     * 0 selects the sog histogram and 1 the cog histogram; set by clearValues and updateGeoData
     * and read by onDraw.
     */
    private int histoType = 0;
    /**
     * Histogram counts, maxima and per-degree sinx/cosx tables read by both plots, filled by
     * buildHistograms.
     */
    private final HistoData hd = new HistoData();

    public HistoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public HistoView(Context context, AttributeSet attrs){
        super(context, attrs);
        init(context);
    }

    public HistoView(Context context){
        super(context);
        init(context);
    }


    private void init(Context context) {
        pinselAxs.setStrokeWidth(1.0f);
        pinselAxs.setColor(Color.BLACK);
        pinselAxs.setTextSize(tSize);
        pinselAxs.setStyle(Paint.Style.FILL);

        pinselArr.setStrokeWidth(2.0f);
        pinselArr.setColor(Color.BLUE);
        pinselArr.setTextSize(tSize);
        pinselArr.setStyle(Paint.Style.FILL);

        pinselCog.setStrokeWidth(2.0f);
        pinselCog.setColor(Color.RED);
        pinselCog.setTextSize(tSize);
        pinselCog.setStyle(Paint.Style.FILL);

        pinselSog.setStrokeWidth(2.0f);
        pinselSog.setColor(Color.BLUE);
        pinselSog.setTextSize(tSize);
        pinselSog.setStyle(Paint.Style.FILL);

        pinselRed.setStrokeWidth(2.0f);
        pinselRed.setColor(Color.RED);
        pinselRed.setTextSize(tSize);
        pinselRed.setStyle(Paint.Style.FILL);

        brushAxis.setStrokeWidth(1.0f);
        brushAxis.setColor(Color.BLACK);

        brushArr.setStrokeWidth(2.0f);
        brushArr.setColor(Color.RED);
        brushArr.setTextSize(tSize);
        brushArr.setStyle(Paint.Style.FILL);

        brushCirc.setStrokeWidth(2.0f);
        brushCirc.setColor(Color.BLACK);
        brushCirc.setStyle(Paint.Style.STROKE);

        brush45.setStrokeWidth(3.0f);
        brush45.setColor(Color.BLACK);

        brushCrse.setStrokeWidth(2.0f);
        brushCrse.setColor(Color.RED);
        brushCrse.setStyle(Paint.Style.STROKE);

        brushTxtB.setStrokeWidth(1.0f);
        brushTxtB.setColor(Color.BLACK);
        brushTxtB.setStyle(Paint.Style.FILL);
        brushTxtB.setTextSize(tSize);
    }

    /**
     * True once a draw has finished at or after the latest redraw request. Both stamps start at 0,
     * so this is true before any request, and Math.max keeps each stamp from moving backwards.
     */
    public static boolean isGraphicComplete(){
        return timeOnDrawFinish >= timeInvalidate;
    }

    /**
     * Switches the type and requests a redraw without rebuilding hd, so whatever hd currently
     * holds is drawn under the new type.
     */
    public void clearValues(int histoType) {
        this.histoType = histoType;
        timeInvalidate = Math.max(timeInvalidate, System.currentTimeMillis());
        invalidate();
    }

    /**
     * Stores the no-data text and the text size; tSize also serves as the vertical offset of
     * header text from the top edge. This does not request a redraw.
     */
    public void setDefaults(String noData, float tSize){
        this.noData = noData;
        this.tSize = tSize;

        pinselAxs.setTextSize(tSize);
        pinselCog.setTextSize(this.tSize);
        pinselSog.setTextSize(this.tSize);
        pinselRed.setTextSize(this.tSize);
        brushTxtB.setTextSize(this.tSize);
    }

    /**
     * Index of the bottom pixel row, used as the plot height in all vertical scaling.
     */
    private float getHoehe_m1(){
        return (float)(getHeight() - 1);
    }

    /**
     * Rebuilds hd for the given type before stamping the request time and invalidating, so the
     * next onDraw sees fresh counts.
     */
    public void updateGeoData(int histoType) {
        this.histoType = histoType;
        hd.buildHistograms(histoType);
        timeInvalidate = Math.max(timeInvalidate, System.currentTimeMillis());
        invalidate();
    }

    /**
     * Plots histogram t along a horizontal axis: a header with the largest count and the current
     * value, a baseline, labelled vertical grid lines, the bins, and an arrow above the current
     * value. Returns without drawing anything when the newest stack entry or its timeData is null.
     */
    private void linearPlot(Canvas canvas, int t){
        float br = getWidth();
        float ho = getHeight();

        Integer binCount;
        @SuppressWarnings("UnusedAssignment") float xGet = -1;
        SensorData sd = Act01_Sensors.seStack.getEntry(0);
        if(sd==null){return;}
        TimeData tse = sd.timeData;
        if(tse==null){return;}

        FiveValues fv;
        // With no samples only the no-data text is drawn in the header; xGet stays -1 so the arrow
        // is skipped, but the axes and bins below are still drawn.
        if (tse.getCount() <= 0) {
            canvas.drawText(noData, 0.0f, tSize, pinselRed);
        }else{
            fv = tse.getLast1Values();
            // The sog value comes from getK() guarded by the vv flag, while the cog value below is
            // the z field guarded by zv.
            if (t == 0) {
                canvas.drawText("" + hd.maxSogCount, br * 0.0f, tSize, pinselSog);
                if(fv.vv){
                    xGet = fv.getK();
                    canvas.drawText("sog=" + String.format(Locale.US, "%3.1f", xGet), br*0.8f, tSize, pinselSog);
                }else{
                    canvas.drawText("sog=--", br*0.8f, tSize, pinselSog);
                }
            }
            if (t == 1) {
                canvas.drawText("" + hd.maxCogCount, br * 0.0f, tSize, pinselCog);
                if(fv.zv) {
                    xGet = fv.z;
                    canvas.drawText("cog=" + String.format(Locale.US, "%3.1f", xGet), br*0.8f, tSize, pinselCog);
                }else{
                    canvas.drawText("cog=--", br*0.8f, tSize, pinselCog);
                }
            }
        }

        // Worked example: height 501 gives 500 usable pixels, offs 50 and baseline y0 450. Scales
        // are negative because screen y grows downward, and a bin with count c lands at offs +
        // f*(c - max), so count max sits at 50 and count 0 at y0. With max 20, f is -20 and a
        // count of 10 gives y 250.
        float offs = getHoehe_m1()*reserve*0.5f;
        float fCog = getHoehe_m1()*0.8f / -hd.maxCogCount;
        float fSog = getHoehe_m1()*0.8f / -hd.maxSogCount;


        // sog bins stretch to 110% of maxSogIndex to leave room on the right (maxSogIndex 50 gives
        // 55 bins); cog uses maxCogIndex + 1 bins, one per index.
        if (t ==0) {binCount = (int)(hd.maxSogIndex * 1.1f);}
        else       {binCount = hd.maxCogIndex + 1;}
        float f = (float)binCount;

        float y0 = offs + getHoehe_m1() * 0.8f;
        float x0 = 0;
        float x1 = br;
        canvas.drawLine(x0, y0, x1, y0, pinselAxs);

        if(t==0){
            int i, z;
            // The grid step in bin units comes from GeoView.raster_1_2_5 for about 35% of the bin
            // count; s1 converts it to pixels and z counts how many lines fit across the width.
            // Labels are the step multiples rounded to whole numbers.
            double gradStep = GeoView.raster_1_2_5(f*0.35f);
            double s1 = br*gradStep/f;
            double x=0, y;
            z = (int)(br / s1);
            for ( i = 0; i <= z; i++, x += s1) {
                float fx = (float) x;
                canvas.drawLine(fx, 0.0f, fx, y0, pinselAxs);
                y = i * gradStep;
                canvas.drawText("" + (int) (y + 0.5), fx, ho - tSize * 0.3f , pinselAxs);
            }
            canvas.drawText("km/h", br*0.9f, y0 - tSize*0.3f, pinselAxs);
        }

        if(t==1){
            int i;
            // Four grid lines at quarter widths; with maxCogIndex 359 the labels read 0, 90, 180
            // and 270.
            for ( i = 0; i < 4; i++) {
                float fi = (float)i;
                float fx = br * fi / 4;
                canvas.drawLine(fx, 0.0f, fx, y0, pinselAxs);
                float y = (float)(i) * (hd.maxCogIndex+1) / 4;
                canvas.drawText("" + (int) (y + 0.5), fx, ho - tSize * 0.3f, pinselAxs);
            }
            canvas.drawText("degr", br*0.9f, y0 - tSize*0.3f, pinselAxs);
        }


        // At most 1000 bins are drawn, whatever binCount says.
        int max = Math.min(binCount, 1000);
        float xA, xO;
        // A histoFlag[0] of 0 joins each bin to the previous one with a line; any other value
        // draws bars.
        if(FileHandler.histoFlag[0]==0) {
            for (int i = 1; i < max; i++) {
                xA = (float) (i - 1) * br / f;
                xO = (float) i * br / f;
                if (t == 0) {
                    canvas.drawLine(xA, offs + fSog * (hd.sogCount[i - 1] - hd.maxSogCount), xO,
                            offs + fSog * (hd.sogCount[i] - hd.maxSogCount), pinselSog);
                }

                if (t == 1) {
                    canvas.drawLine(xA, offs + fCog * (hd.cogCount[i - 1] - hd.maxCogCount), xO,
                            offs + fCog * (hd.cogCount[i] - hd.maxCogCount), pinselCog);
                }
            }
        }else{
            for (int i = 0; i < max; i++) {
                xA = i * br / f;
                // xO is half a bar width, which is 80% of one bin width, so bars are centred on
                // their bin with gaps between them; each bar runs from its count down to the
                // baseline y0.
                xO = 0.8f* br / f/2;
                if (t== 0) {
                    canvas.drawRect(xA-xO, offs + fSog*(hd.sogCount[i]-hd.maxSogCount),
                            xA+xO, y0, pinselSog);
                }
                if (t== 1) {
                    canvas.drawRect(xA-xO, offs + fCog*(hd.cogCount[i]-hd.maxCogCount),
                            xA+xO, y0, pinselCog);
                }
            }
        }
        // The arrow is a 20-pixel-wide triangle at the top edge whose tip, 25 pixels down, points
        // at the current value, mapped on the same x scale as the bins.
        if (xGet >= 0) {
            x1 = xGet * br / f;
            pathLin.reset();
            pathLin.moveTo(x1, 25f);
            pathLin.lineTo(x1 - 10, 0f);
            pathLin.lineTo(x1 + 10, 0f);
            pathLin.close();
            if(t==0) {
                canvas.drawPath(pathLin, pinselArr);
            }else{
                canvas.drawPath(pathLin, brushArr);
            }
        }
    }


    /**
     * Polar plot: a compass rose centred in the view, each one-degree bin drawn at a radius
     * proportional to its count, and an arrow at the rim for the current value. The header text is
     * drawn only for t of 1.
     */
    private void circlePlot(Canvas canvas, int t){
        float br = getWidth();
        float ho = getHeight();

        @SuppressWarnings("UnusedAssignment") float xGet = -1;
        SensorData sd = Act01_Sensors.seStack.getEntry(0);
        if(sd==null){return;}
        TimeData tse = sd.timeData;
        if(tse==null){return;}

        FiveValues fv;
        if (tse.getCount() <= 0) {
            canvas.drawText(noData, 0.0f, tSize, pinselRed);
        }else{
            fv = tse.getLast1Values();
            if (t == 1) {
                canvas.drawText("" + hd.maxCogCount, br * 0.0f, tSize, pinselCog);
                if(fv.zv) {
                    xGet = fv.z;
                    canvas.drawText("cog=" + String.format(Locale.US, "%3.1f", xGet), br*0.8f, tSize, pinselCog);
                }else{
                    canvas.drawText("cog=--", br*0.8f, tSize, pinselCog);
                }
            }
        }
        // From here on the origin is the view centre; the circle uses 85% of half the smaller side
        // so the compass letters fit outside it.
        canvas.translate(br/2, ho/2);
        float radius = 0.5f * Math.min(br, ho);
        float radiusCircle = radius * 0.85f;
        float pixHalf = tSize/2;
        float pixQuarter = tSize/4;
        canvas.drawLine(-radiusCircle, 0, radiusCircle, 0, brushAxis);
        canvas.drawLine(0, -radiusCircle, 0, radiusCircle, brushAxis);
        canvas.drawCircle(0, 0, radiusCircle, brushCirc);

        canvas.drawText("N", -pixHalf    , -radiusCircle-pixQuarter, brushTxtB);
        canvas.drawText("S", -pixHalf    ,  radiusCircle+tSize, brushTxtB);
        canvas.drawText("E",  radiusCircle+pixQuarter,  pixHalf, brushTxtB);
        canvas.drawText("W", -radiusCircle-tSize  ,  pixHalf, brushTxtB);
        canvas.drawText("NE", 0.707f*radiusCircle - pixQuarter, -0.707f*radiusCircle - pixQuarter, brushTxtB);
        canvas.drawText("SE", 0.707f*radiusCircle - pixQuarter,  0.707f*radiusCircle + tSize, brushTxtB);
        canvas.drawText("SW",-0.707f*radiusCircle - pixHalf*3,  0.707f*radiusCircle + tSize, brushTxtB);
        canvas.drawText("NW",-0.707f*radiusCircle - pixHalf*3, -0.707f*radiusCircle - pixQuarter, brushTxtB);
        // 36 rotations of 10 degrees add up to a full turn, leaving the canvas orientation as it
        // was before the tick marks.
        for(int li=0; li<360; li=li+10){
            canvas.rotate(10f);
            canvas.drawLine(0, -radiusCircle, 0, -radiusCircle+radiusCircle*0.1f, brushAxis);
        }

        // The -45 rotation, four 90-degree rotations and final +45 also total a full turn; the
        // thick marks fall at 45, 135, 225 and 315 degrees.
        canvas.rotate(-45);
        for(int li=45; li<360; li=li+90) {
            canvas.rotate(90);
            canvas.drawLine(0, -radiusCircle, 0, -radiusCircle + radiusCircle * 0.2f, brush45);
        }
        canvas.rotate(45);

        // Degree z1 is plotted at radius count*f with x = r*sin and y = -r*cos, so 0 degrees
        // points up, angles run clockwise and a count equal to maxCogCount reaches the circle. The
        // modulo joins bin 359 back to bin 0 to close the curve, and indexes 0 to 359 of cogCount,
        // sinx and cosx are all read.
        float f = radiusCircle /  hd.maxCogCount;
        int z2;
        for(int z1=0; z1<360; ) {
            z2 = z1 + 1;
            z2 = z2 % 360;     // 359 + 1 wird wieder 0
            float r1 = f * (float) hd.cogCount[z1];
            float r2 = f * (float) hd.cogCount[z2];
            canvas.drawLine(r1 * hd.sinx[z1], -r1 * hd.cosx[z1], r2 * hd.sinx[z2], -r2 * hd.cosx[z2], brushCrse);
            z1++;
        }

        // The canvas is rotated by the current value in degrees so the triangle drawn at the top,
        // pointing inward from the outer radius, lands at that bearing.
        if (xGet >= 0) {
            canvas.rotate(xGet);
            pathCirc.reset();
            pathCirc.moveTo(0, -radius + 0.1f * radiusCircle);
            pathCirc.lineTo(-10, -radius);
            pathCirc.lineTo(+10, -radius);
            pathCirc.close();
            canvas.drawPath(pathCirc, brushArr);
            canvas.rotate(xGet);
        }
    }


    /**
     * Type 0 always uses the linear plot; other types use the polar plot only when histoFlag[1] is
     * non-zero. The finish stamp is taken after drawing, so isGraphicComplete reports true only
     * for draws that ended after the request.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if( histoType==0 || FileHandler.histoFlag[1]==0) {
            linearPlot(canvas, histoType);
        } else {
            circlePlot(canvas, histoType);
        }

        timeOnDrawFinish = Math.max(timeOnDrawFinish, System.currentTimeMillis());
    }
}
