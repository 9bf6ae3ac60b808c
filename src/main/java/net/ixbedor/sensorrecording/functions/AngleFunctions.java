/*
 * Wraps angles into [-180, 180) or [0, 360); adding 360 first keeps Java's sign-preserving %
 * non-negative for inputs down to -540 and -360 respectively, e.g. 190 becomes -170.
 */
package net.ixbedor.sensorrecording.functions;

public class AngleFunctions {
    public double normalize180(double value) {
        return ( ( value + 180 + 360) % 360) - 180;
    }
    public float normalize180(float value) {
        return ( ( value + 180 + 360) % 360) - 180;
    }
    public double normalize360(double value) {
        return ( value + 360 ) % 360;
    }
    public float normalize360(float value) {
        return ( value + 360) % 360;
    }
}
