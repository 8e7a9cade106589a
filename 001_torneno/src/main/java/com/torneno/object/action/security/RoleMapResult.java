/*
 * Collects the outcome of reading role maps: the facades and identifiers assigned directly, a
 * second set filled only through addInheritedRoleMapDefinitionFacade, and two lists of ids that
 * were rejected as invalid or for insufficient privileges. Callers create an empty result, either
 * through getResultWithExpectedSize or the deprecated constructor, then add entries one by one,
 * then read them back through the getters or toDictionaryValue. Facade storage, identifier lists
 * and extensions are delegated to two RoleMapDefinitionFacadeListsWithTypedIds holders.
 * combineRoleMapResults concatenates several results into a new one, and equals and hashCode
 * compare the four held collections.
 */
package com.torneno.object.action.security;

import com.torneno.core.data.Dictionary;
import com.torneno.core.data.DictionaryBuilder;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.cdt.RoleMapDefinitionConstants;
import com.torneno.type.cdt.value.RoleMapDefinition;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class RoleMapResult {
    /**
     * Keys of the dictionary built by toDictionaryValue; they are package-visible so tests can
     * read entries back by the same names.
     */
    @VisibleForTesting
    static final String ROLE_MAPS_KEY = "roleMaps";

    @VisibleForTesting
    static final String INHERITED_ROLE_MAPS_KEY = "inheritedRoleMaps";
    
    @VisibleForTesting
    static final String IDENTIFIERS_KEY = "identifiers";
    
    @VisibleForTesting
    static final String INHERITED_IDENTIFIERS_KEY = "inheritedIdentifiers";

    @VisibleForTesting
    static final String INVALID_IDS_KEY = "invalidIds";

    @VisibleForTesting
    static final String INSUFFICIENT_PRIVILEGES_IDS_KEY = "insufficientPrivilegesIds";

    /**
     * Ids added through addInvalidId, kept in the order they were added; nothing here rejects
     * duplicates.
     */
    private final List<Value> invalidIds;

    private final List<Value> insufficientPrivilegesIds;

    /**
     * Holds the directly added facades together with their identifiers and, where given,
     * extensions; the holder in inheritedFacades has the same shape but only ever receives entries
     * without an extension.
     */
    private final RoleMapDefinitionFacadeListsWithTypedIds definitionFacades;
    
    private final RoleMapDefinitionFacadeListsWithTypedIds inheritedFacades;

    /**
     * Starts with empty growable holders and lists, so the add methods can be called at once.
     */
    @Deprecated
    public RoleMapResult() {
        this(new RoleMapDefinitionFacadeListsWithTypedIds(), new RoleMapDefinitionFacadeListsWithTypedIds(), Lists.<Value> newArrayList(), Lists.<Value> newArrayList());
    }

    /**
     * Stores the given references as they are, so later add calls change the caller's lists; the
     * two id lists must support add.
     */
    public RoleMapResult(RoleMapDefinitionFacadeListsWithTypedIds definitionFacades, RoleMapDefinitionFacadeListsWithTypedIds inheritedFacades, List<Value> invalidIds, List<Value> insufficientPrivilegesIds) {
        this.definitionFacades = definitionFacades;
        this.inheritedFacades = inheritedFacades;
        this.invalidIds = invalidIds;
        this.insufficientPrivilegesIds = insufficientPrivilegesIds;
    }
    
    public void addRoleMapDefinitionFacade(Value identifier, RoleMapDefinitionFacade definitionFacade) {
        definitionFacades.addRoleMapDefinitionFacade(identifier, definitionFacade);
    }
    
    /**
     * Records an extension alongside the facade; only direct facades can carry one, since the
     * inherited add has no extension parameter.
     */
    public void addRoleMapDefinitionFacade(Value identifier, RoleMapDefinitionFacade definitionFacade, String extension) {
        definitionFacades.addRoleMapDefinitionFacade(identifier, definitionFacade, extension);
    }
    
    public void addInheritedRoleMapDefinitionFacade(Value inheritedIdentifier, RoleMapDefinitionFacade inheritedFacade) {
        inheritedFacades.addRoleMapDefinitionFacade(inheritedIdentifier, inheritedFacade);
    }
    
    public void addInvalidId(Value invalidId) {
        invalidIds.add(invalidId);
    }
    
    public void addInsufficientPrivilegesId(Value insufficientPrivilegesId) {
        insufficientPrivilegesIds.add(insufficientPrivilegesId);
    }

    public List<RoleMapDefinitionFacade> getRoleMapDefinitionFacades() {
        return definitionFacades.getRoleMapDefinitionFacades();
    }
    
    public List<RoleMapDefinitionFacade> getInheritedRoleMapDefinitionFacades() {
        return inheritedFacades.getRoleMapDefinitionFacades();
    }
    
    public List<Value> getIdentifiers() {
        return definitionFacades.getIdentifiers();
    }
    
    public List<Value> getInheritedIdentifiers() {
        return inheritedFacades.getIdentifiers();
    }

    /**
     * Returns the field itself, so changes made by the caller show up in this result and in
     * toDictionaryValue.
     */
    public List<Value> getInvalidIds() {
        return invalidIds;
    }

    public List<Value> getInsufficientPrivilegesIds() {
        return insufficientPrivilegesIds;
    }
    
    public Map<Value, RoleMapDefinitionFacade> getIdToFacadeMap() {
        return definitionFacades.getIdToFacadeMap();
    }
    
    public Map<Value, RoleMapDefinitionFacade> getInheritedIdToFacadeMap() {
        return inheritedFacades.getIdToFacadeMap();
    }
    
    /**
     * Extensions exist only for direct facades; there is no inherited counterpart.
     */
    public Map<Value, String> getIdToExtension() {
        return definitionFacades.getIdToExtension();
    }

    /**
     * Reads the current state on every call, so entries added afterwards appear in the next
     * dictionary but not in one built earlier. Each list keeps its insertion order, and empty
     * lists become empty typed lists rather than being left out.
     */
    public Value<Dictionary> toDictionaryValue() {
        Value roleMapsValue = getRoleMapsValue(definitionFacades.getRoleMapDefinitionFacades());
        Value inheritedRoleMapsValue = getRoleMapsValue(inheritedFacades.getRoleMapDefinitionFacades());
        Value identifiersValue = Type.LIST_OF_VARIANT.valueOf(toVariantArray(definitionFacades.getIdentifiers()));
        Value inheritedIdentifiersValue = Type.LIST_OF_VARIANT.valueOf(toVariantArray(inheritedFacades.getIdentifiers()));
        Value invalidIdsValue = Type.LIST_OF_VARIANT.valueOf(toVariantArray(invalidIds));
        Value insufficientPrivilegesValue = Type.LIST_OF_VARIANT.valueOf(toVariantArray(insufficientPrivilegesIds));

        return DictionaryBuilder.builder()
            .put(IDENTIFIERS_KEY, identifiersValue)
            .put(INHERITED_IDENTIFIERS_KEY, inheritedIdentifiersValue)
            .put(ROLE_MAPS_KEY, roleMapsValue)
            .put(INHERITED_ROLE_MAPS_KEY, inheritedRoleMapsValue)
            .put(INVALID_IDS_KEY, invalidIdsValue)
            .put(INSUFFICIENT_PRIVILEGES_IDS_KEY, insufficientPrivilegesValue)
            .buildValue();
    }

    /**
     * Converts facades to a typed list of role map definition records by taking each facade's
     * value and then the record inside it. Order is preserved: facades A and B give records A and
     * B in that order.
     */
    private static Value getRoleMapsValue(List<RoleMapDefinitionFacade> facades) {
        List<Value> roleMapDefinitionValues = Lists.newArrayListWithCapacity(facades.size());
        for (RoleMapDefinitionFacade facade : facades) {
            roleMapDefinitionValues.add(facade.getValue());
        }
        
        List<com.torneno.core.data.Record> roleMapDefinitionRecords = Lists.newArrayListWithCapacity(facades.size());
        for (Value roleMapDefinitionValue : roleMapDefinitionValues) {
            // Each facade value must wrap a Record; any other content makes this cast throw
            // ClassCastException.
            roleMapDefinitionRecords.add((com.torneno.core.data.Record) roleMapDefinitionValue.getValue());
        }

        // Builds the list type of the definition type and then looks the Type up again by that
        // list type's id, so valueOf runs on the registered list type.
        Long roleMapDefinitionListTypeId = Type.getType(RoleMapDefinitionConstants.QNAME).listOf().getTypeId();
        Type roleMapDefinitionListType = Type.getType(roleMapDefinitionListTypeId);
        Value roleMapsValue = roleMapDefinitionListType.valueOf(roleMapDefinitionRecords.toArray(new com.torneno.core.data.Record[roleMapDefinitionRecords.size()]));
        return roleMapsValue;
    }
    
    /**
     * Wraps each value as a Variant at the same index, so the identifier lists keep their order in
     * the dictionary.
     */
    private static Variant[] toVariantArray(List<Value> values) {
        Variant[] variants = new Variant[values.size()];
        int index = 0;
        for (Value value : values) {
            variants[index++] = Variant.toVariant(value);
        }
        return variants;
    }

    private static final Function<RoleMapDefinitionFacade, RoleMapDefinition> TO_ROLE_MAP_DEFINITION = new Function<RoleMapDefinitionFacade, RoleMapDefinition>() {
        @Override
        public RoleMapDefinition apply(RoleMapDefinitionFacade facade) {
            return facade.build();
        }
    };
    
    /**
     * Iterables.transform is lazy, so copying into a new list runs each facade's build exactly
     * once, here and in order.
     */
    private static List<RoleMapDefinition> getDefinitions(List<RoleMapDefinitionFacade> facades) {
        Iterable<RoleMapDefinition> iterable = Iterables.transform(facades, TO_ROLE_MAP_DEFINITION);
        return Lists.newArrayList(iterable);
    }

    /**
     * Merges the results by concatenation, keeping the iteration order of the collection and the
     * order within each result. For example, results with 2 and 3 direct facades give a result
     * with 5 facades: the first result's two, then the second's three. An empty collection gives a
     * result whose lists are all empty.
     */
    public static RoleMapResult combineRoleMapResults(Collection<RoleMapResult> roleMapResults) {
        // The first pass only sums sizes so that each merged list is allocated once with the exact
        // capacity; the second pass copies the entries.
        int definitionFacadeCount = 0;
        int inheritedFacadeCount = 0;
        int identifierCount = 0;
        int inheritedIdentifierCount = 0;
        int insufficientPrivilegesCount = 0;
        int invalidIdCount = 0;
        int preferredEditorSum = 0;
        int extensionSum = 0;

        for (RoleMapResult roleMapResult : roleMapResults) {
            definitionFacadeCount += roleMapResult.definitionFacades.getRoleMapDefinitionFacades().size();
            inheritedFacadeCount += roleMapResult.inheritedFacades.getRoleMapDefinitionFacades().size();
            identifierCount += roleMapResult.definitionFacades.getIdentifiers().size();
            inheritedIdentifierCount += roleMapResult.inheritedFacades.getIdentifiers().size();
            insufficientPrivilegesCount += roleMapResult.insufficientPrivilegesIds.size();
            invalidIdCount += roleMapResult.invalidIds.size();
            extensionSum += roleMapResult.definitionFacades.getExtensions().size();
        }

        List<RoleMapDefinitionFacade> definitionFacades = Lists.newArrayListWithCapacity(definitionFacadeCount);
        List<RoleMapDefinitionFacade> inheritedFacades = Lists.newArrayListWithCapacity(inheritedFacadeCount);
        List<Value> identifiers = Lists.newArrayListWithCapacity(identifierCount);
        List<Value> inheritedIdentifiers = Lists.newArrayListWithCapacity(inheritedIdentifierCount);
        List<Value> insufficientPrivilegesIds = Lists.newArrayListWithCapacity(insufficientPrivilegesCount);
        List<Value> invalidIds = Lists.newArrayListWithCapacity(invalidIdCount);
        List<String> extensions = Lists.newArrayListWithCapacity(extensionSum);

        for (RoleMapResult roleMapResult : roleMapResults) {
            definitionFacades.addAll(roleMapResult.definitionFacades.getRoleMapDefinitionFacades());
            inheritedFacades.addAll(roleMapResult.inheritedFacades.getRoleMapDefinitionFacades());
            identifiers.addAll(roleMapResult.definitionFacades.getIdentifiers());
            inheritedIdentifiers.addAll(roleMapResult.inheritedFacades.getIdentifiers());
            insufficientPrivilegesIds.addAll(roleMapResult.insufficientPrivilegesIds);
            invalidIds.addAll(roleMapResult.invalidIds);
            extensions.addAll(roleMapResult.definitionFacades.getExtensions());
        }

        // The inherited holder is built without extensions, matching how inherited entries are
        // added.
        RoleMapResult returnedRoleMapResult = new RoleMapResult(new RoleMapDefinitionFacadeListsWithTypedIds(definitionFacades, identifiers, extensions), new RoleMapDefinitionFacadeListsWithTypedIds(inheritedFacades, inheritedIdentifiers), invalidIds, insufficientPrivilegesIds);
        return returnedRoleMapResult;
    }

    /**
     * Presizes every list for about size entries; this only avoids regrowth and does not cap how
     * many can be added.
     */
    public static RoleMapResult getResultWithExpectedSize(int size) {
        return new RoleMapResult(RoleMapDefinitionFacadeListsWithTypedIds.getRoleMapDefinitionFacadeListsWithTypedIds(size), RoleMapDefinitionFacadeListsWithTypedIds.getRoleMapDefinitionFacadeListsWithTypedIds(size), Lists.<Value> newArrayListWithExpectedSize(size),
                Lists.<Value> newArrayListWithExpectedSize(size));
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Uses the same four fields as equals, so equal results have equal hash codes; since the
        // lists are mutable, the hash changes when entries are added.
        result = prime * result + ((definitionFacades == null) ? 0 : definitionFacades.hashCode());
        result = prime * result + ((inheritedFacades == null) ? 0 : inheritedFacades.hashCode());
        result = prime * result + ((insufficientPrivilegesIds == null) ? 0 : insufficientPrivilegesIds.hashCode());
        result = prime * result + ((invalidIds == null) ? 0 : invalidIds.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Compares exact classes, so a subclass instance never equals a plain RoleMapResult.
        if (obj == null || (getClass() != obj.getClass())) {
            return false;
        }
        
        RoleMapResult other = (RoleMapResult) obj;
        
        return
            Objects.equals(definitionFacades, other.definitionFacades) &&
            Objects.equals(inheritedFacades, other.inheritedFacades) &&
            Objects.equals(insufficientPrivilegesIds, other.insufficientPrivilegesIds) &&
            Objects.equals(invalidIds, other.invalidIds);
    }

    @Override
    public String toString() {
		// Prints only the direct facades, identifiers and the two id lists; inherited entries and
		// extensions are left out.
		return "RoleMapResult [definitionFacades=" + definitionFacades.getRoleMapDefinitionFacades() + ", identifiers="
		        + definitionFacades.getIdentifiers() + ", invalidIds=" + invalidIds + ", insufficientPrivilegesIds="
		        + insufficientPrivilegesIds + "]";
    }
}
