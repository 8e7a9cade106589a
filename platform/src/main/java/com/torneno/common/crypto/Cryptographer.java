package com.torneno.common.crypto;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Encrypts and decrypts data with the AES key of one key alias. The encrypted form is the random
 * nonce followed by the AES-GCM cipher text.
 */
public class Cryptographer {
  /**
   * The uses that each have their own key.
   */
  public enum KeyAlias {
    ENCRYPTED_FILE
  }

  private static final int NONCE_LENGTH = 12;
  private static final SecureRandom RANDOM = new SecureRandom();

  private final SecretKey key;

  public Cryptographer(SecretKey key) {
    this.key = key;
  }

  public byte[] encrypt(byte[] data) throws GeneralSecurityException {
    byte[] nonce = new byte[NONCE_LENGTH];
    RANDOM.nextBytes(nonce);
    byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, nonce).doFinal(data);
    return ByteBuffer.allocate(nonce.length + encrypted.length).put(nonce).put(encrypted).array();
  }

  public byte[] decrypt(byte[] data) throws GeneralSecurityException {
    byte[] nonce = Arrays.copyOf(data, NONCE_LENGTH);
    return cipher(Cipher.DECRYPT_MODE, nonce).doFinal(data, NONCE_LENGTH, data.length - NONCE_LENGTH);
  }

  private Cipher cipher(int mode, byte[] nonce) throws GeneralSecurityException {
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(mode, key, new GCMParameterSpec(128, nonce));
    return cipher;
  }
}
