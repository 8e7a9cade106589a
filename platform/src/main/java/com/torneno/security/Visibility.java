package com.torneno.security;

/**
 * Visibility flags of an object, held as a bit mask.
 */
public final class Visibility {
  /**
   * The flags and their bits.
   */
  public enum VisibilityFlags {
    PUBLIC(1);

    private final int bit;

    VisibilityFlags(int bit) {
      this.bit = bit;
    }
  }

  private Visibility() {
  }

  /**
   * True when the mask has the flag; a null mask has none.
   */
  public static boolean isSupported(Integer visibility, VisibilityFlags flag) {
    return visibility != null && (visibility & flag.bit) != 0;
  }
}
