package net.ixbedor.sensorrecording;

public class Constants {
    /**
     * The flavor build fixes these values per flavor.
     */
    public enum Type { LITE, PRO }; // only for flavors !!!

    public static final Type type = Type.LITE; // only for flavors !!!

    public static final String flavor = "Lite"; // only for flavors !!!
}
