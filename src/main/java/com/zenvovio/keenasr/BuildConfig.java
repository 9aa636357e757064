package com.zenvovio.keenasr;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.zenvovio.keenasr";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "fat";
  public static final int VERSION_CODE = 100;
  public static final String VERSION_NAME = "1.0_RC1-fat";
  public static final String BUILD_TIME = "26695728";
  public static final String GIT_HASH = "aa603b870a521f06f0673eca6465559a86b2a67e";
}
