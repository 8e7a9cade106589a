/*
 * Supplier-style functional interface whose get may throw the checked ObjectNotFoundException.
 */
package com.torneno.object;

import com.torneno.exceptions.ObjectNotFoundException;

@FunctionalInterface
public interface ObjectSupplier<T> {
  T get() throws ObjectNotFoundException;
}
