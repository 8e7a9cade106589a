package com.torneno.applications.adapter;

/**
 * An object as a row of an application's object list: its core type id, id and uuid.
 */
public class ApplicationAssociatedObject {
  private final Long type;
  private final Integer id;
  private final String uuid;

  public ApplicationAssociatedObject(Long type, Integer id, String uuid) {
    this.type = type;
    this.id = id;
    this.uuid = uuid;
  }

  public Long getType() {
    return type;
  }

  public Integer getId() {
    return id;
  }

  public String getUuid() {
    return uuid;
  }

  @Override
  public String toString() {
    return type + ":" + id + ":" + uuid;
  }
}
