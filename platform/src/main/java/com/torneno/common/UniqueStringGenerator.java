package com.torneno.common;

import java.security.SecureRandom;

/**
 * Makes random strings of lower-case letters and digits, unlikely to repeat.
 */
public final class UniqueStringGenerator {
  private static final String CHARS = "abcdefghijklmnopqrstuvwxyz0123456789";
  private static final SecureRandom RANDOM = new SecureRandom();

  private UniqueStringGenerator() {
  }

  /**
   * A random string of the given length; it starts with a letter.
   */
  public static String generateUniqueString(int length) {
    StringBuilder sb = new StringBuilder(length);
    for (int i = 0; i < length; i++) {
      sb.append(CHARS.charAt(RANDOM.nextInt(i == 0 ? 26 : CHARS.length())));
    }
    return sb.toString();
  }
}
