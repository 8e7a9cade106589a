/*
 * Base for selectors that queue work instead of selecting refs: performSelection is a no-op, and
 * six sendTo flags, all true by default, decide which query groups a transform goes to.
 */
package com.torneno.object.selector;

import com.torneno.object.SelectTransform;

/**
 * Base class for operations that transform and don't issue selection. A transform operation should
 * not implement performSelection().
 *
 */
public class Transform extends Select {
  /**
   * One key for each sendTo method; sendToQueryKey maps each key to its method.
   */
  public static enum ObjectQueryKey {
    CONTENT, PORTAL, DESIGN, PERSONALIZATION, EXEC, ENTITY
  };

  @Override
  public void performSelection(SelectTransform selectTransform) {
  }

  public boolean sendToContent() {
    return true;
  }

  public boolean sendToPortal() {
    return true;
  }

  public boolean sendToDesign() {
    return true;
  }

  public boolean sendToExec() {
    return true;
  }

  public boolean sendToPersonalization() {
    return true;
  }

  public boolean sendToEntities() {
    return true;
  }

  /**
   * Final, so subclasses change routing only by overriding the individual sendTo methods; a null
   * key fails with NullPointerException from the switch, and the default branch is reached only by
   * a constant with no case.
   */
  public final boolean sendToQueryKey(ObjectQueryKey objectQueryKey) {
    switch (objectQueryKey) {
      case CONTENT:
        return sendToContent();
      case DESIGN:
        return sendToDesign();
      case EXEC:
        return sendToExec();
      case ENTITY:
        return sendToEntities();
      case PERSONALIZATION:
        return sendToPersonalization();
      case PORTAL:
        return sendToPortal();
      default:
        throw new IllegalArgumentException("Invalid ObjectQueryKey");
    }
  }
}
