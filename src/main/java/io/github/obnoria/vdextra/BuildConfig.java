package io.github.obnoria.vdextra;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "io.github.obnoria.vdextra";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1000099;
  public static final String VERSION_NAME = "1.0.0";
}
