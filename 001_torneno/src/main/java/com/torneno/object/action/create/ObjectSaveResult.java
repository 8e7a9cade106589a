/*
 * Pairs the identifier of a saved object with an optional result value; when no result value is
 * given, the identifier also serves as the result.
 */
package com.torneno.object.action.create;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.Optional;

public class ObjectSaveResult {
  private final Value<?> identifier;
  private final Optional<Value<?>> resultValue;

  public ObjectSaveResult(Long typeId, Long value) {
    // Wraps the raw id in a Value of the type looked up by typeId.
    this(Type.getType(typeId).valueOf(value));
  }

  public ObjectSaveResult(Value<?> identifier) {
    this(identifier, null);
  }

  public ObjectSaveResult(Value<?> identifier, Value<?> resultValue) {
    this.identifier = identifier;
    this.resultValue = Optional.ofNullable(resultValue);
  }

  public Value<?> getIdentifier() {
    return identifier;
  }

  public Value<?> getResultValue() {
    // When the result value was null, this returns the identifier.
    return resultValue.orElse(identifier);
  }
}
