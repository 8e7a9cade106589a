package com.torneno.suiteapi.process;

/**
 * A variable of a process model, with its type and whether it is a parameter.
 */
public class ProcessVariable {
  private String name;
  private Long instanceType;
  private boolean parameter;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public Long getInstanceType() {
    return instanceType;
  }

  public void setInstanceType(Long instanceType) {
    this.instanceType = instanceType;
  }

  public boolean isParameter() {
    return parameter;
  }

  public void setParameter(boolean parameter) {
    this.parameter = parameter;
  }
}
