package com.torneno.tempo.util;

import com.torneno.common.monitoring.Stopwatch;

import java.util.AbstractMap.SimpleImmutableEntry;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Times the methods a thread runs through: each beginMethod is closed by an endMethod, which logs
 * the method's time at debug level.
 */
public final class FeatureContext {
  private static final Logger LOG = Logger.getLogger(FeatureContext.class);
  private static final ThreadLocal<Deque<Map.Entry<String, Stopwatch>>> METHODS = ThreadLocal.withInitial(ArrayDeque::new);

  private FeatureContext() {
  }

  public static void beginMethod(Class<?> owner, String method) {
    METHODS.get().push(new SimpleImmutableEntry<>(owner.getSimpleName() + "." + method, new Stopwatch()));
  }

  public static void endMethod() {
    Map.Entry<String, Stopwatch> method = METHODS.get().poll();
    if (method != null && LOG.isDebugEnabled()) {
      LOG.debug(method.getKey() + " took " + method.getValue().measureMillis() + " ms");
    }
  }
}
