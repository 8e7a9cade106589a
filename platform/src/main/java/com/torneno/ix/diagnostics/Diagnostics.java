package com.torneno.ix.diagnostics;

import com.torneno.ix.Type;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The problems of one transport and the names of the objects they concern.
 */
public class Diagnostics {
  private final Errors errors = new Errors();
  private final Map<List<Object>, String> names = new HashMap<>();

  public Errors getErrors() {
    return errors;
  }

  public void setObjectName(Type<?, ?> type, Object id, String name) {
    names.put(Arrays.asList(type, id), name);
  }

  /** The recorded name of the object, or its id when none was recorded. */
  public String getObjectName(Type<?, ?> type, Object id, Locale locale) {
    return names.getOrDefault(Arrays.asList(type, id), String.valueOf(id));
  }

  /**
   * Errors: primary ones of objects that failed themselves, secondary ones of objects that failed
   * because a precedent did, and those of objects outside the package.
   */
  public static class Errors {
    private final List<PackageObjectDiagnostic> primary = new ArrayList<>();
    private final List<PackageObjectDiagnostic> secondary = new ArrayList<>();
    private final List<TargetObjectDiagnostic> notInPackage = new ArrayList<>();

    public List<PackageObjectDiagnostic> getPrimary() {
      return primary;
    }

    public List<PackageObjectDiagnostic> getSecondary() {
      return secondary;
    }

    public List<PackageObjectDiagnostic> getAllPackage() {
      List<PackageObjectDiagnostic> all = new ArrayList<>(primary);
      all.addAll(secondary);
      return all;
    }

    public List<TargetObjectDiagnostic> getNotInPackage() {
      return notInPackage;
    }
  }
}
