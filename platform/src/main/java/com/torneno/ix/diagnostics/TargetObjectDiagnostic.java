package com.torneno.ix.diagnostics;

/**
 * A problem with an object of this system that is not in the package, such as a missing
 * precedent.
 */
public class TargetObjectDiagnostic extends Diagnostic {
  public TargetObjectDiagnostic(String message) {
    super(message);
  }
}
