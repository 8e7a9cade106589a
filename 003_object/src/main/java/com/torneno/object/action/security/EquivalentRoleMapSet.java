/*
 * Holds one group produced by EquivalentObjectSecurity: a role map facade, the ids that share it,
 * and their sorted type counts. compareTo fixes the order of the ImmutableSortedSet built there.
 * equals and hashCode compare all three fields by value, the array by its contents.
 */
package com.torneno.object.action.security;

import com.torneno.core.data.Dictionary;
import com.torneno.suiteapi.type.TypedValue;

import java.util.Arrays;
import java.util.Objects;
import java.util.Set;

public final class EquivalentRoleMapSet implements Comparable<EquivalentRoleMapSet> {

  private final RoleMapDefinitionFacade facade;
  private final Set<TypedValue> identifiers;
  private final Dictionary[] sortedTypeCounts;

  private EquivalentRoleMapSet(RoleMapDefinitionFacade roleMap, Set<TypedValue> identifiers,
      Dictionary[] sortedTypeCounts) {
    this.facade = roleMap;
    this.identifiers = identifiers;
    this.sortedTypeCounts = sortedTypeCounts;
  }

  public RoleMapDefinitionFacade getFacade() {
    return facade;
  }

  public Set<TypedValue> getIdentifiers() {
    return identifiers;
  }

  /**
   * Only the array is copied, so the Dictionary elements stay shared. getIdentifiers hands out the
   * live set.
   */
  public Dictionary[] getSortedTypeCounts() {
    return Arrays.copyOf(sortedTypeCounts, sortedTypeCounts.length);
  }

  @Override
  public int compareTo(EquivalentRoleMapSet set2) {
    // Larger groups sort first. If this group has 3 ids and set2 has 5, the result is 5 - 3 = 2,
    // which is positive, so this group follows set2.
    int sizeDifference = set2.getIdentifiers().size()-getIdentifiers().size();
    return sizeDifference == 0 ? compareIdentifierSets(set2.getIdentifiers()) : sizeDifference;
  }


  private int compareIdentifierSets(Set<TypedValue> ids1 ) {
    TypedValue max1 = maxId(ids1);
    TypedValue max2 = maxId(getIdentifiers());
    // On equal sizes, the group holding the larger maximum id sorts first, and the larger instance
    // type breaks a tie on value. If set2's maximum value is 40 and this group's is 25, diff is 15
    // and this group comes after.
    int diff = ((Long)max1.getValue()).intValue()-((Long)max2.getValue()).intValue();
    if (diff == 0) {
      diff = max1.getInstanceType().intValue()-max2.getInstanceType().intValue();
    }
    return diff;
  }

  private static TypedValue maxId(Set<TypedValue> idTvs) {
    // The search starts from value 0 and type 0. An empty set, or one whose ids are all negative
    // or are 0 with type 0, therefore returns this fresh TypedValue.
    TypedValue maxIdTv = new TypedValue(0L, 0L);
    Long maxType = 0L;
    Long maxId = 0L;
    for (TypedValue idTv: idTvs) {
      Long id = (Long)idTv.getValue();
      Long instanceType = idTv.getInstanceType();
      if (id > maxId || (id.equals(maxId) && instanceType > maxType)) {
        maxId = id;
        maxType = instanceType;
        maxIdTv = idTv;
      }
    }
    return maxIdTv;

  }

  public static EquivalentRoleMapSet get(RoleMapDefinitionFacade roleMap, Set<TypedValue> identifiers,
      Dictionary[] sortedTypeCounts) {
    return new EquivalentRoleMapSet(roleMap, identifiers, sortedTypeCounts);
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((facade == null) ? 0 : facade.hashCode());
    result = prime * result + ((identifiers == null) ? 0 : identifiers.hashCode());
    result = prime * result + ((sortedTypeCounts == null) ? 0 : Arrays.hashCode(sortedTypeCounts));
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
    EquivalentRoleMapSet other = (EquivalentRoleMapSet) obj;
    return Objects.equals(facade, other.facade) && Objects.equals(identifiers, other.identifiers)
        && Arrays.equals(sortedTypeCounts, other.sortedTypeCounts);
  }

  @Override
  public String toString() {
    return "EquivalentRoleMapSet [facade=" + facade + ", identifiers=" + identifiers + ", type counts="
        + Arrays.toString(sortedTypeCounts) + "]";
  }

}
