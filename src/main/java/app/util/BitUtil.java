package app.util;

public class BitUtil {
  /**
   * True when bit id of flags is set, e.g. flags 5 with id 2 is true; Java masks the shift, so id
   * 32 tests bit 0.
   */
  public static boolean isBitSet (int flags, byte id) {
    return ((flags >> (id)) & 1) == 1;
  }
}
