package com.torneno.common.crypto;

import java.util.Base64;

/**
 * Encodes bytes as URL-safe Base64 text without padding.
 */
public class Base64UrlSafe {
  public String encode(byte[] bytes) {
    return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
  }
}
