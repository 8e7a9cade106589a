/*
 * Stores feeds through HbEntityService; the constructor builds the DAO. Creation, update, deletion
 * and role map writes go through the base class. A read by id throws ObjectNotFoundException when
 * the id is unknown, while a read by uuid returns null; both reads externalize the feed before
 * returning it.
 */
package com.torneno.tempo.rdbms;

import com.torneno.common.service.hb.HbEntityService;
import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.ix.data.RoleUtils;
import com.torneno.suiteapi.common.Role;
import com.torneno.type.AppianTypeLong;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.util.Set;

/**
 * The feeds of the program's database. A feed's name and role map are readable by everyone; its
 * entries are not (see {@link RdbmsFeedSource}). No feed is a system feed.
 */
public class FeedServiceImpl extends HbEntityService<Feed> implements FeedService {
  public FeedServiceImpl(Deps deps) {
    // The DAO's type lambda returns TEMPO_FEED for every feed, and its systemFeed column lambda
    // returns false for every feed. The base class gets the entity name "feed" and Feed.ALL_ROLES.
    super(deps.<Feed>dao(Feed.class, null, f -> AppianTypeLong.TEMPO_FEED).column("systemFeed", f -> false), deps,
        "feed", Feed.ALL_ROLES);
  }

  @Override
  public Long createFeed(Feed feed) {
    // A null or empty name fails with IllegalArgumentException before anything is stored; a name
    // of spaces, such as " ", passes.
    Preconditions.checkArgument(!Strings.isNullOrEmpty(feed.getName()), "A feed needs a name");
    return create(feed);
  }

  @Override
  public Feed getFeed(Long id) throws ObjectNotFoundException {
    Feed feed = validateExists(getDao().get(id), id);
    externalize(feed);
    return feed;
  }

  @Override
  public Feed getFeed(String uuid) {
    // When the uuid lookup gives no id, id is null, and the method returns null instead of
    // throwing.
    Long id = getIdsFromUuids(uuid).get(uuid);
    Feed feed = id == null ? null : getDao().get(id);
    if (feed != null) {
      externalize(feed);
    }
    return feed;
  }

  @Override
  public void updateFeed(Feed feed) throws InsufficientPrivilegesException, ObjectNotFoundException {
    // Checks that the feed exists first, so an unknown id raises ObjectNotFoundException before
    // update runs.
    validateExists(getDao().get(feed.getId()), feed.getId());
    update(feed);
  }

  /**
   * Ids of no feed are passed over.
   */
  @Override
  public void deleteFeeds(Set<Long> ids) throws InsufficientPrivilegesException {
    for (Long id : ids) {
      try {
        // An InsufficientPrivilegesException is not caught, so it ends the loop; feeds whose ids
        // came earlier stay deleted.
        delete(id);
      } catch (ObjectNotFoundException e) {
        continue;
      }
    }
  }

  @Override
  public Set<Role> getFeedRoleMap(Long id) throws ObjectNotFoundException {
    // Goes through getFeed(Long), so an unknown id throws ObjectNotFoundException; otherwise the
    // role map of the externalized feed is converted to a role set.
    return RoleUtils.toRoleSet(getFeed(id).getRoleMap());
  }

  @Override
  public void setFeedRoleMap(Long id, Set<Role> roles) throws InsufficientPrivilegesException, ObjectNotFoundException {
    // Converts the role set to a RoleMap and hands it to the base class's setRoleMap, without
    // loading the feed in this method.
    setRoleMap(id, RoleUtils.toRoleMap(roles));
  }
}
