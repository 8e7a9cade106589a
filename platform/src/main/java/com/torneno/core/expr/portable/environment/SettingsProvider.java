package com.torneno.core.expr.portable.environment;

/**
 * The server settings that links are built from.
 */
public interface SettingsProvider {
  String getContextPath();
}
