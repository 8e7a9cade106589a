/*
 * Holds the ObjectQuerySupport collection it is built with and exposes it for iteration and
 * counting; the caller's collection reference is kept, so later changes to it show through.
 */
package com.torneno.object.query;

import java.util.Collection;

public class ObjectQuerySupportProvider {
  private final Collection<ObjectQuerySupport> supportCollection;

  public ObjectQuerySupportProvider(Collection<ObjectQuerySupport> supportList) {
    this.supportCollection = supportList;
  }

  public Iterable<ObjectQuerySupport> getQuerySupports() {
    return supportCollection;
  }

  public int getCount() {
    return supportCollection.size();
  }
}
