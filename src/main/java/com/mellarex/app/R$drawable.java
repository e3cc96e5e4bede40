/*
 * Lists drawable resource IDs as integers for loading images and icons.
 */
package com.mellarex.app;

public abstract class R$drawable {
  /**
   * The four companion entries have consecutive IDs, ending at 0x7f070077.
   */
  public static int companion_coach = 0x7f070074;
  public static int companion_friend = 0x7f070075;
  public static int companion_partner = 0x7f070076;
  public static int companion_teacher = 0x7f070077;
  public static int ic_notification = 0x7f070081;
}
