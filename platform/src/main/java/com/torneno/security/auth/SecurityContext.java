package com.torneno.security.auth;

import com.torneno.type.refs.GroupRef;
import com.torneno.type.refs.UserRef;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

/**
 * Who a call runs as: the user, whether a system administrator, and the groups the user belongs to.
 */
public final class SecurityContext {
  private final UserRef userRef;
  private final boolean sysAdmin;
  private final ImmutableSet<GroupRef> memberGroupRefs;

  /**
   * @param userRef the user in database form (see UserService.getUserRef)
   */
  public SecurityContext(UserRef userRef, boolean sysAdmin, Set<GroupRef> memberGroupRefs) {
    this.userRef = userRef;
    this.sysAdmin = sysAdmin;
    this.memberGroupRefs = ImmutableSet.copyOf(memberGroupRefs);
  }

  public String getName() {
    return userRef.getUsername();
  }

  public UserRef getUserRef() {
    return userRef;
  }

  public boolean isSysAdmin() {
    return sysAdmin;
  }

  public Set<GroupRef> getMemberGroupRefs() {
    return memberGroupRefs;
  }

  public Set<String> getMemberGroupUuids() {
    return memberGroupRefs.stream().map(GroupRef::getUuid).collect(ImmutableSet.toImmutableSet());
  }

  SecurityContext asSysAdmin() {
    return new SecurityContext(userRef, true, memberGroupRefs);
  }
}
