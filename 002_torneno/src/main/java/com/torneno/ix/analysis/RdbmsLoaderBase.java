/*
 * Loads entities through an EntityService, either all at once behind a batch-size guard or by a
 * set of typed references resolved to ids.
 */
package com.torneno.ix.analysis;

import com.appian.dl.repo.TypedRef;
import com.torneno.common.service.EntityService;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public abstract class RdbmsLoaderBase<T, V, I> extends LoaderBase<T, V, I> {
    final static int DEFAULT_LOADING_BATCH_SIZE = 10000;
    private final EntityService<V, I> entityService;

    public RdbmsLoaderBase(EntityService<V, I> entityService) {
        this.entityService = entityService;
    }

    @Override
    public int getLoadingBatchSize() {
        return DEFAULT_LOADING_BATCH_SIZE;
    }

    public Iterator<V> getAll() {
        // The count is checked first so that more than getLoadingBatchSize() rows are not fetched.
        ensureSingleBatchOnly(entityService.count());
        final List<V> entities = entityService.getAll();
        return entities.iterator();
    }

    public Iterator<V> get(final Set<TypedRef<T, I>> ids) {
        if (ids.isEmpty()) {
            return Collections.emptyIterator();
        }
        final Set<I> uniqueIds = Sets.newHashSetWithExpectedSize(ids.size());
        final Set<String> uuids = Sets.newHashSetWithExpectedSize(ids.size());

        // A reference's id wins over its UUID; references with neither are dropped.
        for (TypedRef<T, I> t : ids) {
            if (t.getId() != null) {
                uniqueIds.add(t.getId());
            }
            else if (t.getUuid() != null){
                uuids.add(t.getUuid());
            }
        }

        // UUIDs are resolved in one call and merged into the id set, so a UUID that maps to an id
        // already present adds no duplicate.
        if (!uuids.isEmpty()) {
            // convert uuid's to ids
            uniqueIds.addAll(entityService.getIdsFromUuids(uuids.toArray(new String[0])).values());
        }

        final List<V> entities = entityService.getForIa(uniqueIds);
        return entities.iterator();
    }
}
