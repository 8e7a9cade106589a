package com.torneno.ix.activity;

/**
 * What an import/export activity did.
 */
public enum IxActivityAction {
  IMPORT,
  EXPORT
}
