package com.torneno.suite;

/**
 * Constants of the web application.
 */
public final class Constants {
  /** The root of the application's links; link paths that follow start with "/". */
  public static final String LINK_ROOT = "/suite";

  private Constants() {
  }
}
