/*
 * Renames the quick app's collaborators group after the app and replaces its direct member groups
 * and users with the collaborators listed in the request DTO. invoke looks up the group by UUID,
 * records its old name, description and memberships on the instance, and then changes it through
 * the group service. revert restores whatever was recorded, so a failure partway through invoke
 * undoes only the steps that ran. No persist flag is set, because these changes go straight
 * through the group service.
 */
package com.torneno.object.quickapps.operations.update;

import com.torneno.ag.GroupAndDirectReferences;
import com.torneno.object.quickapps.QuickAppServices;
import com.torneno.object.quickapps.TemplateKeys;
import com.torneno.object.quickapps.backend.QuickApp;
import com.torneno.object.quickapps.operations.Operation;
import com.torneno.object.quickapps.operations.OperationContext;
import com.torneno.object.quickapps.operations.QuickAppUniqueNameUtils;
import com.torneno.suiteapi.personalization.Group;
import com.torneno.suiteapi.personalization.GroupService;
import com.torneno.type.cdt.QuickAppsDtoQuickApp;
import com.torneno.type.refs.UserOrGroup;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;

public class UpdateGroupsOperation implements Operation {

  private QuickAppServices services;
  /**
   * The fields below hold the group's state before invoke, for revert; all of them stay null until
   * invoke reaches them.
   */
  private String previousGroupName = null;
  private String previousGroupDescription = null;
  private Long[] previousMemberGroups = null;
  private String[] previousMemberUsers = null;
  /**
   * Set before any change is made, so revert restores the name even if the rename step throws.
   */
  private Long groupId = null;

  public UpdateGroupsOperation(QuickAppServices services) {
    this.services = services;
  }

  @Override
  public String getName() {
    return "update group membership";
  }
  
  @Override
  public OperationContext invoke(OperationContext operationContext)
      throws Exception {

    // verify we have a quick app
    QuickApp quickApp = operationContext.getQuickApp();
    Preconditions.checkState(quickApp != null, "Quickapp is required to update a description");

    // need this for some new info
    QuickAppsDtoQuickApp quickAppDto = operationContext.getQuickAppDto();
    
    // look up the collaborators group
    GroupAndDirectReferences[] groupAndReferences = 
      services.getExtendedGroupService().getValidGroupsAndDirectReferencesForUuids(new String[] { quickApp.getCollabGroup().getUuid() });
    
    Group newGroup = null;
    
    // The lookup returns an array for the one UUID asked for; a null, empty or null-first result
    // means the group is missing, and invoke throws.
    if (groupAndReferences != null && groupAndReferences.length > 0 && groupAndReferences[0] != null) {
      newGroup = groupAndReferences[0].getGroup();
      this.previousGroupName = newGroup.getGroupName();
      this.previousGroupDescription = newGroup.getDescription();
      this.groupId = newGroup.getId();
      
      this.updateGroupNameAndDescription(newGroup, quickAppDto.getName());
      
      // modify the group membership
      List<UserOrGroup> collaborators = quickAppDto.getCollaborators();
      
      List<Long> groupIdList = UserOrGroup.getGroupIds(collaborators);
      Long[] groupIds = groupIdList.toArray(new Long[groupIdList.size()]);
      // Old member groups are read before setGroups replaces them, so revert can put them back.
      previousMemberGroups = services.getGroupService().getDirectMemberGroupIds(groupId);
      setGroups(groupIds, groupId);
      
      ArrayList<String> usernameList = new ArrayList<String>(UserOrGroup.getUsernames(collaborators));
      String[] usernames = usernameList.toArray(new String[usernameList.size()]);
      // Same capture for usernames, taken after the group members are already replaced.
      previousMemberUsers = services.getGroupService().getDirectMemberUsernames(groupId);
      setUsers(usernames, groupId);
      
    } else {
      throw new IllegalStateException("Quick app is missing a group - cannot update groups");
    }
    
    // do not ask to persist; GroupService handles that
    return
      OperationContext.builder(operationContext)
        .quickApp(quickApp)
        .collaboratorsGroupId(groupId)
        .templateValue(TemplateKeys.GenericKey.COLLABORATORS_GROUP_UUID, quickApp.getCollabGroup().getUuid())
        .build();
  }

  private void updateGroupNameAndDescription(Group newGroup, String appName) throws Exception {
    // reset group name
    newGroup.setGroupName(appName + " Collaborators");
    // For an app named "Sales" this gives "Sales Collaborators" and "Group that all Sales activity
    // is secured to."
    newGroup.setDescription("Group that all " + appName + " activity is secured to.");
    
    // The renamed group is handed, with the group service, to QuickAppUniqueNameUtils.
    QuickAppUniqueNameUtils.updateGroupWithUniqueName(services.getGroupService(), newGroup);
  }

  @Override
  public OperationContext revert(OperationContext operationContext) throws Exception {
    // A null groupId means invoke never found the group, so nothing is restored.
    if (this.groupId != null) {
      // The group is reloaded by ID instead of reusing the object from invoke, and the saved name
      // and description are written onto it.
      Group group = services.getGroupService().getGroup(this.groupId);
      group.setDescription(this.previousGroupDescription);
      group.setGroupName(this.previousGroupName);

      services.getGroupService().updateGroup(group);

      // reset user/group membership
      if (this.previousMemberGroups != null) {
        this.setGroups(this.previousMemberGroups, this.groupId);
        this.previousMemberGroups = null;
      }
      
      if (this.previousMemberUsers != null) {
        this.setUsers(this.previousMemberUsers, this.groupId);
        this.previousMemberUsers = null;
      }
    }

    // do not need to store any objects / persist changes
    return
      OperationContext.builder(operationContext)
        .collaboratorsGroupId(null)
        .templateValue(TemplateKeys.GenericKey.COLLABORATORS_GROUP_UUID, null)
        .build();
  }

  /**
   * Replaces all direct member groups: it removes every current one, then adds the new ones, so
   * passing an empty array leaves the group with no member groups.
   */
  private Long[] setGroups(Long[] newGroups, Long groupId) throws Exception {
    GroupService groupService = services.getGroupService();
    Long[] oldGroups = groupService.getDirectMemberGroupIds(groupId);

    groupService.removeMemberGroups(oldGroups, groupId);
    groupService.addMemberGroups(newGroups, groupId);

    return oldGroups;
  }

  /**
   * Same replace-all pattern for direct member users: for current users a and b and new users b
   * and c, both are removed and then b and c are added.
   */
  private String[] setUsers(String[] newUsers, Long groupId) throws Exception {
    GroupService groupService = services.getGroupService();
    String[] oldUsers = groupService.getDirectMemberUsernames(groupId);

    groupService.removeMemberUsers(oldUsers, groupId);
    groupService.addMemberUsers(newUsers, groupId);

    return oldUsers;
  }
}
