/*
 * Callable wrapper that, when called, runs the wrapped callable through
 * SpringSecurityContextHelper.runAs as the stored username and returns its result.
 */
package com.torneno.object;

import com.torneno.security.auth.SpringSecurityContextHelper;

import java.util.concurrent.Callable;

public class SpringSecurityCallable<T> implements Callable<T> {
  private final Callable<T> callable;
  private final String runAsUsername;

  public SpringSecurityCallable(String runAsUsername, Callable<T> callable) {
    this.runAsUsername = runAsUsername;
    this.callable = callable;
  }

  @Override
  public T call() throws Exception {
    return (T) SpringSecurityContextHelper.runAs(runAsUsername, callable);
  }
}
