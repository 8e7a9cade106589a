/*
 * Creates data types in list order, with one import driver per call that collects both outcomes. A
 * created type is recorded as transported under its qualified name. A type rejected for an invalid
 * type or namespace becomes an error diagnostic, and the loop goes on. The driver is returned
 * inside the result.
 */
package com.torneno.type.config.xsd;

import com.torneno.ix.ImportDriver;
import com.torneno.ix.diagnostics.TargetObjectDiagnostic;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.type.Datatype;
import com.torneno.suiteapi.type.exceptions.InvalidNamespaceException;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;
import com.torneno.type.ExtendedTypeService;

import java.util.List;

/**
 * Creates data types as an import does: each created type's id is recorded as transported under
 * its qualified name, and each type that cannot be created as an error.
 */
public class DatatypeImportFacade {
  private final ExtendedTypeService typeService;
  private final ServiceContextProvider serviceContextProvider;

  public DatatypeImportFacade(ExtendedTypeService typeService, ServiceContextProvider serviceContextProvider) {
    this.typeService = typeService;
    this.serviceContextProvider = serviceContextProvider;
  }

  public DatatypeImportResult create(List<Datatype> datatypes) throws AppianException {
    // A new driver for each call keeps the outcomes of separate calls apart.
    ImportDriver driver = new ImportDriver(serviceContextProvider.get());
    for (Datatype datatype : datatypes) {
      try {
        Long id = typeService.createType(datatype);
        // The new id fills both id arguments of the transported entry.
        driver.getTransported().put(com.torneno.ix.Type.DATATYPE, datatype.getQualifiedName(), id, id);
      } catch (InvalidTypeException | InvalidNamespaceException e) {
        // Only these two exceptions are caught. Any other AppianException leaves the loop and no
        // result is returned, although createType has already run for earlier types. For example,
        // with [A, B] where B's namespace is invalid, A is recorded as transported and one error
        // holds B's message.
        driver.getDiagnostics().getErrors().getNotInPackage().add(new TargetObjectDiagnostic(e.getMessage()));
      }
    }
    // An empty list gives a result with nothing recorded.
    return new DatatypeImportResult(driver);
  }

  /**
   * What a data type import did.
   */
  public static class DatatypeImportResult {
    private final ImportDriver importDriver;

    DatatypeImportResult(ImportDriver importDriver) {
      this.importDriver = importDriver;
    }

    public ImportDriver getImportDriver() {
      return importDriver;
    }
  }
}
