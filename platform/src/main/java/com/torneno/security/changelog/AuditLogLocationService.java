package com.torneno.security.changelog;

import java.util.Optional;
import java.util.concurrent.Callable;

/**
 * Holds, per thread, the location that changes made now are audited under.
 */
public final class AuditLogLocationService {
  /**
   * The known locations.
   */
  public enum Location implements AuditLocation {
    ADMIN_CONSOLE, OBJECT_CREATION, OBJECT_UPDATE
  }

  /**
   * Work that returns nothing and may throw.
   */
  @FunctionalInterface
  public interface ThrowingRunnable {
    void run() throws Exception;
  }

  private static final ThreadLocal<AuditLocation> CURRENT = new ThreadLocal<>();

  private AuditLogLocationService() {
  }

  public static Optional<AuditLocation> getCurrentLocation() {
    return Optional.ofNullable(CURRENT.get());
  }

  /**
   * Calls the callable under the location, then restores the previous one.
   */
  public static <T> T callWithLocation(AuditLocation location, Callable<T> callable) throws Exception {
    AuditLocation previous = CURRENT.get();
    CURRENT.set(location);
    try {
      return callable.call();
    } finally {
      CURRENT.set(previous);
    }
  }

  public static void runWithLocation(AuditLocation location, ThrowingRunnable runnable) throws Exception {
    callWithLocation(location, () -> {
      runnable.run();
      return null;
    });
  }
}
