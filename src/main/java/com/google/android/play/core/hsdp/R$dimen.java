/*
 * Holds one dimension resource ID, an integer passed to lookups that read a size.
 */
package com.google.android.play.core.hsdp;

public abstract class R$dimen {
  public static int sdk_hsdp_loading_ui_height = 0x7f060072;
}
