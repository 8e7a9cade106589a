/*
 * Keeps the result of checking an import package without importing it. It holds a summary, the
 * object, failure and warning counts, and the names of the package, its parameters document and
 * its secondary package, all fixed at construction.
 */
package com.torneno.applications;

/**
 * What importing a package would do, found without importing it.
 */
public class DryRunResults {
  private final String summary;
  private final int numObjects;
  private final int numFailed;
  private final int numWarnings;
  private final String packageName;
  private final String parametersDocName;
  private final String secondaryPackageName;

  public DryRunResults(String summary, int numObjects, int numFailed, int numWarnings, String packageName,
    String parametersDocName, String secondaryPackageName) {
    this.summary = summary;
    this.numObjects = numObjects;
    this.numFailed = numFailed;
    this.numWarnings = numWarnings;
    this.packageName = packageName;
    this.parametersDocName = parametersDocName;
    this.secondaryPackageName = secondaryPackageName;
  }

  public String getSummary() {
    return summary;
  }

  /**
   * The int fields are boxed on the way out, so these getters never return null.
   */
  public Integer getNumObjects() {
    return numObjects;
  }

  public Integer getNumFailed() {
    return numFailed;
  }

  /**
   * Derived, not stored: 10 objects with 3 failed gives 7.
   */
  public Integer getNumSuccessful() {
    return numObjects - numFailed;
  }

  public Integer getNumWarnings() {
    return numWarnings;
  }

  public String getPackageName() {
    return packageName;
  }

  public String getParametersDocName() {
    return parametersDocName;
  }

  public String getSecondaryPackageName() {
    return secondaryPackageName;
  }
}
