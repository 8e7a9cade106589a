/*
 * Sorts written role-map identifiers into three buckets: success, invalid, and insufficient
 * privileges. Entries are added one at a time or merged from another result with append.
 * toDictionaryValue then serializes the buckets as three lists of variants. The getters return new
 * ArrayList copies, so callers cannot change the internal lists through them. Instances come only
 * from the deprecated no-argument constructor or from getResultWithExpectedSize, because the full
 * constructor is private.
 */
package com.torneno.object.action.security;

import com.torneno.core.data.Dictionary;
import com.torneno.core.data.DictionaryBuilder;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.type.TypedValue;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * Represents the result of writing new or updated role maps.
 *
 */
public class RoleMapWriteResult {

    /**
     * These key names appear in the output of toDictionaryValue; changing one changes what readers
     * of that dictionary must look up.
     */
    @VisibleForTesting
    static final String INVALID_IDS_KEY = "invalidIds";
    @VisibleForTesting
    static final String INSUFFICIENT_PRIVILEGES_IDS_KEY = "insufficientPrivilegesIds";
    @VisibleForTesting
    static final String SUCCESS_ID_KEY = "successIds";

    private final List<TypedValue> successIds;
    private final List<TypedValue> invalidIds;
    private final List<TypedValue> insufficientPrivilegesIds;

    /**
     * Deprecated no arg ctor.
     *
     * Please use  {@link #getResultWithExpectedSize(int)} instead.
     */
    @Deprecated
    public RoleMapWriteResult() {
        this(Lists.newArrayList(), Lists.newArrayList(), Lists.newArrayList());
    }

    /**
     * Stores the given lists as they are; both callers pass fresh, empty, mutable lists.
     */
    private RoleMapWriteResult(List<TypedValue> successIds, List<TypedValue> invalidIds, List<TypedValue> insufficientPrivilegesIds) {
        this.successIds = successIds;
        this.invalidIds = invalidIds;
        this.insufficientPrivilegesIds = insufficientPrivilegesIds;
    }

    public void addSuccessId(TypedValue successIdTv) {
        this.successIds.add(successIdTv);
    }

    public void addInvalidId(TypedValue invalidIdTv) {
        this.invalidIds.add(invalidIdTv);
    }

    public void addInsufficientPrivilegesId(TypedValue insufficientPrivilegesIdTv) {
        this.insufficientPrivilegesIds.add(insufficientPrivilegesIdTv);
    }

    /**
     * A new list is returned on each call, so adding to it has no effect on this result.
     */
    public List<TypedValue> getSuccessIds() {
        return Lists.newArrayList(successIds);
    }

    public List<TypedValue> getInvalidIds() {
        return Lists.newArrayList(invalidIds);
    }

    public List<TypedValue> getInsufficientPrivilegesIds() {
        return Lists.newArrayList(insufficientPrivilegesIds);
    }

    /**
     * A null argument is ignored. Because the getters copy first, appending a result to itself
     * doubles each list instead of looping: successIds [A, B] becomes [A, B, A, B].
     */
    public void append(RoleMapWriteResult writeResult) {
        if (writeResult != null) {
            this.successIds.addAll(writeResult.getSuccessIds());
            this.invalidIds.addAll(writeResult.getInvalidIds());
            this.insufficientPrivilegesIds.addAll(writeResult.getInsufficientPrivilegesIds());
        }
    }

    /**
     * All three keys are present even when a list is empty, each with an empty list value.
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
     * Every value must be a Long or the cast throws ClassCastException. intValue keeps only the
     * low 32 bits, so 4294967297L becomes 1.
     */
    private static Variant[] toVariantArray(List<TypedValue> tvs){
        List<Variant> variants = Lists.newArrayList();
        for (TypedValue tv : tvs){
            Long typeId = tv.getInstanceType();
            Long value = (Long)tv.getValue();
            Variant variant = new Variant(Type.getType(typeId).valueOf(value.intValue()));
            variants.add(variant);
        }
        return variants.toArray(new Variant[variants.size()]);
    }


    /**
     * The size is only a capacity hint shared by all three lists, and each list starts empty.
     */
    public static RoleMapWriteResult getResultWithExpectedSize(int size) {
        return new RoleMapWriteResult(Lists.<TypedValue> newArrayListWithExpectedSize(size),
                                      Lists.<TypedValue> newArrayListWithExpectedSize(size),
                                      Lists.<TypedValue> newArrayListWithExpectedSize(size));
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Hashes the three lists in the same order that equals checks them.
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
        // Each list is compared null-safely and element by element, so the same identifiers in a
        // different order make the results unequal.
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
            if (other.successIds != null)
                return false;
        } else if (!successIds.equals(other.successIds))
            return false;
        return true;
    }

}
