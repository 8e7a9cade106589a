/*
 * Gives each select call a new SelectContext built from the service context the injected provider
 * returns at that moment. It then hands the work to the deprecated AppianObjectServiceImpl, which
 * wraps the selectors in an AppianObjectSelectionSelectorImpl.
 */
package com.torneno.object;

import com.torneno.common.query.Criteria;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.AppianScriptContextBuilder;
import com.torneno.object.selector.Select;
import com.torneno.object.selector.SelectContext;
import com.torneno.services.spring.ServiceContextProvider;

/**
 * Implements the AppianObjectService by using the injected
 * ServiceContextProvider to build an AppianObjectService for every
 * select operation
 *
 */
public class AppianObjectServiceInjectableImpl implements AppianObjectService {

  private final ServiceContextProvider scp;

  public AppianObjectServiceInjectableImpl(ServiceContextProvider serviceContextProvider) {
    this.scp = serviceContextProvider;
  }

  @Override
  public AppianObjectSelection select(Select... selector) {
    final AppianObjectService appianObjectService = new AppianObjectServiceImpl(getContext());
    return appianObjectService.select(selector);
  }

  @Override
  public AppianObjectSelection select(Criteria criteria, Select... selector) {
    // Criteria goes into the constructor and the one-argument select is called, because that
    // class's two-argument select throws UnsupportedOperationException.
    final AppianObjectService appianObjectService = new AppianObjectServiceImpl(criteria, getContext());
    return appianObjectService.select(selector);
  }

  private SelectContext getContext() {
    // scp.get() runs on every call, so no service context is cached between selections.
    final AppianScriptContext context = AppianScriptContextBuilder.init().serviceContext(scp.get()).build();
    return new SelectContext(context);
  }
}
