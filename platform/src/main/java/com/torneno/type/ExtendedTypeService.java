package com.torneno.type;

import com.torneno.suiteapi.type.Datatype;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.exceptions.InvalidNamespaceException;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

/**
 * The type engine's service for designers: creates and changes data types.
 */
public interface ExtendedTypeService extends TypeService {

  /**
   * Creates the type and, when its list is {@link Datatype#AUTO_GENERATE_LIST}, its list type;
   * returns the new id.
   */
  Long createType(Datatype datatype) throws InvalidTypeException, InvalidNamespaceException;

  /**
   * Stores the type's description, flags and fields under its id.
   */
  void updateType(Datatype datatype) throws InvalidTypeException, InvalidNamespaceException;

  /**
   * Every version of the type, active or not: the types with its qualified name, oldest first.
   */
  Datatype[] getDatatypeVersions(Long id);
}
