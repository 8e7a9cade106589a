package com.torneno.ix;

import com.torneno.suiteapi.knowledge.Document;

import java.util.Locale;

/**
 * An import or inspection that could not run at all, with the kind of failure.
 */
public class ImportFacadeException extends Exception {
  private static final long serialVersionUID = 1L;

  private final ImportFailure failure;
  private final transient Document packageDoc;

  public ImportFacadeException(ImportFailure failure, Document packageDoc, String message, Throwable cause) {
    super(message, cause);
    this.failure = failure;
    this.packageDoc = packageDoc;
  }

  public ImportFailure getFailure() {
    return failure;
  }

  /** The package document, or null if it could not be read. */
  public Document getPackageDoc() {
    return packageDoc;
  }

  public String getLocalizedMessage(Locale locale) {
    return getMessage();
  }

  /**
   * The kinds of import failure.
   */
  public enum ImportFailure {
    INVALID_PACKAGE("invalidPackage"),
    UNEXPECTED("unexpected");

    private final String key;

    ImportFailure(String key) {
      this.key = key;
    }

    public String getKey() {
      return key;
    }
  }
}
