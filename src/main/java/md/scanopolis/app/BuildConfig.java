package md.scanopolis.app;

/**
 * Build constants for {@code app} module.
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "md.scanopolis.app";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "0.1.0";
  // The JVM property "scanopolis.api" points the app at another server, e.g. a local stand-in.
  public static final String API_URL = System.getProperty("scanopolis.api", "https://backend.example");
  public static final boolean DEV_NO_DISTANCE = false;
}
