package so.plotline.insights;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "so.plotline.insights";
  public static final String BUILD_TYPE = "release";
}
