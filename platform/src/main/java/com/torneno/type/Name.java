package com.torneno.type;

/**
 * An object with a name.
 */
public interface Name {
  String getName();
}
