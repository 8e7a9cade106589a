/*
 * Identifies an index object by its type and uuid. Equal pairs are equal and hash alike, so it
 * serves as the key of the relationship service's maps; toString gives type:uuid.
 */
package com.torneno.ix.analysis.index;

import java.util.Objects;

/**
 * An object of the object-relationship index: its type and uuid.
 */
public final class TypedUuid {
  private final IaType iaType;
  private final String uuid;

  public TypedUuid(IaType iaType, String uuid) {
    this.iaType = iaType;
    this.uuid = uuid;
  }

  public IaType getIaType() {
    return iaType;
  }

  public String getUuid() {
    return uuid;
  }

  @Override
  public boolean equals(Object o) {
    // Both fields must be non-null; otherwise this throws NullPointerException.
    return o instanceof TypedUuid && iaType.equals(((TypedUuid) o).iaType) && uuid.equals(((TypedUuid) o).uuid);
  }

  @Override
  public int hashCode() {
    return Objects.hash(iaType, uuid);
  }

  @Override
  public String toString() {
    return iaType + ":" + uuid;
  }
}
