/*
 * Turns a caller's list of requested object properties into three views: the list as requested,
 * the properties that map to a backend column, and those backend column names in the same order.
 * The static factory is the only way to build an instance. It first adds the properties the edit
 * link relies on, then drops any property with no backend name, and finally maps what is left to
 * column names. Instances are value objects: equality and hash code cover all three lists, and
 * list order counts.
 */
package com.torneno.object;

import com.torneno.core.expr.server.fn.object.ObjectPropertyName;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.List;
import java.util.Set;

public class EntityProperties {

  /**
   * The caller's list itself, including any entries the factory added to it.
   */
  private final List<ObjectPropertyName> objectPropertyNameList;
  /**
   * Can be the very same list object as objectPropertyNameList when every property has a backend
   * name.
   */
  private final List<ObjectPropertyName> filteredObjectPropertyNameList;
  /**
   * Parallel to filteredObjectPropertyNameList: element i is the backend name of property i.
   */
  private final List<String> entityColumnNameList;
  private static final Set<ObjectPropertyName> ROLE_PROPERTY_NAMES = Sets.newHashSet(ObjectPropertyName.CAN_ADMIN,
      ObjectPropertyName.CAN_EDIT, ObjectPropertyName.CAN_AUDIT, ObjectPropertyName.CAN_VIEW);

  private EntityProperties(List<ObjectPropertyName> objectPropertyNameList, List<ObjectPropertyName> filteredObjectPropertyNameList, List<String> entityColumnNameList ) {
    this.objectPropertyNameList = objectPropertyNameList;
    this.filteredObjectPropertyNameList = filteredObjectPropertyNameList;
    this.entityColumnNameList = entityColumnNameList;
  }

  public List<ObjectPropertyName> getObjectPropertyNameList() {
    return objectPropertyNameList;
  }

  public List<ObjectPropertyName> getFilteredObjectPropertyNameList() {
    return filteredObjectPropertyNameList;
  }

  public List<String> getEntityColumnNameList() {
    return entityColumnNameList;
  }

  /**
   * Checks the unfiltered list, so a role property counts even if it has no backend column.
   */
  public boolean containsRoleProperty() {
    return !Collections.disjoint(objectPropertyNameList, ROLE_PROPERTY_NAMES);
  }

  @Override
  public String toString() {
    return "EntityProperties [objectPropertyNameList=" + objectPropertyNameList + ", filteredObjectPropertyNameList="
        + filteredObjectPropertyNameList + ", entityColumnNameList=" + entityColumnNameList + "]";
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((entityColumnNameList == null) ? 0 : entityColumnNameList.hashCode());
    result = prime * result + ((filteredObjectPropertyNameList == null) ? 0 : filteredObjectPropertyNameList.hashCode());
    result = prime * result + ((objectPropertyNameList == null) ? 0 : objectPropertyNameList.hashCode());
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
    EntityProperties other = (EntityProperties) obj;
    if (entityColumnNameList == null) {
      if (other.entityColumnNameList != null) {
        return false;
      }
    } else if (!entityColumnNameList.equals(other.entityColumnNameList)) {
      return false;
    }
    if (filteredObjectPropertyNameList == null) {
      if (other.filteredObjectPropertyNameList != null) {
        return false;
      }
    } else if (!filteredObjectPropertyNameList.equals(other.filteredObjectPropertyNameList)) {
      return false;
    }
    if (objectPropertyNameList == null) {
      if (other.objectPropertyNameList != null) {
        return false;
      }
    } else if (!objectPropertyNameList.equals(other.objectPropertyNameList)) {
      return false;
    }
    return true;
  }

  /**
   * Order matters: validation adds properties before filtering, so the added ones are also checked
   * for a backend name.
   */
  public static EntityProperties getEntityProperties(List<ObjectPropertyName> objectPropertyNameList) {
    List<ObjectPropertyName> filteredObjectPropertyNames = filterBackendProperties(validateProperties(objectPropertyNameList));
    List<String> backendPropertyNames = getBackendPropertyNames(filteredObjectPropertyNames);
    return new EntityProperties(objectPropertyNameList, filteredObjectPropertyNames, backendPropertyNames);

  }

  /**
   * Adds to the caller's list in place. For example, [CAN_VIEW, EDIT_LINK] becomes [CAN_VIEW,
   * EDIT_LINK, NAME, ID, UUID], and nothing is added twice.
   */
  private static List<ObjectPropertyName> validateProperties(List<ObjectPropertyName> propertiesList) {
    if (propertiesList.contains(ObjectPropertyName.EDIT_LINK)) {
      if (!propertiesList.contains(ObjectPropertyName.NAME)) {
        propertiesList.add(ObjectPropertyName.NAME);
      }
      if (!propertiesList.contains(ObjectPropertyName.ID)) {
        propertiesList.add(ObjectPropertyName.ID);
      }
      if (!propertiesList.contains(ObjectPropertyName.UUID)) {
        propertiesList.add(ObjectPropertyName.UUID);
      }
    }
    return propertiesList;
  }

  private static List<String> getBackendPropertyNames(List<ObjectPropertyName> filteredObjectPropertyNames) {
    List<String> filteredBackendPropertyNames = Lists.newArrayListWithCapacity(filteredObjectPropertyNames.size());
    for (ObjectPropertyName property : filteredObjectPropertyNames) {
      filteredBackendPropertyNames.add(property.getBackendPropertyName());
    }
    return filteredBackendPropertyNames;
  }

  /**
   * Copies only when needed: it scans for the first property with no backend name, and only then
   * builds a new list without all such properties. Otherwise it returns the input as is.
   */
  private static List<ObjectPropertyName> filterBackendProperties(List<ObjectPropertyName> properties) {
    for (ObjectPropertyName examineProperty : properties) {
      if (examineProperty.getBackendPropertyName() == null) {
        List<ObjectPropertyName> filteredObjectPropertyNames = Lists.newArrayListWithCapacity(properties.size());
        for (ObjectPropertyName property : properties) {
          if (property.getBackendPropertyName() != null) {
            filteredObjectPropertyNames.add(property);
          }
        }
        return filteredObjectPropertyNames;
      }
    }
    return properties;
  }
}
