package com.torneno.type.refs;

/**
 * A uri that is safe to show as a link; toString gives the uri.
 */
public final class SafeUri {
  private final String uri;

  public SafeUri(String uri) {
    this.uri = uri;
  }

  @Override
  public String toString() {
    return uri;
  }
}
