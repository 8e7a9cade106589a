package com.torneno.type;

/**
 * An object with an id.
 */
public interface Id<ID> {
  ID getId();
}
