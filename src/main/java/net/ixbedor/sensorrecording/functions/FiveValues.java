/*
 * Plain data holder with a timestamp, a UTC offset, five float values with their flags, a start
 * marker and a provider name; all fields are public and set directly. The full constructor leaves
 * timeText null and thisIndex 0, while the no-argument constructor sets timeText to "--:--:--".
 */
package net.ixbedor.sensorrecording.functions;

public class FiveValues {

    private static TimeFunctions timeFunctions = new TimeFunctions();
    public long timeStamp = 0L;
    public int  offsetUTC = 0;
    public String timeText;
    public float x = 0f;
    public float y = 0f;
    public float z = 0f;
    public float v = 0f;
    public float w = 0f;
    public float abs = 0f;
    public boolean xv = false;
    public boolean yv = false;
    public boolean zv = false;
    public boolean vv = false;
    public boolean wv = false;
    public boolean start = false;
    public int thisIndex;
    public String provider = "---";

    public FiveValues( long timeStamp, int offsetUTC, float x, float y, float z, float v, float w, float abs,
                       boolean xv, boolean yv, boolean zv, boolean vv, boolean wv, boolean start, String provider) {
        this.timeStamp= timeStamp; this.offsetUTC = offsetUTC; this.x = x; this.y = y; this.z = z; this.v = v; this.w = w;
        this.xv = xv; this.yv = yv; this.zv = zv;this.vv = vv; this.wv = wv; this.abs = abs; this.start = start; this.provider = provider;
    }

    public FiveValues() {
        timeStamp= 0L; offsetUTC = 0; timeText = "--:--:--"; x = 0f; y = 0f; z = 0f; v = 0f;
        xv = false; yv = false; zv = false; vv = false; start = false; provider = "---";
    }

    /**
     * Multiplies v by 3.6 and rounds to one decimal by adding 0.5 before the int cast: v = 1.234
     * gives 44.424 + 0.5, cast to 44, so 4.4. For negative v the cast truncates toward zero.
     */
    public float getK() {
        return ((float) ((int) (v * 3.6f * 10 + 0.5)) / 10);
    }
}
