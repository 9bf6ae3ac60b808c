/*
 * Holds one recorded sample: a timestamp with UTC offset and display text, four float channels x,
 * y, z and v each with its own validity flag, a precomputed magnitude abs, a start marker and a
 * provider string. Other code reads and writes the public fields directly, and getK derives a
 * rounded km/h value from v.
 */
package net.ixbedor.sensorrecording.functions;

public class FourValues {

    private static TimeFunctions timeFunctions = new TimeFunctions();

    /**
     * Position of this sample in its owning buffer; neither constructor sets it, so it stays 0
     * until assigned.
     */
    public int  thisIndex;

    public long   timeStamp;
	public int    offsetUTC;
	public String timeText;
	public float  x;
	public float  y;
    public float  z;
    public float  v;

    public boolean xv;
    public boolean yv;
    public boolean zv;
    public boolean vv;

    public float   abs;
    public boolean start;
    public String  provider;


    public FourValues() {
        timeStamp   = 0;
        offsetUTC   = 0;
        timeText    = "--:--:--";
        x           = (float) 0;
        y           = (float) 0;
        z           = (float) 0;
        v           = (float) 0;
        xv         = false;
        yv         = false;
        zv         = false;
        vv         = false;
        start      = false;
        provider   = "---";
    }

    /**
     * Unlike the no-argument constructor, this one leaves timeText null and does not touch
     * thisIndex.
     */
    public FourValues(long timeStamp, int offset, float x, float y, float z, float v, float abs,
                      boolean xv, boolean yv, boolean zv, boolean vv, boolean start, String provider) {
        this.timeStamp = timeStamp;
        this.offsetUTC = offset;
        this.x         = x;
        this.y         = y;
        this.z         = z;
        this.v         = v;

        this.xv        = xv;
        this.yv        = yv;
        this.zv        = zv;
        this.vv        = vv;

        this.abs       = abs;

        this.start     = start;
        this.provider  = provider;
    }


    // speed in km/h, rounded to one decimal
    public float getK() {
        // Multiplying by 3.6 turns metres per second into km/h, times 10 keeps one decimal, and
        // adding 0.5 before the int cast rounds half up for non-negative speeds; for v = 12.5,
        // 12.5 * 36 = 450, plus 0.5 cut to 450, gives 45.0.
        int   kUnits = (int) (v * 3.6f * 10 + 0.5);
        float k      = (float) kUnits / 10;
        return k;
    }

}
