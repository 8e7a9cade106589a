/*
 * Pairs a ServiceMatch with a ServiceContext so selectors can look up a service by interface
 * alone. The overridden two-argument lookups ignore the stored context and pass the caller's
 * through. When built from a script context, that context serves as both the matcher and the
 * source of the service context.
 */
package com.torneno.object.selector;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.process.expression.ServiceMatch;
import com.torneno.services.ServiceContext;

@Deprecated
public class SelectContext implements ServiceMatch {

    private ServiceMatch serviceMatch;
    private ServiceContext serviceContext;

    public SelectContext(final AppianScriptContext appianScriptContext) {
        this(appianScriptContext, appianScriptContext.getServiceContext());
    }

    public SelectContext(final ServiceMatch serviceMatch, final ServiceContext serviceContext) {
        this.serviceMatch = serviceMatch;
        this.serviceContext = serviceContext;
    }

    /**
     * The copy shares the same matcher and context objects as the source.
     */
    public SelectContext(final SelectContext selectContext) {
        this(selectContext.serviceMatch, selectContext.serviceContext);
    }

    @Override
    public <T> T findServiceMatch(ServiceContext serviceContext, Class<T> serviceInterface) {
        return serviceMatch.findServiceMatch(serviceContext, serviceInterface);
    }

    @Override
    public <T> T findServiceMatch(ServiceContext serviceContext, String name, Class<T> serviceInterface) {
        return serviceMatch.findServiceMatch(serviceContext, name, serviceInterface);
    }

    /**
     * Uses the stored context; this is how SelectContents obtains ApplicationService.
     */
    public <T> T findServiceMatch(Class<T> serviceInterface) {
        return serviceMatch.findServiceMatch(serviceContext, serviceInterface);
    }

    public ServiceContext getServiceContext() {
        return serviceContext;
    }

    @Override
    public String toString() {
        return "[SelectContext: serviceMatch=" + serviceMatch + ", serviceContext=" + serviceContext + "]";
    }

}
