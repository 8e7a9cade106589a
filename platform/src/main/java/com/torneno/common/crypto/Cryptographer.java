package com.torneno.common.crypto;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Decrypts data with the AES key of one key alias. The encrypted form is a 12-byte nonce followed
 * by the AES-GCM cipher text.
 */
public class Cryptographer {
  /**
   * The uses that each have their own key.
   */
  public enum KeyAlias {
    ENCRYPTED_FILE
  }

  private static final int NONCE_LENGTH = 12;

  private final SecretKey key;

  public Cryptographer(SecretKey key) {
    this.key = key;
  }

  public byte[] decrypt(byte[] data) throws GeneralSecurityException {
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, data, 0, NONCE_LENGTH));
    return cipher.doFinal(data, NONCE_LENGTH, data.length - NONCE_LENGTH);
  }
}
