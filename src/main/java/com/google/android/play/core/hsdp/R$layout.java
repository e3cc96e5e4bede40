/*
 * Holds layout resource IDs, the integers passed when inflating these screen layouts.
 */
package com.google.android.play.core.hsdp;

public abstract class R$layout {
  public static int hsdp_shim_activity = 0x7f0c0021;
  public static int sdk_loading_panel = 0x7f0c002b;
}
