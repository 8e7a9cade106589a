package com.torneno.suiteapi.type;

import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.type.ExtendedDataTypeProvider;

import javax.xml.namespace.QName;

/**
 * The type engine's service: looks data types up by id or qualified name and deactivates them.
 */
public interface TypeService extends ExtendedDataTypeProvider {

  /**
   * The type with this id, active or not, or null.
   */
  Datatype getType(Long id);

  /**
   * The active type with this qualified name, or null.
   */
  Datatype getTypeByQualifiedName(QName qname);

  Datatype[] getTypeByQualifiedNames(QName[] qnames);

  /**
   * Deactivates the types and returns them.
   */
  Datatype[] deactivateTypes(Long[] ids) throws PrivilegeException;
}
