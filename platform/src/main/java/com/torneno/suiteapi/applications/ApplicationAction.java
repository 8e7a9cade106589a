/*
 * Holds one application action as four mutable strings. The three-argument constructor mints a
 * random uuid, while the four-argument one keeps a given uuid so an existing action can be rebuilt
 * with its identity intact. clone goes through that constructor, so a copy names the same action
 * as its source.
 */
package com.torneno.suiteapi.applications;

import java.util.UUID;

/**
 * An action of an application: a labelled link that starts a process model.
 */
public class ApplicationAction implements Cloneable {
  private String displayLabel;
  private String processModelUuid;
  private String description;
  private String actionUuid;

  /** A new action, with a new uuid. */
  public ApplicationAction(String displayLabel, String processModelUuid, String description) {
    // Each call draws a new random UUID string, so two actions built from the same label, model
    // and description still differ by uuid.
    this(displayLabel, processModelUuid, description, UUID.randomUUID().toString());
  }

  public ApplicationAction(String displayLabel, String processModelUuid, String description, String actionUuid) {
    this.displayLabel = displayLabel;
    this.processModelUuid = processModelUuid;
    this.description = description;
    this.actionUuid = actionUuid;
  }

  public String getDisplayLabel() {
    return displayLabel;
  }

  public void setDisplayLabel(String displayLabel) {
    this.displayLabel = displayLabel;
  }

  public String getProcessModelUuid() {
    return processModelUuid;
  }

  public void setProcessModelUuid(String processModelUuid) {
    this.processModelUuid = processModelUuid;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public String getActionUuid() {
    return actionUuid;
  }

  public void setActionUuid(String actionUuid) {
    this.actionUuid = actionUuid;
  }

  @Override
  public ApplicationAction clone() {
    // Builds the copy through the four-argument constructor instead of Object.clone, so the uuid
    // is carried over rather than regenerated; the fields are immutable strings, so later setter
    // calls on either object leave the other unchanged.
    return new ApplicationAction(displayLabel, processModelUuid, description, actionUuid);
  }
}
