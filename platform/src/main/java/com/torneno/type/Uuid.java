package com.torneno.type;

/**
 * An object with a uuid.
 */
public interface Uuid<U> {
  U getUuid();
}
