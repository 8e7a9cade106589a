package com.torneno.common.query;

/**
 * How a {@link Filter} compares a field with its value.
 */
public enum FilterOperator {
  EQUALS,
  NOT_EQUALS,
  IN,
  LESS_EQUALS_THAN,
  GREATER_EQUALS_THAN,
  STARTS_WITH,
  INCLUDES
}
