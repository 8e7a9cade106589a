package com.torneno.type.refs;

/**
 * Holds the reference type of UI containers (reports).
 */
public final class XmlUiContainerRefAdapter {
  private XmlUiContainerRefAdapter() {
  }

  /**
   * A reference to a UI container (a report).
   */
  public static class UiContainerRefImpl extends RefImpl<Long, String> {
    public UiContainerRefImpl() {
      this(null, null);
    }

    public UiContainerRefImpl(String uuid) {
      this(null, uuid);
    }

    private UiContainerRefImpl(Long id, String uuid) {
      super(id, uuid);
    }

    @Override
    public Ref<Long, String> build(Long id, String uuid) {
      return new UiContainerRefImpl(id, uuid);
    }
  }
}
