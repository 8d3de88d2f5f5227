/*
 * Exposes one custom Android permission name as a string constant.
 */
package com.solvito.wantiku;

public final class Manifest {
  public static final class permission {
    public static final String JPUSH_MESSAGE = "com.solvito.WNKzhukuai.permission.JPUSH_MESSAGE";
  }
}
