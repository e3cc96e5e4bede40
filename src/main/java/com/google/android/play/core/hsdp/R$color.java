/*
 * Exposes color resource IDs as integers that code passes to Android resource lookups.
 */
package com.google.android.play.core.hsdp;

public abstract class R$color {
  public static int background_dark = 0x7f05001d;
  public static int background_light = 0x7f050020;
  /**
   * The two grey shades are separate entries, each with its own ID.
   */
  public static int dismiss_icon_grey_500 = 0x7f050043;
  public static int dismiss_icon_grey_700 = 0x7f050044;
}
