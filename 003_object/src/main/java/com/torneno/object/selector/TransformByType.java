/*
 * A named transform for one object type and ref whose routing flags come from the type id. The
 * constructor looks that id up in five static type-id sets on AppianObjectSelectionSelectorImpl.
 * The sendTo overrides then report these stored flags instead of the base class's defaults.
 */
package com.torneno.object.selector;

import com.torneno.core.expr.portable.Type;
import com.torneno.object.AppianObjectSelectionSelectorImpl;
import com.torneno.type.refs.Ref;

public class TransformByType extends Transform {
  private final Type type;

  private boolean content;
  private boolean portal;
  private boolean design;
  private boolean exec;
  private boolean personalization;
  private boolean entities;

  private String name;
  private Ref ref;

  public TransformByType(String name, Type type, Ref ref) {
    this.name = name;
    this.type = type;
    this.ref = ref;
    long typeId = type.getTypeId();
    this.content = AppianObjectSelectionSelectorImpl.setContentTypeIds.contains(typeId);
    this.portal = AppianObjectSelectionSelectorImpl.setPortalTypeIds.contains(typeId);
    this.design = AppianObjectSelectionSelectorImpl.setDesignTypeIds.contains(typeId);
    this.exec = AppianObjectSelectionSelectorImpl.setExecTypeIds.contains(typeId);
    this.personalization = AppianObjectSelectionSelectorImpl.setGroupTypeIds.contains(typeId);

    // Entities is true only when the id is in none of the five sets; for example, an id found only
    // in setDesignTypeIds gives design true and entities false.
    this.entities = !(this.content | this.portal | this.design | this.personalization | this.exec);
  }

  /**
   * setDesign and setExec change one flag after construction but leave entities as it was first
   * computed.
   */
  public void setDesign(boolean state) {
    this.design = state;
  }

  public void setExec(boolean state) {
    this.exec = state;
  }

  public Ref getRef() {
    return ref;
  }

  public String getName() {
    return name;
  }

  public Type getType() {
    return type;
  }

  @Override
  public boolean sendToContent() {
    return content;
  }

  @Override
  public boolean sendToPortal() {
    return portal;
  }

  @Override
  public boolean sendToDesign() {
    return design;
  }

  @Override
  public boolean sendToExec() {
    return exec;
  }

  @Override
  public boolean sendToPersonalization() {
    return personalization;
  }

  @Override
  public boolean sendToEntities() {
    return entities;
  }

  @Override
  public String toString() {
    return "[TransformByType: type=" + type + ", name=" + name + ", ref=" + ref + "]";
  }
}
