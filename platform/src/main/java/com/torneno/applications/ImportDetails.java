/*
 * Keeps what an import produced: the package name, the expected, failed and warning counts, and
 * the id and name of the log document and its folder. All fields are fixed at construction, and
 * the imported count is derived from two of them.
 */
package com.torneno.applications;

/**
 * The counts of an import and where its log was written.
 */
public class ImportDetails {
  private final String packageName;
  private final int numExpected;
  private final int numFailed;
  private final int numWarnings;
  private final Long logDocumentId;
  private final String logDocumentName;
  private final Long logFolderId;
  private final String logFolderName;

  public ImportDetails(String packageName, int numExpected, int numFailed, int numWarnings, Long logDocumentId,
    String logDocumentName, Long logFolderId, String logFolderName) {
    this.packageName = packageName;
    this.numExpected = numExpected;
    this.numFailed = numFailed;
    this.numWarnings = numWarnings;
    this.logDocumentId = logDocumentId;
    this.logDocumentName = logDocumentName;
    this.logFolderId = logFolderId;
    this.logFolderName = logFolderName;
  }

  /**
   * Lets a subclass build on the details of an existing import by copying every field through the
   * public constructor.
   */
  protected ImportDetails(ImportDetails details) {
    this(details.packageName, details.numExpected, details.numFailed, details.numWarnings, details.logDocumentId,
      details.logDocumentName, details.logFolderId, details.logFolderName);
  }

  public String getPackageName() {
    return packageName;
  }

  /**
   * The int fields are boxed on the way out, so the count getters never return null.
   */
  public Integer getNumExpected() {
    return numExpected;
  }

  public Integer getNumFailed() {
    return numFailed;
  }

  /** The objects that were imported: those expected less those that failed. */
  public Integer getNumImported() {
    // For example, 12 expected with 2 failed gives 10.
    return numExpected - numFailed;
  }

  public Integer getNumWarnings() {
    return numWarnings;
  }

  public Long getLogDocumentId() {
    return logDocumentId;
  }

  public String getLogDocumentName() {
    return logDocumentName;
  }

  public Long getLogFolderId() {
    return logFolderId;
  }

  public String getLogFolderName() {
    return logFolderName;
  }
}
