package com.torneno.suiteapi.content;

import com.google.common.collect.ObjectArrays;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * The security of a content item: per role ("administrators", "authors", "readers",
 * "denyAdministrators") the actors of each kind ("users" and "groups" set on the item,
 * "aggregateUsers" and "aggregateGroups" including the inherited ones), plus the security flags.
 */
public class ContentRoleMap {
  private static final String GROUPS = "groups";
  private static final String ADMINISTRATORS = "administrators";
  private static final String READERS = "readers";

  private final Map<String, Object[]> actors = new HashMap<>();
  private Integer security;
  private Integer aggregateSecurity;

  /**
   * The actors of the kind in the role: a String[] for user kinds, a Long[] for group kinds, empty
   * when there are none.
   */
  public Object[] getActorsInRole(String role, String kind) {
    Object[] found = actors.get(role + "/" + kind);
    return found != null ? found.clone() : kind.toLowerCase().endsWith("users") ? new String[0] : new Long[0];
  }

  public void setActorsInRole(String role, String kind, Object[] newActors) {
    actors.put(role + "/" + kind, newActors.clone());
  }

  public void addActorsToRole(String role, String kind, Object[] more) {
    Set<Object> merged = new LinkedHashSet<>(Arrays.asList(getActorsInRole(role, kind)));
    merged.addAll(Arrays.asList(more));
    setActorsInRole(role, kind, merged.toArray(ObjectArrays.newArray(more, 0)));
  }

  public void removeActorsFromRole(String role, String kind, Object[] less) {
    Set<Object> kept = new LinkedHashSet<>(Arrays.asList(getActorsInRole(role, kind)));
    kept.removeAll(Arrays.asList(less));
    setActorsInRole(role, kind, kept.toArray(ObjectArrays.newArray(less, 0)));
  }

  public void setAdministratorGroups(Long[] groups) {
    setActorsInRole(ADMINISTRATORS, GROUPS, groups);
  }

  public void setReaderGroups(Long[] groups) {
    setActorsInRole(READERS, GROUPS, groups);
  }

  public void addReaderGroups(Long[] groups) {
    addActorsToRole(READERS, GROUPS, groups);
  }

  public Integer getSecurity() {
    return security;
  }

  public void setSecurity(Integer security) {
    this.security = security;
  }

  public Integer getAggregateSecurity() {
    return aggregateSecurity;
  }

  public void setAggregateSecurity(Integer aggregateSecurity) {
    this.aggregateSecurity = aggregateSecurity;
  }
}
