/*
 * Identifies a user or a group as an immutable value: an int type tag plus one of a numeric id or
 * a string id. Each public constructor sets one id and leaves the other null. equals and hashCode
 * cover all three fields, so instances work as map keys and set elements.
 */
package com.torneno.suiteapi.common;

import java.util.Objects;

/**
 * A reference to a user (by username) or a group (by id), tagged with its object type.
 */
public class LocalObject {
  private final int type;
  private final Long id;
  private final String stringId;

  public LocalObject(int type, Long id) {
    this(type, id, null);
  }

  public LocalObject(int type, String stringId) {
    this(type, null, stringId);
  }

  /**
   * The only place fields are set; each public constructor passes null for the id kind it does not
   * use.
   */
  private LocalObject(int type, Long id, String stringId) {
    this.type = type;
    this.id = id;
    this.stringId = stringId;
  }

  public int getType() {
    return type;
  }

  public Long getId() {
    return id;
  }

  public String getStringId() {
    return stringId;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof LocalObject)) {
      return false;
    }
    LocalObject other = (LocalObject) o;
    // Objects.equals treats two nulls as equal, so the unused id field on both sides matches.
    return type == other.type && Objects.equals(id, other.id) && Objects.equals(stringId, other.stringId);
  }

  @Override
  public int hashCode() {
    return Objects.hash(type, id, stringId);
  }
}
