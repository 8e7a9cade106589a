package com.torneno.ix.diagnostics;

/**
 * A problem with an object of the package.
 */
public class PackageObjectDiagnostic extends Diagnostic {
  private final PackageObjectIdentifier object;

  public PackageObjectDiagnostic(PackageObjectIdentifier object, String message) {
    super(message);
    this.object = object;
  }

  public PackageObjectIdentifier getObject() {
    return object;
  }
}
