/*
 * Holds four parallel lists where position i pairs one identifier with its facade, preferred
 * editor and extension. The add methods append to all four lists in one call, so the positions
 * stay aligned. The map builders walk the identifier list by index and read the same index from
 * the other list, so every list must be at least as long as the identifiers. The getters return
 * the live lists, so any caller that adds through them must keep all four lengths equal.
 */
package com.torneno.object.action.security;

import com.torneno.suiteapi.type.TypedValue;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class RoleMapDefinitionFacadeListsWithTypedIds {
    private final List<RoleMapDefinitionFacade> definitionFacades;
    private final List<TypedValue> identifierTvs;
    private final List<String> preferredEditors;
    private final List<String> extensions;

    public RoleMapDefinitionFacadeListsWithTypedIds() {
        this(Lists.newArrayList(), Lists.newArrayList(), Lists.newArrayList(), Lists.newArrayList());
    }

    public RoleMapDefinitionFacadeListsWithTypedIds(List<RoleMapDefinitionFacade> definitionFacades, List<TypedValue> identifierTvs) {
        // Supplies one null editor and one null extension per identifier, so three identifiers
        // give two lists of [null, null, null]; the nCopies result is copied into an ArrayList
        // because nCopies is immutable and later add calls would fail on it.
        this(definitionFacades, identifierTvs, Lists.newArrayList(Collections.nCopies(identifierTvs.size(), (String) null)),
            Lists.newArrayList(Collections.nCopies(identifierTvs.size(), (String) null)));
    }

    public RoleMapDefinitionFacadeListsWithTypedIds(List<RoleMapDefinitionFacade> definitionFacades, List<TypedValue> identifierTvs,
            List<String> preferredEditors, List<String> extensions) {
        this.definitionFacades = definitionFacades;
        this.identifierTvs = identifierTvs;
        this.preferredEditors = preferredEditors;
        this.extensions = extensions;
    }

    /**
     * The size is only a capacity hint: all four lists start empty and grow through the add
     * methods.
     */
    public static RoleMapDefinitionFacadeListsWithTypedIds getRoleMapDefinitionFacadeListsWithTypedIds(int size) {
        return new RoleMapDefinitionFacadeListsWithTypedIds(Lists.<RoleMapDefinitionFacade> newArrayListWithExpectedSize(size),
            Lists.<TypedValue> newArrayListWithExpectedSize(size), Lists.<String> newArrayListWithExpectedSize(size),
            Lists.<String> newArrayListWithExpectedSize(size));
    }

    /**
     * Stores null for the editor and the extension so that all four lists still grow by one entry.
     */
    public void addRoleMapDefinitionFacade(TypedValue identifierTv, RoleMapDefinitionFacade definitionFacade) {
        this.addRoleMapDefinitionFacade(identifierTv, definitionFacade, null, null);

    }

    /**
     * All four appends must run together; skipping any one of them shifts every later index in
     * that list against the identifiers.
     */
    public void addRoleMapDefinitionFacade(TypedValue identifierTv, RoleMapDefinitionFacade definitionFacade, String preferredEditor,
            String extension) {
        identifierTvs.add(identifierTv);
        definitionFacades.add(definitionFacade);
        preferredEditors.add(preferredEditor);
        extensions.add(extension);

    }

    public int size()
    {
        // Counts identifiers only and assumes the other three lists have the same length.
        return identifierTvs.size();
    }

    public List<RoleMapDefinitionFacade> getRoleMapDefinitionFacades() {
        return definitionFacades;
    }

    public List<TypedValue> getIdentifiers() {
        return identifierTvs;
    }

    public List<String> getPreferredEditors() {
        return preferredEditors;
    }
    
    public List<String> getExtensions() {
        return extensions;
    }

    public Map<TypedValue, RoleMapDefinitionFacade> getIdToFacadeMap() {
        return getIdToFacadeMap(identifierTvs, definitionFacades);
    }

    public Map<TypedValue, String> getIdToPreferredEditor() {
        // A null list can only come from the four-argument constructor; in that case the caller
        // gets null instead of a map.
        if (Objects.isNull(preferredEditors)) {
            return null;
        }

        return getIdToStringProperties(identifierTvs, preferredEditors);
    }

    public Map<TypedValue, String> getIdToExtension() {
        if (Objects.isNull(extensions)) {
            return null;
        }

        return getIdToStringProperties(identifierTvs, extensions);
    }

    /**
     * Pairs identifiers.get(i) with stringProps.get(i) in a HashMap, so a repeated identifier
     * keeps its last value: ids [A, B, A] with values [x, y, z] give {A=z, B=y}. A value list
     * shorter than the identifiers throws IndexOutOfBoundsException.
     */
    private static Map<TypedValue, String> getIdToStringProperties(List<TypedValue> identifiers, List<String> stringProps) {
        int identifiersSize = identifiers.size();
        Map<TypedValue, String> map = Maps.<TypedValue, String> newHashMapWithExpectedSize(identifiersSize);
        for (int i = 0; i < identifiersSize; i++) {
            map.put(identifiers.get(i), stringProps.get(i));
        }
        return map;
    }

    /**
     * Uses the same index pairing as the string map, so a repeated identifier maps to the facade
     * at its last position.
     */
    private static Map<TypedValue, RoleMapDefinitionFacade> getIdToFacadeMap(List<TypedValue> identifiers,
            List<RoleMapDefinitionFacade> facades) {
        int identifiersSize = identifiers.size();
        Map<TypedValue, RoleMapDefinitionFacade> map = Maps.<TypedValue, RoleMapDefinitionFacade> newHashMapWithExpectedSize(identifiersSize);
        for (int i = 0; i < identifiersSize; i++) {
            map.put(identifiers.get(i), facades.get(i));
        }
        return map;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Hashes the lists in a fixed order, which matches the fields that equals compares.
        result = prime * result + ((definitionFacades == null) ? 0 : definitionFacades.hashCode());
        result = prime * result + ((identifierTvs == null) ? 0 : identifierTvs.hashCode());
        result = prime * result + ((preferredEditors == null) ? 0 : preferredEditors.hashCode());
        result = prime * result + ((extensions == null) ? 0 : extensions.hashCode());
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
        RoleMapDefinitionFacadeListsWithTypedIds other = (RoleMapDefinitionFacadeListsWithTypedIds) obj;
        // List equality is element-wise and depends on order, so the same entries added in a
        // different order are not equal.
        return Objects.equals(definitionFacades, other.definitionFacades) && Objects.equals(identifierTvs, other.identifierTvs)
                && Objects.equals(preferredEditors, other.preferredEditors)
                && Objects.equals(extensions, other.extensions);
    }

    @Override
    public String toString() {
        return "RoleMapResult [definitionFacades=" + definitionFacades + ", identifierTvs=" + identifierTvs + ", preferredEditors="
                + preferredEditors + ", extensions=" + extensions + ']';
    }
}
