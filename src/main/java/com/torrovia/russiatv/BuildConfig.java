package com.torrovia.russiatv;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.torrovia.russiatv";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "RELEASE";
  public static final int VERSION_CODE = 11002;
  public static final String VERSION_NAME = "1.10.2";
}
