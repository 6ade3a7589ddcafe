package com.ixvenia.rejoapplication;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.ixvenia.rejoapplication";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.0.77";
  public static final int VERSION_CODE = 77;
}
