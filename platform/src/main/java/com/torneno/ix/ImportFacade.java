/*
 * Builds and runs package imports and dry-run inspections for the current user. The facade's
 * doImport fills a fresh ImportOperation; callers can instead set one up through its chained
 * setters and then call doImport or doInspect. The operation passes itself to the TransportEngine
 * bean, which reads its document ids and, through the outer facade, the service context, content
 * service and cryptographer. Failures reach callers only as ImportFacadeException.
 */
package com.torneno.ix;

import com.torneno.applications.DryRunResults;
import com.torneno.applications.ImportDetailsWithErrorsAndIdMap;
import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.common.config.LegacyServiceProvider;
import com.torneno.common.crypto.Cryptographer;
import com.torneno.ix.ImportFacadeException.ImportFailure;
import com.torneno.services.ServiceContext;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.suiteapi.content.ContentService;

import java.util.Optional;

/**
 * Imports and inspects package documents for the current user.
 */
public class ImportFacade {
  private final LegacyServiceProvider legacyServiceProvider;
  private final ServiceContextProvider serviceContextProvider;
  private final Cryptographer cryptographer;

  /**
   * @param cryptographer decrypts encrypted import parameters files; null if there is none
   */
  public ImportFacade(LegacyServiceProvider legacyServiceProvider, ServiceContextProvider serviceContextProvider,
    Cryptographer cryptographer) {
    this.legacyServiceProvider = legacyServiceProvider;
    this.serviceContextProvider = serviceContextProvider;
    this.cryptographer = cryptographer;
  }

  /**
   * Each call returns a new operation with no ids set. It is an inner class, so its getters read
   * this facade's providers.
   */
  public ImportOperation importOperation() {
    return new ImportOperation();
  }

  /** Imports the package, with the import parameters file if there is one. */
  public ImportDetailsWithErrorsAndIdMap doImport(Long packageDocId, Optional<Long> propertiesDocId)
    throws ImportFacadeException {
    ImportOperation operation = importOperation().setPackageDoc(packageDocId);
    // When propertiesDocId is empty, the parameters id stays null and the engine sees no
    // parameters file. The Optional itself must not be null, or isPresent throws
    // NullPointerException.
    return (propertiesDocId.isPresent() ? operation.setPropertiesDoc(propertiesDocId.get()) : operation).doImport();
  }

  /**
   * One import of a package, with its optional parameters file and secondary package.
   */
  public class ImportOperation {
    private Long packageDocId;
    private Long propertiesDocId;
    /**
     * The facade-level doImport leaves this null; only a caller that holds the operation can set
     * it.
     */
    private Long secondaryPackageDocId;

    public ImportOperation setPackageDoc(Long packageDocId) {
      this.packageDocId = packageDocId;
      return this;
    }

    public ImportOperation setPropertiesDoc(Long propertiesDocId) {
      this.propertiesDocId = propertiesDocId;
      return this;
    }

    public ImportOperation setSecondaryPackageDoc(Long secondaryPackageDocId) {
      this.secondaryPackageDocId = secondaryPackageDocId;
      return this;
    }

    public Long getPackageDocId() {
      return packageDocId;
    }

    public Long getPropertiesDocId() {
      return propertiesDocId;
    }

    public Long getSecondaryPackageDocId() {
      return secondaryPackageDocId;
    }

    /**
     * The provider is read on each call rather than cached, so the engine gets whatever context
     * the provider yields when it asks.
     */
    public ServiceContext getServiceContext() {
      return serviceContextProvider.get();
    }

    public ContentService getContentService() {
      return legacyServiceProvider.getContentService();
    }

    public Cryptographer getCryptographer() {
      return cryptographer;
    }

    public ImportDetailsWithErrorsAndIdMap doImport() throws ImportFacadeException {
      return run(false);
    }

    public DryRunResults doInspect() throws ImportFacadeException {
      return run(true);
    }

    /**
     * The unchecked cast ties the result to the caller: doImport expects the importPackage result
     * and doInspect the inspectPackage result. Any mismatch would show up only as a
     * ClassCastException in the caller.
     */
    @SuppressWarnings("unchecked")
    private <T> T run(boolean inspect) throws ImportFacadeException {
      // A missing package fails before the engine is looked up. No package document is attached
      // because none was read.
      if (packageDocId == null) {
        throw new ImportFacadeException(ImportFailure.INVALID_PACKAGE, null, "No package was given", null);
      }
      TransportEngine engine = ApplicationContextHolder.getBean(TransportEngine.class);
      try {
        return (T) (inspect ? engine.inspectPackage(this) : engine.importPackage(this));
      } catch (ImportFacadeException e) {
        throw e;
      } catch (RuntimeException e) {
        throw new ImportFacadeException(ImportFailure.UNEXPECTED, null, "The package could not be imported: " + e, e);
      }
    }
  }
}
