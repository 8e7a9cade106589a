/*
 * Holds a reference to an administered property as an immutable id and uuid pair. Public callers
 * give only the uuid; build makes a new reference with both parts.
 */
package com.torneno.suite.cfg.adminconsole;

import com.torneno.type.refs.Ref;

/**
 * A reference to an administered property, by its uuid.
 */
public class AdministeredPropertyRef implements Ref<Long, String> {
  private final Long id;
  private final String uuid;

  public AdministeredPropertyRef(String uuid) {
    this(null, uuid);
  }

  private AdministeredPropertyRef(Long id, String uuid) {
    this.id = id;
    this.uuid = uuid;
  }

  @Override
  public Long getId() {
    return id;
  }

  @Override
  public String getUuid() {
    return uuid;
  }

  @Override
  public Ref<Long, String> build(Long id, String uuid) {
    return new AdministeredPropertyRef(id, uuid);
  }
}
