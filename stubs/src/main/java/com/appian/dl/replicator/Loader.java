package com.appian.dl.replicator;

import com.appian.dl.repo.TypedRef;

import java.util.Iterator;
import java.util.Set;

/**
 * Stand-in for the data-lake replicator's loader contract (the maker's library, not served):
 * loads the objects of one kind, all of them or by reference.
 */
public interface Loader<T, V, I> {
  Iterator<V> getAll();

  Iterator<V> get(Set<TypedRef<T, I>> refs);

  int getLoadingBatchSize();
}
