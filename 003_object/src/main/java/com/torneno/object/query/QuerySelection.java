package com.torneno.object.query;

import com.torneno.type.refs.Ref;

import java.util.Collection;

/**
 *  This class encapsulates the Refs of all the objects whose data is to be queried and
 *  the class of the Refs, and is used when multiple object types are queried at once.
 */
public class QuerySelection {
  private final Class<? extends Ref<?, ?>> refClass;
  private final Collection<? extends Ref<?,?>> references;

  /**
   * Pairs one ref class with its refs. Neither argument is checked or copied, so callers must keep
   * the references matching refClass.
   */
  public QuerySelection(Class<? extends Ref<?, ?>> refClass, Collection<? extends Ref<?,?>> references) {
    this.refClass = refClass;
    this.references = references;
  }

  public Class<? extends Ref<?, ?>> getRefClass() {
    return refClass;
  }

  public Collection<? extends Ref<?,?>> getReferences() {
    return references;
  }
}
