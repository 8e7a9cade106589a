package com.torneno.tempo.rdbms;

import com.torneno.common.service.EntityService;
import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.object.AppianObjectEntityService;
import com.torneno.suiteapi.common.Role;

import java.util.Set;

/**
 * Creates, reads, changes and deletes feeds, and reads and sets their roles.
 */
public interface FeedService extends EntityService<Feed, Long>, AppianObjectEntityService {

  /**
   * @return the id of the new feed
   * @throws IllegalArgumentException if the feed's values are not valid
   */
  Long createFeed(Feed feed);

  Feed getFeed(Long id) throws ObjectNotFoundException;

  /**
   * @return the feed, or null if no feed has this uuid
   */
  Feed getFeed(String uuid);

  void updateFeed(Feed feed) throws InsufficientPrivilegesException, ObjectNotFoundException;

  void deleteFeeds(Set<Long> ids) throws InsufficientPrivilegesException;

  Set<Role> getFeedRoleMap(Long id) throws ObjectNotFoundException;

  void setFeedRoleMap(Long id, Set<Role> roles) throws InsufficientPrivilegesException, ObjectNotFoundException;
}
