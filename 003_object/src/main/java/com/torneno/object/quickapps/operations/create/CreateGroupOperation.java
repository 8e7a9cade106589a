/*
 * Creates the security groups for a new quick app as one step that can be undone. invoke builds a
 * closed collaborators group, named from localized bundle text and the app name, and adds the
 * DTO's collaborator users and groups to it. It pairs that group with an administrators group: a
 * new one for designer-created apps, otherwise the quick-app-creator system role group. Group ids
 * are kept in instance fields so that revert, called on the same instance, can delete what invoke
 * made. The ids and UUIDs also go into the returned context and into the quick app's collab group.
 */
package com.torneno.object.quickapps.operations.create;

import com.torneno.object.quickapps.QuickAppServices;
import com.torneno.object.quickapps.TemplateKeys;
import com.torneno.object.quickapps.backend.QuickApp;
import com.torneno.object.quickapps.operations.Operation;
import com.torneno.object.quickapps.operations.OperationContext;
import com.torneno.object.quickapps.operations.QuickAppUniqueNameUtils;
import com.torneno.security.authz.SystemRole;
import com.torneno.suiteapi.personalization.Group;
import com.torneno.suiteapi.personalization.GroupService;
import com.torneno.type.refs.GroupRef;
import com.torneno.type.refs.UserOrGroup;
import com.torneno.util.BundleUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;

public class CreateGroupOperation implements Operation {
  private static final String ADMINISTRATORS_GROUP_NAME = "administratorsGroup_name";
  private static final String ADMINISTRATORS_GROUP_DESCRIPTION = "administratorsGroup_description";
  private static final String COLLABORATORS_GROUP_NAME = "collaboratorsGroup_name";
  private static final String COLLABORATORS_GROUP_DESCRIPTION = "collaboratorsGroup_description";

  private final QuickAppServices services;
  /**
   * Set by invoke as groups are made and read by revert; outside the designer path the
   * administrators id belongs to the system role group, not to a group created here.
   */
  private Long createdCollaboratorsGroupId;
  private Long createdAdministratorsGroupId;
  private ResourceBundle resourceBundle;

  public CreateGroupOperation(QuickAppServices services) {
    this.services = services;
    // Loaded once for the services' locale, so every group name and description this instance
    // builds uses that locale.
    this.resourceBundle = BundleUtils.getBundle("text.java.com.torneno.object.quickapps.TemplateKeys", this.services.getLocale());
  }

  @Override
  public String getName() {
    return "create collaborators group";
  }

  private Group createGroup(String creatorName, String name, String description) {
    // The Group is only built here, not saved; every group from this operation is closed to
    // joining and uses the team security map and the low viewing policy.
    Long gTypeId = services.getGroupTypeService().getGroupTypeId("###GROUPS_CUSTOM_NAME");
    Group group = new Group(gTypeId, name);
    group.setDescription(description);
    group.setSecurityMapId(Group.SECURITYMAP_TEAM);
    group.setMemberPolicyId(Group.MEMBERPOLICY_CLOSED);
    group.setViewingPolicyId(Group.VIEWINGPOLICY_LOW);
    group.setCreator(creatorName);
    return group;
  }

  private void addGroupMembers(Long groupId, String [] memberUserNames, Long[] memberGroupIds) throws Exception {
    // Null or empty arrays are skipped, so either kind of member may be passed as null.
    if (memberGroupIds != null && memberGroupIds.length != 0) {
      services.getGroupService().addMemberGroups(memberGroupIds, groupId);
    }

    if (memberUserNames != null && memberUserNames.length != 0) {
      services.getGroupService().addMemberUsers(memberUserNames, groupId);
    }
  }

  private void addAndRemoveGroupAdministrators(Long groupId, Long[] administratorGroupIds, String creatorName) throws Exception {
    // Admin groups are granted before the creator's own admin right is removed, so the creator
    // keeps admin reach only through group membership, such as membership of the new
    // administrators group.
    services.getGroupService().addAdminGroups(administratorGroupIds, groupId);
    services.getGroupService().removeAdminUsers(new String[]{creatorName}, groupId);
  }

  private String getTranslatedString(String key, String... options) {
    return BundleUtils.getText(resourceBundle, key, options);
  }

