// Stands in for the user directory behind the users of the primary data source: the users of the
// settings, each a system administrator or not.
package com.torneno.standin.directory;

import com.torneno.security.user.service.UserService;
import com.torneno.type.refs.UserRef;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * The users of the primary data source, limited to the users the directory holds.
 */
public class DirectoryUserService extends UserService {
  private final Map<String, Boolean> sysAdmins;

  DirectoryUserService(Map<String, Boolean> sysAdmins) {
    this.sysAdmins = sysAdmins;
  }

  boolean exists(String username) {
    return username != null && sysAdmins.containsKey(username);
  }

  boolean isSysAdmin(String username) {
    return Boolean.TRUE.equals(sysAdmins.get(username));
  }

  /**
   * Null when no user has the name.
   */
  @Override
  public UserRef getUserRef(String username) {
    return exists(username) ? super.getUserRef(username) : null;
  }

  /**
   * Names no user has are left out.
   */
  @Override
  public Set<UserRef> getUserRefs(Collection<String> usernames) {
    Set<UserRef> refs = new LinkedHashSet<>();
    usernames.stream().filter(this::exists).forEach(u -> refs.add(getUserRef(u)));
    return refs;
  }
}
