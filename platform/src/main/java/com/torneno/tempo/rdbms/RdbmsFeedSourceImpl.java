package com.torneno.tempo.rdbms;

import com.torneno.common.service.hb.EntityDaoHb;
import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.security.acl.Roles;
import com.torneno.security.auth.SecurityContext;
import com.torneno.security.auth.SecurityContextProvider;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.common.paging.PagingInfo;
import com.torneno.tempo.common.FeedQuery;
import com.torneno.type.Id;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.transaction.annotation.Transactional;

/**
 * The feed entries of the program's database, as the signed-in user may see and post them: editors
 * of a feed post to it; who sees a feed sees its entries but for those whose role map does not
 * name them; the poster or an administrator of the feed deletes an entry.
 */
@Transactional
public class RdbmsFeedSourceImpl implements RdbmsFeedSource {
  private final FeedEntryDaoHb entryDao;
  private final FeedService feedService;
  private final SecurityContextProvider scp;

  public RdbmsFeedSourceImpl(FeedEntryDaoHb entryDao, FeedService feedService, SecurityContextProvider scp) {
    this.entryDao = entryDao;
    this.feedService = feedService;
    this.scp = scp;
  }

  @Override
  public String addEntry(Long feedId, EventFeedEntry entry, ServiceContext sc) throws PrivilegeException {
    try {
      feedService.ensureSufficientPrivileges(feedId, Roles.TEMPO_FEED_EDITOR);
    } catch (InsufficientPrivilegesException e) {
      throw new PrivilegeException(scp.get().getName(), feedId, ErrorCode.APP_DESIGNER_ACTION_PERMISSION_DENIED,
          scp.get().getName(), "feed", feedId);
    }
    entry.setFeedId(feedId);
    return String.valueOf(entryDao.create(entry));
  }

  /**
   * @throws IllegalStateException when the user neither posted the entry nor administers its feed
   */
  @Override
  public void deleteEntry(String entryId, ServiceContext sc) {
    EventFeedEntry entry = entryDao.get(Long.valueOf(entryId));
    if (entry == null) {
      return;
    }
    if (!entry.getCreator().equals(scp.get().getName())) {
      try {
        feedService.ensureSufficientPrivileges(entry.getFeedId(), Roles.TEMPO_FEED_ADMIN);
      } catch (InsufficientPrivilegesException e) {
        throw new IllegalStateException("Only its poster or an administrator of the feed deletes entry " + entryId, e);
      }
    }
    entryDao.delete(entry.getId());
  }

  @Override
  public List<EventFeedEntry> getEntries(FeedQuery query, ServiceContext sc) {
    SecurityContext user = scp.get();
    Set<Long> feedIds = feedService.get(query.getFeedIds()).stream().map(Id::getId).collect(Collectors.toSet());
    Stream<EventFeedEntry> entries = feedIds.isEmpty() ? Stream.empty() : entryDao.getEntries(feedIds).stream()
        .filter(e -> user.isSysAdmin() || e.getRoleMap() == null || e.getRoleMap().getEntries().isEmpty()
            || e.getRoleMap().getEntries().stream().anyMatch(r -> EntityDaoHb.holds(r, user)));
    PagingInfo paging = query.getPagingInfo();
    if (paging != null) {
      entries = entries.skip(Math.max(0, paging.getStartIndex()));
      entries = paging.getBatchSize() >= 0 ? entries.limit(paging.getBatchSize()) : entries;
    }
    return entries.collect(Collectors.toList());
  }
}
