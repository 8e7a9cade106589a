/*
 * Narrows a selection to the refs that every child selector also selects. Each child is run
 * against the same select context to get its own separate result, and the shared reference set
 * keeps only the refs present in that result. Starting from an empty set, the result stays empty.
 */
package com.torneno.object.selector;

import com.torneno.object.SelectTransform;
import com.google.common.base.Preconditions;

import java.util.List;

public class SelectIntersection extends Select {
  private Select[] intersectionSelectors;

  /**
   * Both constructors reject a null collection or any null element with a NullPointerException
   * from Preconditions.
   */
  public SelectIntersection(Select... andSelectors) {
    this.intersectionSelectors = Preconditions.checkNotNull(andSelectors, "SelectIntersection is null");
    for (Select andSelector : andSelectors) {
      Preconditions.checkNotNull(andSelector, "SelectIntersection element is null");
    }
  }

  public SelectIntersection(List<Select> andSelectors) {
    this.intersectionSelectors = Preconditions.checkNotNull(andSelectors, "SelectIntersection is null").toArray(
        new Select[andSelectors.size()]);
    for (Select andSelector : andSelectors) {
      Preconditions.checkNotNull(andSelector, "SelectIntersection element is null");
    }
  }

  @Override
  public void performSelection(SelectTransform selectTransform) {
    // Example: current set {A,B,C}, first child yields {B,C,D}, second yields {C}; after the loop
    // the set is {C}.
    for (Select intersectionSelector : intersectionSelectors) {
      SelectTransform selectTransformed = intersectionSelector.performSelectTransform(selectTransform.getSelectContext());
      selectTransform.getReferences().retainAll(selectTransformed.getReferences());
    }
  }
}