  @Override
  public OperationContext invoke(OperationContext operationContext) throws Exception {
    Objects.requireNonNull(operationContext.getQuickAppDto());

    String appName = operationContext.getQuickAppDto().getName();
    List<UserOrGroup> collaborators = operationContext.getQuickAppDto().getCollaborators();
    Objects.requireNonNull(appName);
    Objects.requireNonNull(collaborators);

    // Ensures the current user has a security record before its name is used below as creator, as
    // member and as the admin that is removed.
    services.getSecurityUserService().ensureCurrentUserExists();
    String creatorName =  services.getServiceContextProvider().get().getName();
    GroupService groupService = services.getGroupService();

    String collabGroupName = getTranslatedString(COLLABORATORS_GROUP_NAME, appName);
    String collabGroupDescription = getTranslatedString(COLLABORATORS_GROUP_DESCRIPTION, appName);

    Group collabGroup = createGroup(creatorName, collabGroupName, collabGroupDescription);
    // Stored at once so that revert can delete this group even if a later step throws.
    createdCollaboratorsGroupId = QuickAppUniqueNameUtils.createUniquelyNamedGroup(groupService, collabGroup);

    String adminGroupUuid;
    Long[] collaboratorAdminGroupIds;
    // In the designer path the administrators group has the creator as its only member and
    // administers itself; otherwise no extra group is created.
    if (operationContext.wasCreatedInDesigner()) {
      String adminGroupName = getTranslatedString(ADMINISTRATORS_GROUP_NAME, appName);
      String adminGroupDescription = getTranslatedString(ADMINISTRATORS_GROUP_DESCRIPTION, appName);

      Group adminGroup = createGroup(creatorName, adminGroupName, adminGroupDescription);
      createdAdministratorsGroupId = QuickAppUniqueNameUtils.createUniquelyNamedGroup(groupService, adminGroup);
      adminGroupUuid = groupService.getGroup(createdAdministratorsGroupId).getUuid();

      addGroupMembers(createdAdministratorsGroupId, new String[]{creatorName}, null);
      addAndRemoveGroupAdministrators(createdAdministratorsGroupId, new Long[]{createdAdministratorsGroupId}, creatorName);
      collaboratorAdminGroupIds = new Long[] { createdCollaboratorsGroupId, createdAdministratorsGroupId };
    } else {
      createdAdministratorsGroupId = SystemRole.QUICK_APP_CREATOR.getGroupId();
      adminGroupUuid = SystemRole.QUICK_APP_CREATOR.getGroupUuid();
      collaboratorAdminGroupIds = new Long[] { createdCollaboratorsGroupId, SystemRole.QUICK_APP_CREATOR.getGroupId() };
    }

    // Add collaborators group members, administrator role, and remove creator from admin role
    List<Long> groupIdList = UserOrGroup.getGroupIds(collaborators);
    // Example: collaborators user u1 and group 7 give usernames {"u1"} and groupIds {7}.
    Long[] groupIds = groupIdList.toArray(new Long[groupIdList.size()]);
    List<String> usernamesList = new ArrayList<>(UserOrGroup.getUsernames(collaborators));
    String[] usernames = usernamesList.toArray(new String[usernamesList.size()]);
    addGroupMembers(createdCollaboratorsGroupId, usernames, groupIds);
    // The collaborators group is administered by itself and by the administrators group chosen
    // above, and the creator loses its own admin right on it.
    addAndRemoveGroupAdministrators(createdCollaboratorsGroupId, collaboratorAdminGroupIds, creatorName);

    // Add collaborators group in quick app
    String persistedGroupUuid = groupService.getGroup(createdCollaboratorsGroupId).getUuid();
    // Both UUIDs are ensured in the security layer, but only the collaborators group's reference
    // is set on the quick app.
    Map<String, GroupRef> gMap = services.getSecurityGroupService().ensureGroupsExist(new String[] { persistedGroupUuid, adminGroupUuid });
    com.torneno.security.user.Group securityGroup = new com.torneno.security.user.Group(gMap.get(persistedGroupUuid));

    QuickApp quickApp = operationContext.getQuickApp();
    quickApp.setCollabGroup(securityGroup);

    return OperationContext.builder(operationContext)
        .quickApp(quickApp)
        .collaboratorsGroupId(createdCollaboratorsGroupId)
        .templateValue(TemplateKeys.GenericKey.COLLABORATORS_GROUP_UUID, persistedGroupUuid)
        .templateValue(TemplateKeys.GenericKey.ADMINISTRATORS_GROUP_UUID, adminGroupUuid)
        .administratorsGroupId(createdAdministratorsGroupId)
        .administratorsGroupUuid(adminGroupUuid)
        .build();
  }

  @Override
  public OperationContext revert(OperationContext operationContext) throws Exception {
    if (createdCollaboratorsGroupId == null && createdAdministratorsGroupId == null) {
      return operationContext;
    }

    if (createdCollaboratorsGroupId != null) {
      services.getGroupService().deleteGroup(createdCollaboratorsGroupId);
    }

    // Deleted only for designer-created apps, because otherwise the stored id is the system role
    // group, which this operation never made.
    if (createdAdministratorsGroupId != null && operationContext.wasCreatedInDesigner()) {
      services.getGroupService().deleteGroup(createdAdministratorsGroupId);
    }

    // The context's quick app is changed in place, and the new context clears each id, UUID and
    // template value that invoke set.
    QuickApp quickAppNoGroup = operationContext.getQuickApp();
    quickAppNoGroup.setCollabGroup(null);

    return OperationContext.builder(operationContext).collaboratorsGroupId(null).administratorsGroupId(null)
        .administratorsGroupUuid(null)
        .quickApp(quickAppNoGroup)
        .templateValue(TemplateKeys.GenericKey.COLLABORATORS_GROUP_UUID, null)
        .templateValue(TemplateKeys.GenericKey.ADMINISTRATORS_GROUP_UUID, null)
        .build();
  }
}
