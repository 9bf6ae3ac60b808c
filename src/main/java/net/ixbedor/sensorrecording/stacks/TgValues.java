/*
 * Holds one tag: a time stamp, coordinates with a providerGPS flag, a comment, its position in a
 * TgStack, and visibility and active flags.
 */
package net.ixbedor.sensorrecording.stacks;

/**
 * Tgs: values in a stack
 */
public class TgValues {
    public boolean isVisible;
    public long reserve;
    public long timeStamp;
    public int index;
    public double latitude;
    public double longitude;
    public boolean providerGPS;
    public boolean isActive;
    public String comment;

    public TgValues() {
        this.isVisible=true;
        this.reserve=0;
        this.timeStamp=0;
        this.index=0;
        this.latitude=0;
        this.longitude=0;
        this.providerGPS=false;
        this.isActive=false;
        this.comment="";
    }
    /**
     * isVisible and reserve are not set here, so this constructor leaves isVisible false while the
     * no-argument one makes it true.
     */
    public TgValues(long timeStamp,  int index,
                    double latitude, double longitude,
                    boolean providerGPS,
                    boolean isActive,
                    String comment) {
        this.timeStamp=timeStamp;
        this.index=index;
        this.latitude=latitude;
        this.longitude=longitude;
        this.providerGPS=providerGPS;
        this.isActive=isActive;
        this.comment=comment;
    }
}
