package com.torneno.security.user.service;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Method;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.springframework.aop.support.AopUtils;
import org.springframework.aop.support.StaticMethodMatcherPointcutAdvisor;
import org.springframework.core.annotation.AnnotatedElementUtils;

/**
 * Advises each method marked {@link RequiresCurrentUserInPrimaryDataSource} to add the current user
 * to the primary data source first. It takes effect as a bean of a context that auto-proxies
 * advisors (for example with a DefaultAdvisorAutoProxyCreator).
 */
public class EnsureCurrentUserIsInPrimaryDataSourceAspect extends StaticMethodMatcherPointcutAdvisor
    implements MethodInterceptor {
  private static final long serialVersionUID = 1L;

  /**
   * Marks a method that needs the current user in the primary data source.
   */
  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.METHOD)
  public @interface RequiresCurrentUserInPrimaryDataSource {
  }

  private final transient UserService userService;

  public EnsureCurrentUserIsInPrimaryDataSourceAspect(UserService userService) {
    this.userService = userService;
    setAdvice(this);
  }

  @Override
  public boolean matches(Method method, Class<?> targetClass) {
    return AnnotatedElementUtils.hasAnnotation(AopUtils.getMostSpecificMethod(method, targetClass),
        RequiresCurrentUserInPrimaryDataSource.class);
  }

  @Override
  public Object invoke(MethodInvocation invocation) throws Throwable {
    userService.ensureCurrentUserExists();
    return invocation.proceed();
  }
}
