package uk.cyvirel.seclosures;

/**
 * Build-time constants.
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String  APPLICATION_ID = "uk.cyvirel.seclosures";
    public static final String  BUILD_TYPE      = "debug";
    public static final String  VERSION_NAME    = "1.27";
    public static final int     VERSION_CODE    = 27;
    /** GitHub Release download base. */
    public static final String  UPDATE_BASE     = System.getProperty("seclosures.updates",
        "https://github.com/example-dev/se-closures/releases/download/latest");
}
