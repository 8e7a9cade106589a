/*
 * Holds a set of references split into uuid strings and numeric ids, built either from two ready
 * sets or from a collection of refs. Emptiness, equality and hashing all take both sets into
 * account.
 */
package com.torneno.object;

import com.torneno.type.refs.Ref;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

/**
 * As the name IdsAndUuids suggests, this is a wrapper for a pair of sets: the uuids and the ids, so it's less likely to get confused
 * with a single set of ids.
 */
public class IdsAndUuids<T extends Ref<Long, String>> {

	private final Set<String> uuids;
	private final Set<Long> ids;

	public boolean isEmpty() {
		return uuids.isEmpty() && ids.isEmpty();
	}

	/**
	 * The given sets are stored without copying, and the getters return these same sets, so the
	 * caller's later changes show through.
	 */
	public IdsAndUuids(Set<String> uuids, Set<Long> ids) {
		this.uuids = uuids;
		this.ids = ids;
	}

	public IdsAndUuids(Collection<T> refs) {
		this.uuids = Sets.newHashSet();
		this.ids = new HashSet<Long>();
		for (Ref<Long, String> ref : refs) {
			String uuid = ref.getUuid();
			// A ref counts as uuid-keyed only when its uuid is non-empty; otherwise its id is kept
			// instead.
			if (uuid == null || uuid.length() == 0) {
				this.ids.add(ref.getId());
			} else {
				this.uuids.add(ref.getUuid());
			}
		}
	}

	public final Set<String> getUuids() {
		return this.uuids;
	}

	public final Set<Long> getIds() {
		return this.ids;
	}

	@Override
	public String toString() {
		// Prints only the sizes of the sets, not their contents.
		return "[IdsAndUuids: ids.size=" + ids.size() + ", uuids.size=" + uuids.size() + "]";
	}

    @Override 
    public int hashCode() {
    	final int prime = 31;
		int result = 1;
		result = prime * result + ((ids == null) ? 0 : ids.hashCode());
		result = prime * result + ((uuids == null) ? 0 : uuids.hashCode());
		return result;
    }

    @Override 
    public boolean equals(Object obj) {
       if (this == obj) {
             return true;
       }
       if (obj == null) {
             return false;
       }
       if (getClass() != obj.getClass()) {
             return false;
       }
       IdsAndUuids<?> other = (IdsAndUuids<?>) obj;
       return Objects.equals(ids, other.ids) && Objects.equals(uuids, other.uuids);
    }

}
