/*
 * Holds the app's custom JPUSH_MESSAGE permission name as a constant.
 */
package com.cp.cls_business;

public final class Manifest { 
  public static final class permission {
    public static final String JPUSH_MESSAGE="com.cp.cls_business.permission.JPUSH_MESSAGE";
  }
}
