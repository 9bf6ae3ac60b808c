/*
 * Bundles a Location with values recorded alongside it: climb rate, a start flag, source,
 * significant motion and UTC offset. The constructor copies the location's own time into
 * timeStamp, while thisIndex is left for the owner to assign.
 */
package net.ixbedor.sensorrecording.views;

import android.location.Location;

import net.ixbedor.sensorrecording.functions.TimeFunctions;

public class ExtendedLocation {
    private static TimeFunctions tf = new TimeFunctions();

    public Location loc;
    public long timeStamp;
    public String timeText;
    public float climbRate;
    public boolean start;
    public int source;
    public int significantMotion;
    public int offsetUTC;
    public int thisIndex;

    ExtendedLocation(Location loc, float climbRate, boolean start, int source, int significantMotion, int offsetUTC) {
        this.loc = loc;
        this.climbRate = climbRate;
        this.start = start;
        this.source = source;
        this.significantMotion = significantMotion;
        this.offsetUTC = offsetUTC;
        timeStamp = loc.getTime();
    }
}
