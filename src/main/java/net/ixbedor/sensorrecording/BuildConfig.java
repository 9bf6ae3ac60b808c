package net.ixbedor.sensorrecording;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "net.ixbedor.sensorrecording.lite";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "liteFlavor";
  public static final int VERSION_CODE = 1009;
  public static final String VERSION_NAME = "10.09";
  public static final long TIMESTAMP = 1782218918512L;
}
