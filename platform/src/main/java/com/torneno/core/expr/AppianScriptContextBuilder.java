/*
 * Fluent builder that lets code outside the package reach the package-private AppianScriptContext
 * constructor; if serviceContext is never called, build passes null.
 */
package com.torneno.core.expr;

import com.torneno.services.ServiceContext;

/**
 * Builds an {@link AppianScriptContext}.
 */
public final class AppianScriptContextBuilder {
  private ServiceContext serviceContext;

  private AppianScriptContextBuilder() {
  }

  public static AppianScriptContextBuilder init() {
    return new AppianScriptContextBuilder();
  }

  public AppianScriptContextBuilder serviceContext(ServiceContext serviceContext) {
    this.serviceContext = serviceContext;
    return this;
  }

  public AppianScriptContext build() {
    return new AppianScriptContext(serviceContext);
  }
}
