package com.selredor.partner;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.selredor.partnerconnect";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "admin";
  public static final int VERSION_CODE = 7;
  public static final String VERSION_NAME = "2.0.4";
  public static final String APP_AUDIENCE = "admin";
  public static final String START_PATH = "/admin";
}
