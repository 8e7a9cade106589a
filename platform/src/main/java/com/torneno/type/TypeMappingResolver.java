package com.torneno.type;

/**
 * Resolves a mapping for a data type id; subclasses say what maps to each system type.
 */
public abstract class TypeMappingResolver<T> {

  protected abstract T getSystemTypeMapping(Long datatypeId, ExtendedDataTypeProvider extendedDataTypeProvider);

  public T getTypeMapping(Long datatypeId, ExtendedDataTypeProvider extendedDataTypeProvider) {
    return getSystemTypeMapping(datatypeId, extendedDataTypeProvider);
  }
}
