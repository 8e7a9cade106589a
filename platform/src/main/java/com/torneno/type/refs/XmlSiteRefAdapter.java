package com.torneno.type.refs;

/**
 * Holds the reference type of sites.
 */
public final class XmlSiteRefAdapter {
  private XmlSiteRefAdapter() {
  }

  /**
   * A reference to a site.
   */
  public static class SiteRefImpl extends RefImpl<Long, String> {
    public SiteRefImpl() {
      this(null, null);
    }

    public SiteRefImpl(String uuid) {
      this(null, uuid);
    }

    private SiteRefImpl(Long id, String uuid) {
      super(id, uuid);
    }

    @Override
    public Ref<Long, String> build(Long id, String uuid) {
      return new SiteRefImpl(id, uuid);
    }
  }
}
