package com.torneno.common.logging;

import com.torneno.core.expr.portable.Type;

import org.apache.log4j.Logger;

/**
 * Writes a line to the delete log for each object deleted.
 */
public final class DeleteLogger {
  private static final Logger LOG = Logger.getLogger(DeleteLogger.class);

  private DeleteLogger() {
  }

  public static void logInfo(Long id, Type type, String name, String username) {
    LOG.info("Deleted " + (type == null ? "object" : type.getName()) + " [id=" + id + ", name=" + name + "] by " + username);
  }
}
