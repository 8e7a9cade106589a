/*
 * convert copies the stored quick app's plain fields onto a new DTO built with the type service,
 * hands the field list to the field converter, and fills the collaborators through the group
 * services. Collaborators are found by resolving the collaborators group's uuid to a group id,
 * then listing its direct member groups followed by its direct member users; groups nested below
 * those members are not expanded.
 */
package com.torneno.convert.quickapp;

import com.torneno.ag.ExtendedGroupService;
import com.torneno.object.quickapps.backend.QuickApp;
import com.torneno.suiteapi.personalization.GroupService;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.type.cdt.QuickAppsDtoQuickApp;
import com.torneno.type.refs.GroupRefImpl;
import com.torneno.type.refs.UserOrGroup;
import com.torneno.type.refs.UserRefImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns a stored quick app into the value the designer reads, with the direct members of its
 * collaborators group as its collaborators.
 */
public class QuickAppConverterImpl implements QuickAppConverter {
  private final QuickAppFieldConverter fieldConverter;
  private final TypeService typeService;
  private final GroupService groupService;
  private final ExtendedGroupService extendedGroupService;

  public QuickAppConverterImpl(QuickAppFieldConverter fieldConverter, TypeService typeService, GroupService groupService,
      ExtendedGroupService extendedGroupService) {
    this.fieldConverter = fieldConverter;
    this.typeService = typeService;
    this.groupService = groupService;
    this.extendedGroupService = extendedGroupService;
  }

  @Override
  public QuickAppsDtoQuickApp convert(QuickApp quickApp) {
    QuickAppsDtoQuickApp dto = new QuickAppsDtoQuickApp(typeService);
    dto.setId(quickApp.getId());
    dto.setUuid(quickApp.getUuid());
    dto.setName(quickApp.getName());
    dto.setDescription(quickApp.getDescription());
    dto.setRecordName(quickApp.getRecordName());
    dto.setRecordPluralName(quickApp.getRecordPluralName());
    // isHidden can return null, which maps to false here.
    dto.setHidden(Boolean.TRUE.equals(quickApp.isHidden()));
    dto.setFields(fieldConverter.convert(quickApp.getFields()));
    dto.setCollaborators(getCollaborators(quickApp));
    return dto;
  }

  private List<UserOrGroup> getCollaborators(QuickApp quickApp) {
    List<UserOrGroup> collaborators = new ArrayList<>();
    // Without a collaborators group the result is an empty, mutable list rather than null, and no
    // group service is called.
    if (quickApp.getCollabGroup() == null) {
      return collaborators;
    }
    try {
      // A one-element uuid request, so element 0 is the only entry read; an empty result throws,
      // and the catch below wraps it.
      Long groupId = extendedGroupService.getValidGroupsAndDirectReferencesForUuids(
          new String[] {quickApp.getCollabGroup().getUuid()})[0].getGroup().getId();
      // Member groups are added first and usernames after, so the list order is all groups, then
      // all users.
      for (Long memberGroupId : groupService.getDirectMemberGroupIds(groupId)) {
        collaborators.add(new UserOrGroup(new GroupRefImpl(memberGroupId)));
      }
      for (String username : groupService.getDirectMemberUsernames(groupId)) {
        collaborators.add(new UserOrGroup(new UserRefImpl(username, null)));
      }
    } catch (Exception e) {
      throw new IllegalStateException("Cannot read the collaborators of quick app " + quickApp.getUuid(), e);
    }
    return collaborators;
  }
}
