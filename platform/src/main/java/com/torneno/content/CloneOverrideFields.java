/*
 * Holds the clone overrides immutably, reducing either form of parent, an Integer id or a folder
 * reference, to one Long id for getParent.
 */
package com.torneno.content;

import com.torneno.type.refs.RuleFolderRef;

/**
 * The name, description and parent a cloned content item takes instead of its source's.
 */
public class CloneOverrideFields {
  private final String name;
  private final String description;
  private final Long parent;

  public CloneOverrideFields(String name, String description, Integer parent) {
    this.name = name;
    this.description = description;
    // A null parent gives a null getParent; Integer 7 becomes 7L.
    this.parent = parent == null ? null : parent.longValue();
  }

  public CloneOverrideFields(String name, String description, RuleFolderRef parent) {
    this.name = name;
    this.description = description;
    this.parent = parent == null ? null : parent.getId();
  }

  public String getName() {
    return name;
  }

  public String getDescription() {
    return description;
  }

  public Long getParent() {
    return parent;
  }
}
