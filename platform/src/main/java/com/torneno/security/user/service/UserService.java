package com.torneno.security.user.service;

import com.torneno.security.auth.SpringSecurityContextHelper;
import com.torneno.type.refs.UserRef;
import com.torneno.type.refs.UserRefImpl;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The users of the primary data source: each user gets a row id on first use, and a uuid derived
 * from the username. The rows are shared by all instances.
 */
public class UserService {
  private static final Map<String, UserRef> BY_USERNAME = new ConcurrentHashMap<>();
  private static final Map<Long, String> USERNAMES = new ConcurrentHashMap<>();
  private static final AtomicLong NEXT_ID = new AtomicLong(1);

  public void ensureCurrentUserExists() {
    getUserRef(SpringSecurityContextHelper.getCurrentSecurityContext().getName());
  }

  /**
   * The user in database form, added when new.
   */
  public UserRef getUserRef(String username) {
    return BY_USERNAME.computeIfAbsent(username, name -> {
      long id = NEXT_ID.getAndIncrement();
      USERNAMES.put(id, name);
      return new UserRefImpl(id, UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)).toString(), name);
    });
  }

  public Set<UserRef> getUserRefs(Collection<String> usernames) {
    Set<UserRef> refs = new LinkedHashSet<>();
    usernames.forEach(u -> refs.add(getUserRef(u)));
    return refs;
  }

  /**
   * Ids no user has are left out.
   */
  public Map<Long, String> getUsernamesFromIds(Collection<Long> ids) {
    Map<Long, String> usernames = new HashMap<>();
    for (Long id : ids) {
      if (id != null && USERNAMES.containsKey(id)) {
        usernames.put(id, USERNAMES.get(id));
      }
    }
    return usernames;
  }
}
