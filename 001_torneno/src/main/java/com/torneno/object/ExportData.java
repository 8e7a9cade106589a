/*
 * Bundles an exported object with its version uuid, version history and role map. A history list
 * is kept as given, while a history array is copied into a new ArrayList.
 */
package com.torneno.object;

import com.torneno.object.versions.DesignObjectVersion;
import com.torneno.security.acl.RoleMap;
import com.google.common.collect.Lists;

import java.util.List;

public class ExportData <T>{
  
  private T object;
  private List<DesignObjectVersion> history;
  private RoleMap roleMap;
  private String versionUuid;

  public ExportData(T obj, String versionUuid, List<DesignObjectVersion> ve, RoleMap r) {
    this.object = obj;
    this.history = ve;
    this.roleMap = r;
    this.versionUuid = versionUuid;
  }

  public ExportData(T obj, String versionUuid, DesignObjectVersion[] ve, RoleMap r) {
    this.object = obj;
    // A null array fails here, whereas a null list is accepted by the other constructor.
    this.history = Lists.newArrayList(ve);
    this.roleMap = r;
    this.versionUuid = versionUuid;
  }

  public T getObject() {
    return object;
  }

  public List<DesignObjectVersion> getHistory() {
    return history;
  }

  public RoleMap getRoleMap() {
    return roleMap;
  }

  public String getVersionUuid() {
    return versionUuid;
  }
  
}
