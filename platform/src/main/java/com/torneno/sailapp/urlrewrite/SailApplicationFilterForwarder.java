package com.torneno.sailapp.urlrewrite;

/**
 * The paths of the web application's designers.
 */
public final class SailApplicationFilterForwarder {
  /** The interface designer; an object's opaque id follows after "/". */
  public static final String SUITE_IFCDESIGNER = "/suite/design/interface";

  private SailApplicationFilterForwarder() {
  }
}
