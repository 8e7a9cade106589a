package com.torneno.object;

import com.google.common.annotations.GwtCompatible;

/**
 * Interface for objects that have an UUID of the latest version of this object.
 * 
 * Please *Note* the object should be the latest version of a document either created
 * or updated by the user. If this object is changed, that is a draft,
 * then the service backing should clear the version UUID to represent this parts
 * of the object are now no longer the version identified by the uuid.
 */
@GwtCompatible
public interface HasVersionHistory extends HasReadOnlyVersionHistory {
  /**
   * The backing service sets null once the object changes, so it no longer claims to be the stored
   * version.
   */
  void setVersionUuid(String uuid);
}
