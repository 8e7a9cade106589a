/*
 * Looks up action handlers by action name in a map fixed at construction. buildFromList makes that
 * map immutable, from handlers that carry their own names.
 */
package com.torneno.object.action;

import com.torneno.core.expr.server.fn.object.ObjectActionName;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.Map;

public class ObjectActionProvider {

  @VisibleForTesting
  protected final Map<ObjectActionName, ActionHandler> objectActionMapping;

  public ObjectActionProvider(Map<ObjectActionName, ActionHandler> objectActionMapping) {
    this.objectActionMapping = objectActionMapping;
  }

  /**
   * Returns absent rather than null when no handler is registered for the name.
   */
  public Optional<ActionHandler> get(ObjectActionName actionName) {
    return Optional.fromNullable(objectActionMapping.get(actionName));
  }

  public static ObjectActionProvider buildFromList(List<ActionHandlerWithName> objectActionList) {
    ImmutableMap.Builder<ObjectActionName, ActionHandler> objectActionMapBuilder = ImmutableMap.builder();
    for (ActionHandlerWithName objectActionWithName : objectActionList) {
      // Each entry is its own handler. The ImmutableMap builder rejects a repeated action name at
      // build time with an IllegalArgumentException.
      objectActionMapBuilder.put(objectActionWithName.getActionName(), objectActionWithName);
    }
    return new ObjectActionProvider(objectActionMapBuilder.build());
  }

}
