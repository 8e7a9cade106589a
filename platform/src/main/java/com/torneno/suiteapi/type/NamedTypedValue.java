package com.torneno.suiteapi.type;

/**
 * A TypedValue with a name, such as a rule input or a field of a data type.
 */
public class NamedTypedValue extends TypedValue {
  private String name;

  public NamedTypedValue() {
  }

  public NamedTypedValue(String name, Long instanceType) {
    super(instanceType);
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }
}
