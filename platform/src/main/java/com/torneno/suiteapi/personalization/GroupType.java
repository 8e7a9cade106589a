/*
 * Holds one group type as mutable properties. Its id is what Group.groupTypeId refers to, and
 * GroupTypeService looks types up by name or id.
 */
package com.torneno.suiteapi.personalization;

/**
 * A type of group of the group directory.
 */
public class GroupType {
  /**
   * Null until set; createGroupType returns the id of the stored type.
   */
  private Long id;
  private String groupTypeName;
  private String description;
  private String creator;

  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public String getGroupTypeName() {
    return groupTypeName;
  }

  public void setGroupTypeName(String groupTypeName) {
    this.groupTypeName = groupTypeName;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public String getCreator() {
    return creator;
  }

  public void setCreator(String creator) {
    this.creator = creator;
  }
}
