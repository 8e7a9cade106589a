package com.torneno.type.refs;

/**
 * A reference to a group.
 */
public interface GroupRef extends Ref<Long, String> {
}
