/*
 * Wraps a core type id as a value: equality and hashing use only the id, so two IaTypes made for
 * the same id match as map keys. valueOfQName looks up a datatype name's id, and toString shows
 * the portable Type for that id.
 */
package com.torneno.ix.analysis.index;

import com.torneno.core.expr.portable.Type;
import com.torneno.type.AppianTypeLong;

import javax.xml.namespace.QName;

/**
 * The type of an object in the object-relationship index, named by its core type id.
 */
public final class IaType {
  public static final IaType APPLICATION = new IaType(AppianTypeLong.APPLICATION);

  private final Long typeId;

  public IaType(Long typeId) {
    this.typeId = typeId;
  }

  public static IaType valueOfQName(QName qName) {
    return new IaType(Type.getType(qName).getTypeId());
  }

  public Long getTypeId() {
    return typeId;
  }

  @Override
  public boolean equals(Object o) {
    // Throws NullPointerException if this instance was built with a null id.
    return o instanceof IaType && typeId.equals(((IaType) o).typeId);
  }

  @Override
  public int hashCode() {
    return typeId.hashCode();
  }

  @Override
  public String toString() {
    return String.valueOf(Type.getType(typeId));
  }
}
