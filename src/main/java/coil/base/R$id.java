/*
 * Maps one named view ID to the integer used to look it up.
 */
package coil.base;

public abstract class R$id {
  public static int coil_request_manager = 0x7f090057;
}
