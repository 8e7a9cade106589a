package com.torneno.core.design;

/**
 * How type references in an expression are rewritten between the form the designer shows and
 * the form that is stored.
 */
public enum TypeTransformer {
  /** For storing: type names to type ids, falling back to the latest version when inactive. */
  TYPE_NAMESPACE_TO_TYPE_ID_FALLING_BACK_TO_LATEST_DEACTIVATED_VERSION,
  /** For showing: type ids to type names, naming the current version of the latest. */
  TYPE_ID_TO_TYPE_NAMESPACE_CURRENT_IF_LATEST_VERSION_MODE_ON_FOR_RULES
}
