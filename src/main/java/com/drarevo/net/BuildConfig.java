package com.drarevo.net;

/**
 * Automatic constants class. Do not modify.
 */
public final class BuildConfig {
  public static final String APPLICATION_ID = "com.drarevo.net";

  public static final String BUILD_TYPE = "debug";

  public static final boolean DEBUG = Boolean.parseBoolean("true");

  public static final String API = "";

  public static final int VERSION_CODE = 497931;

  public static final String VERSION_NAME = "1.261212.1851";
}
