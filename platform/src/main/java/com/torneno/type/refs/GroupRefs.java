/*
 * Holds a Guava function that wraps a group id in a GroupRefImpl with no uuid.
 */
package com.torneno.type.refs;

import com.google.common.base.Function;

/**
 * Functions over group references.
 */
public final class GroupRefs {
  public static final Function<Long, GroupRef> fromGroupId = GroupRefImpl::new;

  private GroupRefs() {
  }
}
