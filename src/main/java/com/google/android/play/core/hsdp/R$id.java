/*
 * Maps view IDs to integers so code can find those views in an inflated layout.
 */
package com.google.android.play.core.hsdp;

public abstract class R$id {
  public static int content_frame = 0x7f09005f;
  public static int hsdp_service_prism_with_loading_indicator = 0x7f090082;
  public static int placeholder_loading = 0x7f0900a7;
  public static int play_prism = 0x7f0900a8;
  /**
   * Entries are in alphabetical order, and each carries a distinct ID.
   */
  public static int sdk_dismiss_button = 0x7f0900b9;
}
