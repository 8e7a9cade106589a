package com.appian.dl.repo;

import com.google.common.base.Function;

/**
 * Stand-in for the data-lake repository's reference helpers (the maker's library, not served).
 */
public final class TypedRefs {
  private TypedRefs() {
  }

  public static <T, I> Function<TypedRef<T, I>, String> selectUuid() {
    return TypedRef::getUuid;
  }
}
