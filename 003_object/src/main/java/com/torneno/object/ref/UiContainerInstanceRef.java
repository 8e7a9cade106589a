package com.torneno.object.ref;

import com.torneno.type.refs.Ref;
import com.torneno.uicontainer.UiContainer;

/**
 * Instance ref data for a UiContainer Ref.
 * This allows passing a Reference/Update w/ the instance data until it is saved,
 * then when saving, and updating the refs, the returned values will be propagated back through...
 */
public class UiContainerInstanceRef implements InstanceRef<Long, String, UiContainer> {
  private UiContainer instance;

  /**
   * Starts with a new, empty UiContainer. Its id and uuid are whatever that unsaved instance
   * holds.
   */
  public UiContainerInstanceRef() {
    this(new UiContainer());
  }

  public UiContainerInstanceRef(UiContainer instance) {
    this.instance = instance;
  }

  @Override
  public UiContainer getInstance() {
    return instance;
  }

  /**
   * Read from the instance on every call, so values set on it by a save show through this ref.
   */
  @Override
  public String getUuid() {
    return instance.getUuid();
  }

  @Override
  public Long getId() {
    return instance.getId();
  }

  /**
   * Always throws UnsupportedOperationException.
   */
  @Override
  public Ref<Long, String> build(Long id, String uuid) {
    throw new UnsupportedOperationException();
  }
}
