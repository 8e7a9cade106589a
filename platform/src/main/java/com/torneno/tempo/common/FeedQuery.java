package com.torneno.tempo.common;

import com.torneno.suiteapi.common.paging.PagingInfo;

import java.util.Set;

/**
 * Selects feed entries: those of the given feeds, one page of them.
 */
public class FeedQuery {
  private PagingInfo pagingInfo;
  private Set<Long> feedIds;

  public PagingInfo getPagingInfo() {
    return pagingInfo;
  }

  public void setPagingInfo(PagingInfo pagingInfo) {
    this.pagingInfo = pagingInfo;
  }

  public Set<Long> getFeedIds() {
    return feedIds;
  }

  public void setFeedIds(Set<Long> feedIds) {
    this.feedIds = feedIds;
  }
}
