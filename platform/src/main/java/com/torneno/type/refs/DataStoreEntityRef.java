package com.torneno.type.refs;

/**
 * A reference to a data store entity.
 */
public interface DataStoreEntityRef extends Ref<Long, String> {
}
