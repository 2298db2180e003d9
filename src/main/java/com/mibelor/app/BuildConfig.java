package com.mibelor.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.mibelor.app";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "newVersionsPlayStore";
  public static final int VERSION_CODE = 1902060003;
  public static final String VERSION_NAME = "2.6.3.Delorean";
  public static final boolean LOGENABLED = false;
  public static final boolean ISFORSAMSUNG = false;
  public static final String FLAVOR_version = "newVersions";
  public static final String FLAVOR_feature = "PlayStore";
  @Deprecated
  public static final String PACKAGE_NAME = "com.mibelor.app";
}
