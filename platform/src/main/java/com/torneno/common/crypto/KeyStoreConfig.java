package com.torneno.common.crypto;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.spec.SecretKeySpec;

/**
 * The keys of the server: one AES key per key alias, derived from the server's secret (the system
 * property {@value #SECRET_PROPERTY}).
 */
public class KeyStoreConfig {
  public static final String SECRET_PROPERTY = "keystore.secret";

  private final String secret;

  public KeyStoreConfig() {
    this(System.getProperty(SECRET_PROPERTY, "torneno-local"));
  }

  public KeyStoreConfig(String secret) {
    this.secret = secret;
  }

  public Cryptographer getCryptographer(Cryptographer.KeyAlias alias) {
    try {
      byte[] key = MessageDigest.getInstance("SHA-256")
        .digest((secret + '/' + alias.name()).getBytes(StandardCharsets.UTF_8));
      return new Cryptographer(new SecretKeySpec(key, "AES"));
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }
}
