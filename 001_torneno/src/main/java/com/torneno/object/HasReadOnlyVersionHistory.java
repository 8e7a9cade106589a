package com.torneno.object;

/**
 * Interface for objects that have an UUID of the latest version of this object.
 * 
 * Please *Note* the object should be the latest version of a document either created
 * or updated by the user. If this object is changed, that is a draft,
 * then the service backing should set the versionUuid from a served version object
 * to a null value to represent this is draft no no longer the
 * version identified by the uuid.
 */
public interface HasReadOnlyVersionHistory {
  /**
   * Read-only view; HasVersionHistory adds the setter for marking a changed object.
   */
  String getVersionUuid();
}
