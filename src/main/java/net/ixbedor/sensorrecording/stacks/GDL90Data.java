/*
 * A mutable holder for the fields decoded from one GDL90 traffic message. It also holds the
 * comment looked up for the callsign and fixed-size position-history arrays used to draw a
 * target's backtrack path.
 */
package net.ixbedor.sensorrecording.stacks;

import net.ixbedor.sensorrecording.handlers.FileHandler;

/** -------------------------------------------------------------------
    Contains the extracted values of a GDL90 message. This is needed for
    track backtrack path display.
 * ------------------------------------------------------------------- */
public class GDL90Data
{
    static final String TAG = "GD;";
    public long timeStamp;
    public long lastTimeStamp;
    public int messageId;
    public byte statusAndType;
    public byte miscIndicators;
    public byte NICandNACp;
    public byte emergPrioSpare;
    public int partAddress;
    public int climbRate;
    public int altitude;
    public int speed;
    public float cog;
    public int trackNum;
    public int aircraftType;
    public boolean ownShip;
    public float heading;
    public boolean changeFlagSs;
    public String callsign;
    public String comment;      // comment name corresponding to callsign or ICAO
    /**
     * The constructor sizes both arrays to backtrackLen, and they start zero-filled.
     */
    public double[] latitude;
    public double[] longitude;

    public static final int backtrackLen = 12;
    public static final int backtrackTime = 10000;

    public GDL90Data()
    {
        // Every instance creation writes a log line.
        FileHandler.logEntry(TAG+"GDL90Data constructor");
        latitude = new double[backtrackLen];
        longitude = new double[backtrackLen];
        // comment starts as an empty string rather than null, the same value
        // AirlineStack.searchComment returns when nothing matches.
        comment = "";
    }
}
