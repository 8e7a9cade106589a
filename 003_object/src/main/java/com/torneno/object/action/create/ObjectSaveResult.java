/*
 * Holds the outcome of a save: a typed identifier and an optional explicit result value, which
 * falls back to the identifier converted into an expression value.
 */
package com.torneno.object.action.create;

import com.torneno.core.API;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.type.TypedValue;

import java.util.Optional;

public class ObjectSaveResult {
  private final TypedValue identifier;
  /**
   * Empty whenever the constructors receive a null result value, including every use of the two
   * shorter constructors.
   */
  private final Optional<Value<?>> resultValue;

  public ObjectSaveResult(Long typeId, Long value) {
    this(new TypedValue(typeId, value));
  }

  public ObjectSaveResult(TypedValue identifier) {
    this(identifier, null);
  }

  public ObjectSaveResult(TypedValue identifier, Value<?> resultValue) {
    this.identifier = identifier;
    this.resultValue = Optional.ofNullable(resultValue);
  }

  public TypedValue getIdentifier() {
    return identifier;
  }

  public Value<?> getResultValue() {
    // The fallback runs on each call, so each call without an explicit value converts the
    // identifier again.
    return resultValue.orElseGet(() -> API.typedValueToValue(identifier));
  }
}
