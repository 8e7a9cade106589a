/*
 * Keeps role map facades together with the identifier value of the object each belongs to and an
 * optional extension string. They are held in three parallel lists, where index i of each list
 * describes the same object. Entries are appended through addRoleMapDefinitionFacade and read back
 * either as the raw lists or as identifier-keyed maps. Lists passed to a constructor are stored
 * and returned as they are, not copied, so outside changes affect this object and must keep the
 * three lengths equal.
 */
package com.torneno.object.action.security;

import com.torneno.core.expr.portable.Value;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class RoleMapDefinitionFacadeListsWithTypedIds {
  private final List<RoleMapDefinitionFacade> definitionFacades;
  private final List<Value> identifierTvs;
  private final List<String> extensions;

  public RoleMapDefinitionFacadeListsWithTypedIds(){
    this(Lists.newArrayList(), Lists.newArrayList(), Lists.newArrayList());
  }

  public RoleMapDefinitionFacadeListsWithTypedIds(List<RoleMapDefinitionFacade> definitionFacades,
                                                  List<Value> identifierTvs){
    // Fills extensions with one null per identifier so that all three lists start at the same
    // length. The nCopies result is fixed-size, so it is wrapped in an ArrayList to let later adds
    // append.
    this(definitionFacades, identifierTvs, Lists.newArrayList(Collections.nCopies(identifierTvs.size(), (String) null)));
  }

  public RoleMapDefinitionFacadeListsWithTypedIds(List<RoleMapDefinitionFacade> definitionFacades,
                                                  List<Value> identifierTvs, List<String> extensions){
    this.definitionFacades = definitionFacades;
    this.identifierTvs = identifierTvs;
    this.extensions = extensions;
  }

  /**
   * Presizes all three lists for the expected count; they still start empty and can grow past
   * size.
   */
  public static RoleMapDefinitionFacadeListsWithTypedIds getRoleMapDefinitionFacadeListsWithTypedIds(int size) {
    return new RoleMapDefinitionFacadeListsWithTypedIds(Lists.newArrayListWithExpectedSize(size),
        Lists.newArrayListWithExpectedSize(size), Lists.newArrayListWithExpectedSize(size));
  }

  /**
   * Adds the values to the corresponding lists, in order
   */
  public void addRoleMapDefinitionFacade(Value identifierTv, RoleMapDefinitionFacade definitionFacade){
    addRoleMapDefinitionFacade(identifierTv, definitionFacade, null);
  }

  /**
   * Adds the values to the corresponding lists, in order. Extensions can be used to keep track of extra data related
   * to the object to which the identifier is inserted, but does not have to.
   */
  public void addRoleMapDefinitionFacade(Value identifierTv, RoleMapDefinitionFacade definitionFacade,
                                         String extension){
    // Appending to all three lists on every call, a null extension included, is what keeps index i
    // aligned across them.
    identifierTvs.add(identifierTv);
    definitionFacades.add(definitionFacade);
    extensions.add(extension);
  }

  /**
   * Counts identifiers, which matches the facade and extension counts as long as the lists stay
   * aligned.
   */
  public int size(){
    return identifierTvs.size();
  }

  /**
   * Returns the live list, so changes made through it affect this object.
   */
  public List<RoleMapDefinitionFacade> getRoleMapDefinitionFacades(){
    return definitionFacades;
  }

  public List<Value> getIdentifiers(){
    return identifierTvs;
  }

  public List<String> getExtensions(){
    return extensions;
  }

  /**
   * Method to be used when an output of identifier to role map definition facade is needed.
   * @return a map (id to facade)
   */
  public Map<Value, RoleMapDefinitionFacade> getIdToFacadeMap(){
    return getIdToFacadeMap(identifierTvs, definitionFacades);
  }

  /**
   * Method to be used when an output of identifier to extensions is needed.
   * @return a map (id to extension) or null if extensions is null
   */
  public Map<Value, String> getIdToExtension() {
    // Only the three-argument constructor can leave extensions null.
    if (Objects.isNull(extensions)) {
      return null;
    }
    return getIdToStringProperties(identifierTvs, extensions);
  }

  /**
   * Walks by identifier index, so stringProps needs at least as many elements as there are
   * identifiers. A repeated identifier keeps the value at its last position, which makes the map
   * smaller than size(). Null extensions are stored as null values.
   */
  private static Map<Value, String> getIdToStringProperties(List<Value> identifiers, List<String> stringProps) {
    final int identifiersSize = identifiers.size();
    Map<Value, String> map = Maps.newHashMapWithExpectedSize(identifiersSize);
    for(int i = 0; i < identifiersSize; ++i){
      map.put(identifiers.get(i), stringProps.get(i));
    }
    return map;
  }

  /**
   * Pairs identifiers and facades by index in the same way; a later duplicate identifier replaces
   * the earlier facade.
   */
  private static Map<Value, RoleMapDefinitionFacade> getIdToFacadeMap(List<Value> identifiers, List<RoleMapDefinitionFacade> facades) {
    final int identifiersSize = identifiers.size();
    Map<Value, RoleMapDefinitionFacade> map = Maps.newHashMapWithExpectedSize(identifiersSize);
    for(int i = 0; i < identifiersSize; ++i){
      map.put(identifiers.get(i), facades.get(i));
    }
    return map;
  }

  /**
   * Covers all three lists, and list equality depends on element order, so the same entries added
   * in another order give a different hash and are not equal.
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((definitionFacades == null) ? 0 : definitionFacades.hashCode());
    result = prime * result + ((identifierTvs == null) ? 0 : identifierTvs.hashCode());
    result = prime * result + ((extensions == null) ? 0 : extensions.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null || getClass() != obj.getClass())
      return false;
    final RoleMapDefinitionFacadeListsWithTypedIds other = (RoleMapDefinitionFacadeListsWithTypedIds) obj;
    return Objects.equals(definitionFacades, other.definitionFacades) &&
        Objects.equals(identifierTvs, other.identifierTvs) &&
        Objects.equals(extensions, other.extensions);
  }

  @Override
  public String toString() {
    return "RoleMapResult [definitionFacades=" + definitionFacades + ", identifierTvs=" + identifierTvs + ", extensions=" + extensions + "]";
  }
}
