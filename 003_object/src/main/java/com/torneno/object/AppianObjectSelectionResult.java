/*
 * Pairs one page of selection results with the selected references and exposes the page rows as an
 * AppianObjectListFacade.
 */
package com.torneno.object;

import com.torneno.core.data.Dictionary;
import com.torneno.suiteapi.common.ResultPage;
import com.torneno.type.refs.Ref;

import java.util.Set;

public class AppianObjectSelectionResult {
  private ResultPage resultPage;
  private Set<Ref<?, ?>> selectedReferences;

  public AppianObjectSelectionResult(ResultPage resultPage, Set<Ref<?, ?>> selectedReferences) {
    this.resultPage = resultPage;
    this.selectedReferences = selectedReferences;
  }

  public ResultPage getResultPage() {
    return resultPage;
  }

  public Set<Ref<?, ?>> getSelectedReferences() {
    return selectedReferences;
  }

  /**
   * The page results must be a Dictionary array, or the cast fails.
   */
  public AppianObjectListFacade getListFacade() {
    Dictionary[] dictionaries = (Dictionary[]) resultPage.getResults();
    return AppianObjectListFacade.wrap(dictionaries);
  }
}
