package com.cp.cls_business;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.cp.cls_business";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "mz";
  public static final int VERSION_CODE = 230;
  public static final String VERSION_NAME = "2.3.0";
}
