package com.torneno.type.refs;

/**
 * Holds the reference type of web APIs.
 */
public final class XmlWebApiRefAdapter {
  private XmlWebApiRefAdapter() {
  }

  /**
   * A reference to a web API.
   */
  public static class WebApiRefImpl extends RefImpl<Long, String> {
    public WebApiRefImpl() {
      this(null, null);
    }

    public WebApiRefImpl(String uuid) {
      this(null, uuid);
    }

    private WebApiRefImpl(Long id, String uuid) {
      super(id, uuid);
    }

    @Override
    public Ref<Long, String> build(Long id, String uuid) {
      return new WebApiRefImpl(id, uuid);
    }
  }
}
