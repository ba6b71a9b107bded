package jp.co.selnevo.kaossilator;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "jp.co.selnevo.kaossilator.android";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "finalVer";
  public static final int VERSION_CODE = 25;
  public static final String VERSION_NAME = "1.0.7";
}
