/*
 * Gathers the outcome of a role-map lookup. It holds two facade groups, direct and inherited, each
 * with its identifiers, plus flat lists of identifiers found invalid or lacking privileges.
 * Callers fill a result through the add methods, usually after presizing it with
 * getResultWithExpectedSize. Several results can be merged with combineRoleMapResults.
 * toDictionaryValue then turns the whole result into a dictionary of six lists keyed by the
 * constants below. The getters pass through the live lists held by the wrapper objects, so changes
 * made through them show up in the result and in its dictionary.
 */
package com.torneno.object.action.security;

import com.torneno.core.API;
import com.torneno.core.data.Dictionary;
import com.torneno.core.data.DictionaryBuilder;
import com.torneno.core.data.Record;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.cdt.RoleMapDefinition;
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
     * These dictionary key names appear in the output of toDictionaryValue; changing one changes
     * what readers of that dictionary must look up.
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

    private final List<TypedValue> invalidIdTvs;
    private final List<TypedValue> insufficientPrivilegesIdTvs;

    /**
     * Only this direct group is given preferred editors and extensions; the inherited group is
     * always added to through the two-argument form.
     */
    private final RoleMapDefinitionFacadeListsWithTypedIds definitionFacades;
    private final RoleMapDefinitionFacadeListsWithTypedIds inheritedFacades;

    /**
     * Deprecated no arg ctor.
     *
     * Please use  {@link #RoleMapResult(RoleMapDefinitionFacadeListsWithTypedIds, RoleMapDefinitionFacadeListsWithTypedIds, List, List)} instead.
     */
    @Deprecated
    public RoleMapResult() {
        this(new RoleMapDefinitionFacadeListsWithTypedIds(), new RoleMapDefinitionFacadeListsWithTypedIds(), Lists
                .<TypedValue> newArrayList(), Lists.<TypedValue> newArrayList());
    }

    public RoleMapResult(final RoleMapDefinitionFacadeListsWithTypedIds definitionFacades,
            final RoleMapDefinitionFacadeListsWithTypedIds inheritedFacades, final List<TypedValue> invalidIdTvs,
            final List<TypedValue> insufficientPrivilegesIdTvs) {
        this.definitionFacades = definitionFacades;
        this.inheritedFacades = inheritedFacades;
        this.invalidIdTvs = invalidIdTvs;
        this.insufficientPrivilegesIdTvs = insufficientPrivilegesIdTvs;
    }

    public void addRoleMapDefinitionFacade(TypedValue identifierTv, RoleMapDefinitionFacade definitionFacade) {
        this.definitionFacades.addRoleMapDefinitionFacade(identifierTv, definitionFacade);
    }

    public void addRoleMapDefinitionFacade(TypedValue identifierTv, RoleMapDefinitionFacade definitionFacade, String preferredEditor,
            String extension) {
        this.definitionFacades.addRoleMapDefinitionFacade(identifierTv, definitionFacade, preferredEditor, extension);
    }

    /**
     * The two-argument add stores null editor and extension entries in the inherited group,
     * keeping its four lists the same length.
     */
    public void addInheritedRoleMapDefinitionFacade(TypedValue inheritedIdentifierTv, RoleMapDefinitionFacade inheritedFacade) {
        this.inheritedFacades.addRoleMapDefinitionFacade(inheritedIdentifierTv, inheritedFacade);
    }

    public void addInvalidId(TypedValue invalidIdTv) {
        invalidIdTvs.add(invalidIdTv);
    }

    public void addInsufficientPrivilegesId(TypedValue insufficientPrivilegesIdTv) {
        insufficientPrivilegesIdTvs.add(insufficientPrivilegesIdTv);
    }

    public List<RoleMapDefinitionFacade> getRoleMapDefinitionFacades() {
        return definitionFacades.getRoleMapDefinitionFacades();
    }

    public List<RoleMapDefinitionFacade> getInheritedRoleMapDefinitionFacades() {
        return inheritedFacades.getRoleMapDefinitionFacades();
    }

    public List<TypedValue> getIdentifiers() {
        return definitionFacades.getIdentifiers();
    }

    public List<TypedValue> getInheritedIdentifiers() {
        return inheritedFacades.getIdentifiers();
    }

    public List<TypedValue> getInvalidIds() {
        return invalidIdTvs;
    }

    public List<TypedValue> getInsufficientPrivilegesIds() {
        return insufficientPrivilegesIdTvs;
    }

    public Map<TypedValue, RoleMapDefinitionFacade> getIdToFacadeMap() {
        return definitionFacades.getIdToFacadeMap();
    }
    public Map<TypedValue, RoleMapDefinitionFacade> getInheritedIdToFacadeMap() {
        return inheritedFacades.getIdToFacadeMap();
    }

    /**
     * Covers direct facades only; inherited entries never contribute an editor or an extension
     * here.
     */
    public Map<TypedValue, String> getIdToPreferredEditor() {
        return definitionFacades.getIdToPreferredEditor();
    }

    public Map<TypedValue, String> getIdToExtension() {
        return definitionFacades.getIdToExtension();
    }

    public RoleMapResult removeUsersFromRoleMaps(List<String> usernames) {
        // Mutates each direct facade in place and leaves inherited facades untouched. It returns
        // this rather than a copy, so the caller's original result is changed too.
        definitionFacades.getRoleMapDefinitionFacades().forEach(f -> f.removeUsers(usernames));
        return this;
    }

    /**
     * Builds each list first, then puts all six into one dictionary. Empty lists still produce
     * their keys, each with an empty list value.
     */
    public Value<Dictionary> toDictionaryValue(TypeService ts) {

        // Each facade is built into a RoleMapDefinition here, so every call to this method builds
        // fresh definitions from the facades' current state.
        Value roleMapsValue = getRoleMapsValue(definitionFacades.getRoleMapDefinitionFacades(), ts);
        Value inheritedRoleMapsValue = getRoleMapsValue(inheritedFacades.getRoleMapDefinitionFacades(), ts);
        // Identifiers become variants through toVariantArray, so each identifier's value must be a
        // Long.
        Value identifiersValue = Type.LIST_OF_VARIANT.valueOf(toVariantArray(definitionFacades.getIdentifiers()));
        Value inheritedIdentifiersValue = Type.LIST_OF_VARIANT.valueOf(toVariantArray(inheritedFacades.getIdentifiers()));
        Value invalidIdsValue = Type.LIST_OF_VARIANT.valueOf(toVariantArray(invalidIdTvs));
        Value insufficientPrivilegesValue = Type.LIST_OF_VARIANT.valueOf(toVariantArray(insufficientPrivilegesIdTvs));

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
     * Converts facades to a typed list value in four steps. It builds each definition, turns each
     * into a TypedValue, converts them all in one API.typedValueToValue call, and unwraps each
     * result as a Record. The cast to Record requires every converted value to hold a record. An
     * empty facade list gives an empty list of the role-map type.
     */
    private static Value getRoleMapsValue(final List<RoleMapDefinitionFacade> facades, final TypeService typeService) {
        List<RoleMapDefinition> roleMapDefinitions = getDefinitions(facades);
        List<TypedValue> roleMapDefinitionTvs = Lists.newArrayListWithCapacity(roleMapDefinitions.size());
        for (RoleMapDefinition roleMapDefinition : roleMapDefinitions) {
            roleMapDefinitionTvs.add(roleMapDefinition.toTypedValue());
        }

        Value[] roleMapDefinitionValues = API.typedValueToValue(roleMapDefinitionTvs.toArray(new TypedValue[roleMapDefinitionTvs.size()]));
        List<Record> roleMapDefinitionRecords = Lists.newArrayListWithCapacity(roleMapDefinitionValues.length);
        for (Value roleMapDefinitionValue : roleMapDefinitionValues) {
            roleMapDefinitionRecords.add((Record) roleMapDefinitionValue.getValue());
        }
        // Resolves the list-of-RoleMapDefinition type by its id, so the returned value carries
        // that list type rather than a generic one.
        Long roleMapDefinitionListTypeId = Type.getType(RoleMapDefinition.QNAME).listOf().getTypeId();
        Type roleMapDefinitionListType = Type.getType(roleMapDefinitionListTypeId);
        return roleMapDefinitionListType.valueOf(roleMapDefinitionRecords.toArray(new Record[roleMapDefinitionRecords.size()]));
    }

    /**
     * Every value must be a Long or the cast throws ClassCastException. intValue keeps only the
     * low 32 bits, so 4294967297L becomes 1. Each number is then wrapped as a value of the
     * identifier's own instance type inside a Variant.
     */
    private static Variant[] toVariantArray(List<TypedValue> tvs) {
        Variant[] variants = new Variant[tvs.size()];
        int index = 0;
        for (TypedValue tv : tvs){
            variants[index++] = new Variant(Type.getType(tv.getInstanceType()).valueOf(((Long)tv.getValue()).intValue()));
        }
        return variants;
    }

    /**
     * A raw Function is used here so that Iterables.transform can map facades to definitions
     * without a generic cast at the call site.
     */
    private static final Function TO_ROLE_MAP_DEFINITION = new Function<RoleMapDefinitionFacade, RoleMapDefinition>() {
        @Override
        public RoleMapDefinition apply(RoleMapDefinitionFacade facade) {
            return facade.build();
        }
    };

    private static List<RoleMapDefinition> getDefinitions(final List<RoleMapDefinitionFacade> facades) {
        // Iterables.transform is lazy; copying it into a new list runs build once per facade, so
        // later passes over the list do not build again.
        Iterable<RoleMapDefinition> iterable = Iterables.transform(facades, TO_ROLE_MAP_DEFINITION);
        return Lists.newArrayList(iterable);
    }

    /**
     * Merges in two passes. The first sums each list's size so every output list is allocated
     * once; the second appends entries in the collection's iteration order. For example, results
     * holding 2 and 3 direct facades yield 5 facades in that order. An empty collection yields a
     * result whose lists are all empty.
     */
    public static RoleMapResult combineRoleMapResults(Collection<RoleMapResult> roleMapResults) {
        int df = 0; int ifs = 0; int it = 0; int iit = 0; int ipit = 0; int invit = 0; int preferredEditorSum = 0; int extensionSum = 0;
        for (RoleMapResult roleMapResult : roleMapResults) {
            df += roleMapResult.definitionFacades.getRoleMapDefinitionFacades().size();
            ifs += roleMapResult.inheritedFacades.getRoleMapDefinitionFacades().size();
            it += roleMapResult.definitionFacades.getIdentifiers().size();
            iit += roleMapResult.inheritedFacades.getIdentifiers().size();
            ipit += roleMapResult.insufficientPrivilegesIdTvs.size();
            invit += roleMapResult.invalidIdTvs.size();
            // Editor and extension totals come from the direct group only, matching the lists that
            // are carried over below.
            preferredEditorSum += roleMapResult.definitionFacades.getPreferredEditors().size();
            extensionSum += roleMapResult.definitionFacades.getExtensions().size();
        }

        List<RoleMapDefinitionFacade> definitionFacades = Lists.newArrayListWithCapacity(df);
        List<RoleMapDefinitionFacade> inheritedFacades = Lists.newArrayListWithCapacity(ifs);
        List<TypedValue> identifierTvs = Lists.newArrayListWithCapacity(it);
        List<TypedValue> inheritedIdentifierTvs = Lists.newArrayListWithCapacity(iit);
        List<TypedValue> insufficientPrivilegesIdTvs = Lists.newArrayListWithCapacity(ipit);
        List<TypedValue> invalidIdTvs = Lists.newArrayListWithCapacity(invit);
        List<String> preferredEditors = Lists.newArrayListWithCapacity(preferredEditorSum);
        List<String> extensions = Lists.newArrayListWithCapacity(extensionSum);

        for (RoleMapResult roleMapResult : roleMapResults) {
            definitionFacades.addAll(roleMapResult.definitionFacades.getRoleMapDefinitionFacades());
            inheritedFacades.addAll(roleMapResult.inheritedFacades.getRoleMapDefinitionFacades());
            identifierTvs.addAll(roleMapResult.definitionFacades.getIdentifiers());
            inheritedIdentifierTvs.addAll(roleMapResult.inheritedFacades.getIdentifiers());
            insufficientPrivilegesIdTvs.addAll(roleMapResult.insufficientPrivilegesIdTvs);
            invalidIdTvs.addAll(roleMapResult.invalidIdTvs);
            preferredEditors.addAll(roleMapResult.definitionFacades.getPreferredEditors());
            extensions.addAll(roleMapResult.definitionFacades.getExtensions());
        }

        // The inherited wrapper uses the two-list constructor, so its editors and extensions
        // become one null per inherited identifier rather than any values the inputs held.
        RoleMapResult returnedRoleMapResult = new RoleMapResult(
            new RoleMapDefinitionFacadeListsWithTypedIds(definitionFacades, identifierTvs, preferredEditors, extensions),
            new RoleMapDefinitionFacadeListsWithTypedIds(inheritedFacades, inheritedIdentifierTvs), invalidIdTvs,
            insufficientPrivilegesIdTvs);

        return returnedRoleMapResult;
    }

    /**
     * Every list in both groups and both identifier lists gets the same capacity hint, and all of
     * them start empty.
     */
    public static RoleMapResult getResultWithExpectedSize(int size) {
        return new RoleMapResult(RoleMapDefinitionFacadeListsWithTypedIds.getRoleMapDefinitionFacadeListsWithTypedIds(size),
            RoleMapDefinitionFacadeListsWithTypedIds.getRoleMapDefinitionFacadeListsWithTypedIds(size),
            Lists.<TypedValue> newArrayListWithExpectedSize(size), Lists.<TypedValue> newArrayListWithExpectedSize(size));
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Covers all four fields, including both facade groups with their editor and extension
        // lists, in the same order that equals compares them.
        result = prime * result + ((definitionFacades == null) ? 0 : definitionFacades.hashCode());
        result = prime * result + ((inheritedFacades == null) ? 0 : inheritedFacades.hashCode());
        result = prime * result + ((insufficientPrivilegesIdTvs == null) ? 0 : insufficientPrivilegesIdTvs.hashCode());
        result = prime * result + ((invalidIdTvs == null) ? 0 : invalidIdTvs.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        RoleMapResult other = (RoleMapResult) obj;
        return Objects.equals(definitionFacades, other.definitionFacades)
            && Objects.equals(inheritedFacades, other.inheritedFacades)
            && Objects.equals(insufficientPrivilegesIdTvs, other.insufficientPrivilegesIdTvs)
            && Objects.equals(invalidIdTvs,other.invalidIdTvs);
    }

    @Override
    public String toString() {
        // The text covers only the direct facades and identifiers plus the two failure lists;
        // inherited entries, editors and extensions do not appear.
        return "RoleMapResult [definitionFacades=" + definitionFacades.getRoleMapDefinitionFacades() + ", identifierTvs="
                + definitionFacades.getIdentifiers() + ", invalidIdTvs=" + invalidIdTvs + ", insufficientPrivilegesIdTvs="
                + insufficientPrivilegesIdTvs + "]";
    }

}
