package com.torneno.applications;

import com.torneno.ix.LocalIdMap;
import com.torneno.ix.diagnostics.PackageObjectDiagnostic;

import java.util.ArrayList;
import java.util.List;

/**
 * The details of an import with the names of what it read, the ids of the objects it imported
 * and the errors of the objects that failed.
 */
public class ImportDetailsWithErrorsAndIdMap extends ImportDetails {
  private final String applicationName;
  private final String secondaryPackageName;
  private final String parametersFilename;
  private final LocalIdMap localIdMap;
  private final List<PackageObjectDiagnostic> primaryErrors;
  private final List<PackageObjectDiagnostic> secondaryErrors;

  public ImportDetailsWithErrorsAndIdMap(ImportDetails details, String applicationName, String secondaryPackageName,
    String parametersFilename, LocalIdMap localIdMap, List<PackageObjectDiagnostic> primaryErrors,
    List<PackageObjectDiagnostic> secondaryErrors) {
    super(details);
    this.applicationName = applicationName;
    this.secondaryPackageName = secondaryPackageName;
    this.parametersFilename = parametersFilename;
    this.localIdMap = localIdMap;
    this.primaryErrors = primaryErrors;
    this.secondaryErrors = secondaryErrors;
  }

  /** The name of the package's application, or null if it holds none. */
  public String getApplicationName() {
    return applicationName;
  }

  public String getSecondaryPackageName() {
    return secondaryPackageName;
  }

  public String getParametersFilename() {
    return parametersFilename;
  }

  public LocalIdMap getLocalIdMap() {
    return localIdMap;
  }

  /** A copy of the errors of objects that failed themselves. */
  public List<PackageObjectDiagnostic> getPrimaryErrors() {
    return new ArrayList<>(primaryErrors);
  }

  /** A copy of the errors of objects that failed because a precedent did. */
  public List<PackageObjectDiagnostic> getSecondaryErrors() {
    return new ArrayList<>(secondaryErrors);
  }
}
