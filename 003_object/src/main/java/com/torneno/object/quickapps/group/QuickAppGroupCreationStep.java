package com.torneno.object.quickapps.group;

import com.torneno.object.quickapps.operations.QuickAppUniqueNameUtils;
import com.torneno.security.authz.SystemRole;
import com.torneno.security.user.service.UserService;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.suiteapi.common.exceptions.GroupIsAttributeException;
import com.torneno.suiteapi.common.exceptions.InvalidGroupException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.common.exceptions.SystemGroupException;
import com.torneno.suiteapi.personalization.Group;
import com.torneno.suiteapi.personalization.GroupService;
import com.torneno.suiteapi.personalization.GroupTypeService;
import com.torneno.type.refs.GroupRef;
import com.torneno.type.refs.UserOrGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Creates the QuickApp's collaborator group, links it to an RDBMS group by UUID, and deletes it
 * when creation is reverted.
 */
public class QuickAppGroupCreationStep {
    private final GroupTypeService groupTypeService;
    private final GroupService groupService;
    private final com.torneno.security.user.service.GroupService securityGroupService;
    private final com.torneno.security.user.service.UserService securityUserService;
    private final ServiceContextProvider scp;

    public QuickAppGroupCreationStep(GroupTypeService groupTypeService, GroupService groupService,
            com.torneno.security.user.service.GroupService securityGroupService,
            UserService securityUserService, ServiceContextProvider scp) {
        this.groupTypeService = groupTypeService;
        this.groupService = groupService;
        this.securityGroupService = securityGroupService;
        this.securityUserService = securityUserService;
        this.scp = scp;
    }

    /**
     * This method will create a persisted group using the groupService.
     *
     * @param appName      name of the QuickApp
     * @param collaborators users and groups to add as members of the group
     * @return applicationGroup id which represents the group that QuickApp related activity should be secured to
     * @throws Exception called methods can throw exceptions
     */
    public Long createGroup(String appName, List<UserOrGroup> collaborators) throws Exception {
        Objects.requireNonNull(appName);
        Objects.requireNonNull(collaborators);
        //create a custom group named after the app
        Long gTypeId = groupTypeService.getGroupTypeId("###GROUPS_CUSTOM_NAME");
        // The group name is built from the app name, e.g. app "Sales" gives "Sales Collaborators",
        // and the unique-name helper below receives it.
        Group pGroup = new Group(gTypeId,appName+" Collaborators");
        pGroup.setDescription("Group that all "+appName+" activity is secured to.");
        pGroup.setSecurityMapId(Group.SECURITYMAP_TEAM);
        pGroup.setMemberPolicyId(Group.MEMBERPOLICY_CLOSED);
        pGroup.setViewingPolicyId(Group.VIEWINGPOLICY_LOW);
        // Every later membership and admin call is applied to the id returned here.
        Long groupId = QuickAppUniqueNameUtils.createUniquelyNamedGroup(groupService, pGroup);

        //get the ids of the groups and the usernames of the users among the collaborators
        List<Long> groupIdList = UserOrGroup.getGroupIds(collaborators);
        Long[] groupIds = groupIdList.toArray(new Long[groupIdList.size()]);
        ArrayList<String> usernames = new ArrayList<>(UserOrGroup.getUsernames(collaborators));

        // add to the group
        groupService.addMemberGroups(groupIds,groupId);
        groupService.addMemberUsers(usernames.toArray(new String[usernames.size()]),groupId);
        //Give the group itself and the quick app creators admin rights to the application group
        groupService.addAdminGroups(new Long[]{groupId,SystemRole.QUICK_APP_CREATOR.getGroupId()},groupId);
        //Remove the current user from the group's admin users
        securityUserService.ensureCurrentUserExists();
        String creatorName = scp.get().getName();
        // Runs after the admin groups are added, so the creator keeps admin rights only through
        // those groups.
        groupService.removeAdminUsers(new String[]{creatorName},groupId);

        return groupId;
    }

    /**
     * This method ensures an RDBMS group exists for the persisted group stored in groupService,
     * matched by the persisted group's UUID.
     */
    public com.torneno.security.user.Group createRdbmsGroup(Long pGroupId) throws InvalidGroupException,
            PrivilegeException {
        Objects.requireNonNull(pGroupId);
        // The UUID is the only link between the persisted group and its RDBMS counterpart.
        String persistedGroupUuid = groupService.getGroup(pGroupId).getUuid();
        Map<String, GroupRef> gMap = securityGroupService.ensureGroupsExist(new String[]{persistedGroupUuid});
        // The result map is keyed by UUID, so the lookup uses the same UUID that was requested.
        com.torneno.security.user.Group securityGroup = new com.torneno.security.user.Group(gMap.get(persistedGroupUuid));
        return securityGroup;
    }

    /**
     * Deletes the persisted group.
     *
     * @param groupId id of the group to delete
     * @throws GroupIsAttributeException
     * @throws SystemGroupException
     * @throws InvalidGroupException
     */
    public void revert(Long groupId) throws GroupIsAttributeException, SystemGroupException, InvalidGroupException {
        groupService.deleteGroup(groupId);
    }

}
