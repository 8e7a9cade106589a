package com.torneno.security.user.service;

import com.torneno.type.refs.GroupRef;

import java.util.Map;

/**
 * The groups of the primary data source.
 */
public interface GroupService {
  /**
   * Adds the groups with those uuids that are missing, and gives each group's reference by uuid.
   */
  Map<String, GroupRef> ensureGroupsExist(String[] groupUuids);
}
