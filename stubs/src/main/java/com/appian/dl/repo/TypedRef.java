package com.appian.dl.repo;

/**
 * Stand-in for the data-lake repository's typed reference (the maker's library, not served):
 * an object's type with its id or uuid.
 */
public interface TypedRef<T, I> {
  T getType();

  I getId();

  String getUuid();
}
