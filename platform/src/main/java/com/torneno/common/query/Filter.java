/*
 * An immutable condition on one field: a field name, an operator and a value to compare with. Its
 * equality and hash code are based on all three parts, so equal filters can serve as keys or be
 * compared in tests.
 */
package com.torneno.common.query;

import java.util.Objects;

/**
 * A condition on one field: the field, an operator and the value to compare with.
 */
public class Filter<T> implements Criteria {
  private final String field;
  private final FilterOperator operator;
  private final T value;

  public Filter(String field, FilterOperator operator, T value) {
    this.field = field;
    this.operator = operator;
    this.value = value;
  }

  public String getField() {
    return field;
  }

  public FilterOperator getOperator() {
    return operator;
  }

  public T getValue() {
    return value;
  }

  @Override
  public boolean equals(Object o) {
    // Comparing exact classes means an instance of a subclass never equals a plain Filter. A null
    // value is allowed and equals another null value.
    if (o == null || o.getClass() != getClass()) {
      return false;
    }
    Filter<?> other = (Filter<?>) o;
    return Objects.equals(field, other.field) && operator == other.operator && Objects.equals(value, other.value);
  }

  @Override
  public int hashCode() {
    return Objects.hash(field, operator, value);
  }

  @Override
  public String toString() {
    // For example, the field "name" with EQUALS and the value x prints as "name EQUALS x".
    return field + " " + operator + " " + value;
  }
}
