/*
 * Widens a selection by letting each child selector add its refs straight into the shared
 * transform, in array order; with no children the transform is unchanged.
 */
package com.torneno.object.selector;

import com.torneno.object.SelectTransform;
import com.google.common.base.Preconditions;

import java.util.List;

public class SelectUnion extends Select {
  private Select[] unionSelectors;

  /**
   * A null array, null list or null element fails at construction through Preconditions.
   */
  public SelectUnion(Select... orSelectors) {
    this.unionSelectors = Preconditions.checkNotNull(orSelectors, "SelectUnion is null");
    for (Select orSelector : orSelectors) {
      Preconditions.checkNotNull(orSelector, "SelectUnion element is null");
    }
  }

  public SelectUnion(List<Select> orSelectors) {
    this.unionSelectors = Preconditions.checkNotNull(orSelectors, "SelectUnion is null").toArray(new Select[orSelectors.size()]);
    for (Select orSelector : orSelectors) {
      Preconditions.checkNotNull(orSelector, "SelectUnion element is null");
    }
  }

  @Override
  public void performSelection(SelectTransform selectTransform) {
    for (Select unionSelector : unionSelectors) {
      // Unlike SelectIntersection, the children write into this transform directly instead of
      // producing a separate result.
      unionSelector.performSelection(selectTransform);
    }
  }
}
