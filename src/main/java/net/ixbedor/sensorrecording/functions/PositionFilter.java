package net.ixbedor.sensorrecording.functions;

/**
 * Derives speed over ground and course from consecutive GPS positions; all state is static, so
 * every instance shares one track.
 */
public class PositionFilter {
    static final String TAG = "PF;";
    // alles in Metern
    // nur lineare Dynamik, keine Beschleunigung

    private final double tau = 5;
    private static final double dzLimit = 1000;       //[m] distance traveled since previous fix

    private static long prev_ctm = 0;
    private static double prev_lat = 0;
    private static double prev_lon = 0;
    private static double prev_dz = 0;
    private static double cog = 0; // should be in [deg]
    private static double sog = 0; // should be in [m/s]
    private static boolean sog_valid = false;
    private static boolean cog_valid = false;
    private static double filt_dx = 0;
    private static double filt_dy = 0;

    private static int standstill = 0;

    private static long delayStart = 0;
    private static boolean filterStart;

    //============================================

    // update filter
    // lat, lon: (note: reasonable values: lat in [-90, 90], lon in [-180, 360]!
    //           Supply shifted or modulo-ed lon values if your track crosses 0 longitude!)
    // ctm: time in milliseconds
    public int filterLatLon(boolean restart, long start, long ctm, double lat, double lon, String s) {
        // delayStart is reset here as well as on the first gps fix, so a network fix cannot start
        // the settling delay on its own.
        if (restart){
            filterStart = true;
            delayStart = ctm;   //must be set early to avoid restart of filter by network provider in case of gps failure
        }

        if (s.equals("gps")) {
            if (filterStart) {
                filterStart = false;
                delayStart = ctm;
            }
            long deltaT = delayStart + start;
            double dz = 0;
            // During the first start ms after the first gps fix, outputs are held at zero and
            // marked invalid.
            if (ctm<deltaT) {
                filt_dx = 0;
                filt_dy = 0;
                sog = 0; cog = 0;
                cog_valid = false;
                sog_valid = false;
            } else {
                // On the first fix after the delay, prev_ctm may still be 0, which gives a very
                // large dt.
                double dt = (double) ( ctm - prev_ctm) / 1000.0;

                double dLat = (lat - prev_lat);
                double dLon = (lon - prev_lon);

                // Handles wrap at the date line: e.g. 179.9 to -179.9 gives -359.8, which
                // normalizes to 0.2 degrees.
                dLon = normalize(dLon);

                if ((dLat == 0) && (dLon == 0)) {
                    standstill++;
                } else {
                    standstill = 0;
                }

                // With alpha 1 the filter passes dx and dy through unchanged.
                double alpha = 1.0;

                // Roughly 111120 m per degree of latitude; longitude is scaled by cos(lat) for the
                // shrinking east-west distance.
                double dx = dLat * 111120;
                double dy = dLon * 111120 * Math.cos(lat * Math.PI / 180);

                filt_dy = filt_dy + alpha * (dy - filt_dy);
                filt_dx = filt_dx + alpha * (dx - filt_dx);
                dz = Math.sqrt((filt_dx * filt_dx) + (filt_dy * filt_dy));

                // Berechnung SOG, COG
                if (dt > 0) {
                    sog = dz / dt;
                    sog_valid = true;
                }

                // A jump over 1000 m straight after a zero step, such as the first fix after the
                // delay, gives no valid speed.
                if ((dz > dzLimit) && (prev_dz == 0)){
                    sog = 0;
                    sog_valid = false;
                }
                // Course is kept from the last movement when standing still; 0 is north, clockwise
                // in degrees 0..360.
                if ((filt_dy != 0) || (filt_dx != 0)) {
                    cog = Math.atan2(filt_dy, filt_dx) * 180 / Math.PI;
                    if (cog < 0) {
                        cog += 360;
                    }
                    cog_valid = true;
                }
            }
            // Position speichern für spätere Iteration
            prev_ctm = ctm;
            prev_lat = lat;
            prev_lon = lon;
            prev_dz = dz;
        }

        // Number of consecutive gps fixes with an unchanged position.
        return standstill;

    };


    public float getCog() {
        return (float)cog;
    }

    public float getSog() {
        return (float)sog;
    }

    public boolean hasSog(){
        return (sog_valid);
    }

    public boolean hasCog(){
        return (cog_valid);
    }

    private double normalize(double a) { // [-180,180]
        // Adding 540 keeps the operand of % positive for differences down to -540.
        return ((a+180+360) % 360)-180;
    }
}
