package com.torneno.object.action;

import com.torneno.core.expr.portable.Type;

/**
 * The id of one selected object together with its type.
 */
public class IdWithType {
  private final Long id;
  private final Type<?> type;

  public IdWithType(Long id, Type<?> type) {
    this.id = id;
    this.type = type;
  }

  public Long getId() {
    return id;
  }

  public Type<?> getType() {
    return type;
  }
}
