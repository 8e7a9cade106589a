/*
 * Gathers the outcome of writing role maps as three id lists: ids that were written, ids rejected
 * as invalid, and ids skipped because the current user cannot write. Results are built empty,
 * filled through the add methods, merged with append, and turned into a dictionary keyed by the
 * constants. The getters hand out copies, so callers cannot change the stored lists through them.
 */
package com.torneno.object.action.security;

import com.torneno.core.data.Dictionary;
import com.torneno.core.data.DictionaryBuilder;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;

import java.util.List;

public class RoleMapWriteResult {
    @VisibleForTesting
    static final String INVALID_IDS_KEY = "invalidIds";

    @VisibleForTesting
    static final String INSUFFICIENT_PRIVILEGES_IDS_KEY = "insufficientPrivilegesIds";
    
    /**
     * The key text is the plural "successIds", although the constant name is singular.
     */
    @VisibleForTesting
    static final String SUCCESS_ID_KEY = "successIds";

    private final List<Value> successIds;
    
    private final List<Value> invalidIds;

    private final List<Value> insufficientPrivilegesIds;

    @Deprecated
    public RoleMapWriteResult() {
        // Starts with three empty growable lists; getResultWithExpectedSize does the same with
        // presized lists.
        this(Lists.<Value> newArrayList(), Lists.<Value> newArrayList(), Lists.<Value> newArrayList());
    }

    private RoleMapWriteResult(List<Value> successIds, List<Value> invalidIds, List<Value> insufficientPrivilegesIds) {
        this.successIds = successIds;
        this.invalidIds = invalidIds;
        this.insufficientPrivilegesIds = insufficientPrivilegesIds;
    }

    /**
     * Add a successful Id persisted
     * @param successIdTv
     */
    public void addSuccessId(Value successIdTv) {
        this.successIds.add(successIdTv);
    }

    /**
     * Add an invalid Id that should not be persisted
     * @param invalidIdTv
     */
    public void addInvalidId(Value invalidIdTv) {
        this.invalidIds.add(invalidIdTv);
    }

    /**
     * Add an Id that was not modified because current user cannot write
     * @param insufficientPrivilegesIdTv
     */
    public void addInsufficientPrivilegesId(Value insufficientPrivilegesIdTv) {
        this.insufficientPrivilegesIds.add(insufficientPrivilegesIdTv);
    }

    public List<Value> getSuccessIds() {
        // Returns a copy, so changing the returned list leaves this result unchanged.
        return Lists.newArrayList(successIds);
    }
    
    public List<Value> getInvalidIds() {
        return Lists.newArrayList(invalidIds);
    }

    public List<Value> getInsufficientPrivilegesIds() {
        return Lists.newArrayList(insufficientPrivilegesIds);
    }

    /**
     * A null argument is ignored. Because the getters copy first, appending a result to itself
     * doubles each list instead of failing while iterating.
     */
    public void append(RoleMapWriteResult writeResult) {
        if(writeResult != null) {
            this.successIds.addAll(writeResult.getSuccessIds());
            this.invalidIds.addAll(writeResult.getInvalidIds());
            this.insufficientPrivilegesIds.addAll(writeResult.getInsufficientPrivilegesIds());
        }
    }

    /**
     * Builds a fresh dictionary from the current lists on every call, with each list in insertion
     * order.
     */
    public Value<Dictionary> toDictionaryValue() {
        Value invalidIdsValue = Type.LIST_OF_VARIANT.valueOf(toVariantArray(invalidIds));
        Value successIdsValue = Type.LIST_OF_VARIANT.valueOf(toVariantArray(successIds));
        Value insufficientPrivilegesValue = Type.LIST_OF_VARIANT.valueOf(toVariantArray(insufficientPrivilegesIds));

        return DictionaryBuilder.builder()
            .put(INVALID_IDS_KEY, invalidIdsValue)
            .put(INSUFFICIENT_PRIVILEGES_IDS_KEY, insufficientPrivilegesValue)
            .put(SUCCESS_ID_KEY, successIdsValue)
            .buildValue();
    }

    /**
     * Rebuilds each id as a value of its own type from its numeric content, passed through
     * intValue. An id of type T holding 42 becomes T's value 42. Only ids whose number fits in an
     * int keep that number.
     */
    private static Variant[] toVariantArray(List<Value> values) {
        List<Variant> variants = Lists.newArrayList();
        for (Value item : values) {
            Long typeId = item.getType().getTypeId();
            Long numericValue = item.longValue();
            Variant variant = new Variant(Type.getType(typeId).valueOf(numericValue.intValue()));
            variants.add(variant);
        }
        return variants.toArray(new Variant[variants.size()]);
    }

    public static RoleMapWriteResult getResultWithExpectedSize(int size) {
        // Presizes all three lists; this only avoids regrowth and sets no limit.
        return new RoleMapWriteResult(Lists.<Value> newArrayListWithExpectedSize(size),Lists.<Value> newArrayListWithExpectedSize(size), Lists.<Value> newArrayListWithExpectedSize(size));
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Uses all three lists, the same fields equals compares.
        result = prime * result + ((insufficientPrivilegesIds == null) ? 0 : insufficientPrivilegesIds.hashCode());
        result = prime * result + ((invalidIds == null) ? 0 : invalidIds.hashCode());
        result = prime * result + ((successIds == null) ? 0 : successIds.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        RoleMapWriteResult other = (RoleMapWriteResult) obj;
        // Lists count as equal when both are null or when they hold equal elements in the same
        // order.
        if (insufficientPrivilegesIds == null) {
            if (other.insufficientPrivilegesIds != null)
                return false;
        } else if (!insufficientPrivilegesIds.equals(other.insufficientPrivilegesIds))
            return false;
        if (invalidIds == null) {
            if (other.invalidIds != null)
                return false;
        } else if (!invalidIds.equals(other.invalidIds))
            return false;
        if (successIds == null) {
            if (other.successIds != null) {
                return false;
            }
        } else if (!successIds.equals(other.successIds))
            return false;
        return true;
    }
}
