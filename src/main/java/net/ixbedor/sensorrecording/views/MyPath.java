/*
 * Records moveTo and lineTo as integer points instead of building a path, then draws every
 * recorded segment with one Canvas.drawLines call using the canvas and paint given to setParams.
 * Repeated moves collapse to the last one and repeated line points are dropped. When 1000 points
 * are stored, the buffer is drawn and recording restarts from the last point.
 */
package net.ixbedor.sensorrecording.views;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

public class MyPath extends Path {
    private int index;
    private int count;
    private int countLines;
    /**
     * Parallel arrays: each stored point has its truncated x and y, and isLine says whether it
     * ends a line (true) or is a move (false).
     */
    private final int[] xs = new int[maxPoints];
    private final int[] ys = new int[maxPoints];
    private final boolean[] isLine = new boolean[maxPoints];
    private final float[] lines = new float[maxPoints*4];
    private final static int drawMethod = 3;

    private Canvas canvas = null;
    private Paint paint = null;

    private int doublePoints = +0;
    private final static int maxPoints = 1000;

    MyPath(int index){
        this.index = index;
        count = 0;
    }

    /**
     * Must be called before flush can draw anything; it also discards any recorded points.
     */
    public void setParams(Canvas canvas, Paint paint) {
        this.canvas = canvas;
        this.paint = paint;
        count = 0;
        doublePoints = 0;
    }

    @Override
    public void moveTo(float x, float y) {
        int ix = (int)x;
        int iy = (int)y;
        boolean add = true;
        // A move directly after a move overwrites it, so only the last starting point is kept.
        if(count>0){
            if(!isLine[count-1]){             // Zwei aufeinanderfolgende moveTo
                add = false;
                xs[count-1] = ix;
                ys[count-1] = iy;
            }
        }
        if(add) {
            isLine[count] = false;
            xs[count] = ix;
            ys[count] = iy;
            count++;
            if (count >= maxPoints) {
                flush(true, ix, iy);
            }
        }
    }

    @Override
    public void lineTo(float x, float y) {
        // Coordinates are truncated, so lineTo(10.7, 20.2) after a line ending at (10, 20) counts
        // as a duplicate and is skipped.
        int ix = (int) x;
        int iy = (int) y;
        boolean add = true;

        if(count==0) {              // Hier bezogen auf xs & ys, muss erst ein moveTo() vorkommen
            isLine[count] = false;
            xs[count] = ix;
            ys[count] = iy;
            count++;
        }

        if(isLine[count-1]){        // Zwei gleiche x, y hintereinander unzulässig
            if(xs[count-1] == ix && ys[count-1] == iy) {
                add = false;
                doublePoints++;
            }
        }
        if(add) {
            isLine[count] = true;
            xs[count] = ix;
            ys[count] = iy;
            count++;
            // A full buffer is drawn at once, and flush then re-adds this point as a move so the
            // next lineTo continues from it.
            if (count >= maxPoints) {
                flush(true, ix, iy);
            }
        }
    }

    @Override
    public void rewind(){
        super.rewind();
        count = 0;
        doublePoints = 0;
    }

    public void flush() {
        flush(false, 0, 0);
    }

    private void flush(boolean repeat, int x, int y){
        if(canvas==null||paint==null){        // Nichts zum Zeichnen vorhanden
            return;
        }

        countLines = 0;
        // Each line point pairs with the point before it: move(0,0), line(5,0), line(5,5) gives
        // two segments, or eight floats. At most count-1 segments are produced, which fits the
        // maxPoints*4 array.
        for(int i=1; i<count; i++){
            if(isLine[i]){
                lines[countLines]   = xs[i-1];
                lines[countLines+1] = ys[i-1];
                lines[countLines+2] = xs[i];
                lines[countLines+3] = ys[i];
                countLines =countLines+4;
            }
        }
        canvas.drawLines(lines, 0, countLines, paint);
        count = 0;
        if (repeat) moveTo(x, y);
    }
}
