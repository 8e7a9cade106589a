/*
 * Shared conversion helpers for loaders: they turn TypedRef collections into UUID arrays or lists,
 * deduplicate UUIDs and types, strip null ids, and refuse loads larger than the loader's batch
 * size.
 */
package com.torneno.ix.analysis;

import com.appian.dl.replicator.Loader;
import com.appian.dl.repo.TypedRef;
import com.appian.dl.repo.TypedRefs;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;

public abstract class LoaderBase<T, V, I> implements Loader<T, V, I> {

    protected String[] toUuidsArray(Iterable<TypedRef<T, I>> refs) {
        return Iterables.toArray(Iterables.transform(refs, TypedRefs.selectUuid()), String.class);
    }

    protected static List<String> toUuidsList(Iterable<TypedRef<Long, Long>> refs) {
        return Lists.newArrayList(Iterables.transform(refs, TypedRefs.selectUuid()));
    }

    /**
     * The ImmutableSet drops repeats while keeping first-seen order, so refs with UUIDs a, b, a
     * give [a, b].
     */
    protected static String[] toUniqueUuidsArray(Iterable<TypedRef<Long, Long>> refs) {
        ImmutableSet<String> uuids = ImmutableSet.<String> builder().addAll(Iterables.transform(refs, TypedRefs.selectUuid())).build();
        return uuids.toArray(new String[uuids.size()]);
    }

    protected ImmutableSet<T> toUniqueTypesSet(Iterable<TypedRef<T, I>> refs) {
        ImmutableSet.Builder<T> types = ImmutableSet.builder();
        for (TypedRef<T, I> ref : refs) {
            types.add(ref.getType());
        }
        return types.build();
    }

    /**
     * Nulls are skipped and order is kept: [3, null, 5] gives [3, 5].
     */
    protected List<I> toListWithoutNulls(I[] ids) {
        return toListWithoutNulls(Arrays.asList(ids));
    }

    protected List<I> toListWithoutNulls(Iterable<I> ids) {
        List<I> list = Lists.newArrayList();
        for (I id : ids) {
            if (id != null) {
                list.add(id);
            }
        }
        return list;
    }

    /**
     * The limit is inclusive: with a batch size of 10000, a count of 10000 passes and 10001
     * throws, so callers check the count before loading anything.
     */
    protected void ensureSingleBatchOnly(long count) {
        if (count > getLoadingBatchSize()) {
            throw new UnsupportedOperationException(
                    "There are more items in the system than currently supported by this loader. " +
                    "Num items = " + count + ", max supported = " + getLoadingBatchSize());
        }
    }
}
