/*
 * Holds one group of the directory as mutable properties. The constants are the policy and
 * security map ids that go in the matching fields.
 */
package com.torneno.suiteapi.personalization;

/**
 * A group of the group directory, with its type, policies, parent and creator.
 */
public class Group {
  /**
   * MEMBERPOLICY_CLOSED and MEMBERPOLICY_EXCLUSIVE are values for memberPolicyId, SECURITYMAP_TEAM
   * for securityMapId, and VIEWINGPOLICY_LOW for viewingPolicyId. Several share the value 1, so
   * the field, not the number, tells them apart.
   */
  public static final Long MEMBERPOLICY_CLOSED = 1L;
  public static final Long MEMBERPOLICY_EXCLUSIVE = 2L;
  public static final Long SECURITYMAP_TEAM = 1L;
  public static final Long VIEWINGPOLICY_LOW = 1L;

  private Long id;
  private String uuid;
  private String groupName;
  private String description;
  private Long groupTypeId;
  private Long memberPolicyId;
  private Long securityMapId;
  private Long viewingPolicyId;
  /**
   * Id of the parent group, or null when none is set.
   */
  private Long parentId;
  private String creator;

  public Group() {
  }

  /**
   * Sets only the type and name; id, uuid and the policies stay null until set.
   * GroupService.createGroup returns the id of the stored group as a Long.
   */
  public Group(Long groupTypeId, String groupName) {
    this.groupTypeId = groupTypeId;
    this.groupName = groupName;
  }

  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public String getUuid() {
    return uuid;
  }

  public void setUuid(String uuid) {
    this.uuid = uuid;
  }

  public String getGroupName() {
    return groupName;
  }

  public void setGroupName(String groupName) {
    this.groupName = groupName;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public Long getGroupTypeId() {
    return groupTypeId;
  }

  public void setGroupTypeId(Long groupTypeId) {
    this.groupTypeId = groupTypeId;
  }

  public Long getMemberPolicyId() {
    return memberPolicyId;
  }

  public void setMemberPolicyId(Long memberPolicyId) {
    this.memberPolicyId = memberPolicyId;
  }

  public Long getSecurityMapId() {
    return securityMapId;
  }

  public void setSecurityMapId(Long securityMapId) {
    this.securityMapId = securityMapId;
  }

  public Long getViewingPolicyId() {
    return viewingPolicyId;
  }

  public void setViewingPolicyId(Long viewingPolicyId) {
    this.viewingPolicyId = viewingPolicyId;
  }

  public Long getParentId() {
    return parentId;
  }

  public void setParentId(Long parentId) {
    this.parentId = parentId;
  }

  public String getCreator() {
    return creator;
  }

  public void setCreator(String creator) {
    this.creator = creator;
  }
}
