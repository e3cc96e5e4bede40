/*
 * Lists raw sound-effect resource IDs, the integers code passes when opening or playing each audio
 * file.
 */
package com.mellarex.app;

public abstract class R$raw {
  /**
   * Entries run in alphabetical order, and their IDs rise by one each step, from 0x7f0e0013 up to
   * 0x7f0e001f.
   */
  public static int sfx_delete = 0x7f0e0013;
  public static int sfx_down = 0x7f0e0014;
  public static int sfx_error = 0x7f0e0015;
  public static int sfx_hangup = 0x7f0e0016;
  public static int sfx_inapp = 0x7f0e0017;
  public static int sfx_notify = 0x7f0e0018;
  public static int sfx_pick = 0x7f0e0019;
  public static int sfx_react = 0x7f0e001a;
  public static int sfx_receive = 0x7f0e001b;
  public static int sfx_send = 0x7f0e001c;
  public static int sfx_success = 0x7f0e001d;
  public static int sfx_unlock = 0x7f0e001e;
  public static int sfx_up = 0x7f0e001f;
}
