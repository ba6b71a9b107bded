package jp.co.selnevo.kaossilator;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
  /**
   * Custom permission string matching the application id, kept for C2D messaging.
   */
  public static final class permission {
    public static final String C2D_MESSAGE = "jp.co.selnevo.kaossilator.android.permission.C2D_MESSAGE";
  }
}
