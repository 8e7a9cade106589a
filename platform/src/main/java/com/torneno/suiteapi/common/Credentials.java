package com.torneno.suiteapi.common;

/**
 * The identity a data store call runs as.
 */
public class Credentials {
  private final String username;

  public Credentials(String username) {
    this.username = username;
  }

  public String getUsername() {
    return username;
  }
}
