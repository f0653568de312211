package com.zenvaro.sms.forwarder;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.zenvaro.sms.forwarder";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final String VERSION_NAME = "1.1.1";
  public static final int VERSION_CODE = 6;
}
