package com.torneno.core.expr.reaction;

import com.torneno.core.expr.portable.Value;

/**
 * A function with side effects, run by its key. Once the surrounding change succeeds or fails,
 * commit or rollback is called with the activation's arguments and result.
 */
public interface ReactionFunction {
  String getKey();

  Value activate(Value[] args);

  default void commit(Value[] args, Value result) {
  }

  default void rollback(Value[] args, Value result) {
  }
}
