package com.torneno.security.auth;

import com.torneno.security.user.service.UserService;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableSet;

import java.util.concurrent.Callable;
import java.util.function.Function;

/**
 * Holds the security context: the signed-in user's for every thread, unless a thread runs as
 * someone else.
 */
public final class SpringSecurityContextHelper {
  private static final String ADMINISTRATOR = "Administrator";
  private static final ThreadLocal<SecurityContext> CURRENT = new ThreadLocal<>();
  private static volatile SecurityContext signedIn;
  private static volatile Function<String, SecurityContext> directory =
      username -> new SecurityContext(new UserService().getUserRef(username), false, ImmutableSet.of());

  private SpringSecurityContextHelper() {
  }

  /**
   * Signs the user in for all threads. The directory gives the context of each user that code
   * runs as; by default a user who is no administrator and in no group.
   */
  public static void signIn(Function<String, SecurityContext> userDirectory, String username) {
    directory = userDirectory;
    signedIn = userDirectory.apply(username);
  }

  /**
   * @throws IllegalStateException when no user is signed in
   */
  public static SecurityContext getCurrentSecurityContext() {
    SecurityContext sc = current();
    Preconditions.checkState(sc != null, "No user is signed in");
    return sc;
  }

  private static SecurityContext current() {
    SecurityContext sc = CURRENT.get();
    return sc != null ? sc : signedIn;
  }

  public static <T> T runAs(String username, Callable<T> callable) {
    return unchecked(directory.apply(username), callable);
  }

  /**
   * Runs as the current user (or, with none, the administrator) with system administrator rights.
   */
  public static <T> T runAsAdmin(Callable<T> callable) {
    return unchecked(admin(), callable);
  }

  public static void runAsAdmin(Runnable runnable) {
    runAsAdmin(() -> {
      runnable.run();
      return null;
    });
  }

  public static <T> T runAsAdminWithException(Callable<T> callable) throws Exception {
    return call(admin(), callable);
  }

  private static SecurityContext admin() {
    SecurityContext sc = current();
    return (sc != null ? sc : directory.apply(ADMINISTRATOR)).asSysAdmin();
  }

  private static <T> T unchecked(SecurityContext sc, Callable<T> callable) {
    try {
      return call(sc, callable);
    } catch (Exception e) {
      Throwables.throwIfUnchecked(e);
      throw new RuntimeException(e);
    }
  }

  private static <T> T call(SecurityContext sc, Callable<T> callable) throws Exception {
    SecurityContext previous = CURRENT.get();
    CURRENT.set(sc);
    try {
      return callable.call();
    } finally {
      CURRENT.set(previous);
    }
  }
}
