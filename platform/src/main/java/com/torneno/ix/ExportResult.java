package com.torneno.ix;

import com.torneno.suiteapi.knowledge.Document;

import java.util.Optional;

/**
 * The documents an export wrote and the run that wrote them.
 */
public class ExportResult {
  private final Document zipDocument;
  private final Document logDocument;
  private final Optional<Document> parametersDocument;
  private final ExportDriver driver;

  public ExportResult(Document zipDocument, Document logDocument, Optional<Document> parametersDocument,
    ExportDriver driver) {
    this.zipDocument = zipDocument;
    this.logDocument = logDocument;
    this.parametersDocument = parametersDocument;
    this.driver = driver;
  }

  public Document getZipDocument() {
    return zipDocument;
  }

  public Document getLogDocument() {
    return logDocument;
  }

  /** The import parameters file written for the package's settings, if it has any. */
  public Optional<Document> getParametersDocument() {
    return parametersDocument;
  }

  public ExportDriver getDriver() {
    return driver;
  }
}
