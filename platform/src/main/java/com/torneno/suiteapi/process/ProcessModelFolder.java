/*
 * Holds a process model folder's id, uuid, name, description and parent folder id as a mutable
 * bean; each setter stores its value with no checks, and every field starts null.
 */
package com.torneno.suiteapi.process;

/**
 * A folder of process models.
 */
public class ProcessModelFolder {
  private Long id;
  private String uuid;
  private String name;
  private String description;
  /**
   * Refers to the parent by its id, not by an object, and stays null until setParentFolderId is
   * called.
   */
  private Long parentFolderId;

  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public String getUuid() {
    return uuid;
  }

  public void setUuid(String uuid) {
    this.uuid = uuid;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public Long getParentFolderId() {
    return parentFolderId;
  }

  public void setParentFolderId(Long parentFolderId) {
    this.parentFolderId = parentFolderId;
  }
}
