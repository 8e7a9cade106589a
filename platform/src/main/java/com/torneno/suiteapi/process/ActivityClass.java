package com.torneno.suiteapi.process;

/**
 * The activity of a process node, made from its activity class schema.
 */
public class ActivityClass {
  private final ActivityClassSchema schema;
  private ActivityClassParameter[] customParameters;
  private Long unattended;

  public ActivityClass(ActivityClassSchema schema) {
    this.schema = schema;
  }

  public String getName() {
    return schema.getName();
  }

  public void setCustomParameters(ActivityClassParameter[] customParameters) {
    this.customParameters = customParameters;
  }

  public void setUnattended(Long unattended) {
    this.unattended = unattended;
  }
}
