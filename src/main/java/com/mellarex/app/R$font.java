/*
 * Maps two font resource names to integer IDs used when loading typefaces.
 */
package com.mellarex.app;

public abstract class R$font {
  public static int instrument_serif = 0x7f080000;
  public static int jakarta = 0x7f080001;
}
