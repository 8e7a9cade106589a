/*
 * Converts a role map to and from one text column for JPA. Writing joins the entries with
 * semicolons, each being the role name, an equals sign and its members joined by commas: users as
 * u: plus the URL-encoded username, groups as g: plus the group id. Reading splits the same way,
 * decodes each username, looks it up through a user service and builds the map entry by entry.
 */
package com.torneno.common.service.hb;

import com.torneno.security.acl.Role;
import com.torneno.security.acl.RoleMap;
import com.torneno.security.acl.RoleMapEntry;
import com.torneno.security.user.service.UserService;
import com.torneno.type.refs.GroupRef;
import com.torneno.type.refs.GroupRefImpl;
import com.torneno.type.refs.UserRef;
import com.google.common.base.Splitter;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.persistence.AttributeConverter;
import javax.persistence.Converter;

/**
 * Stores a role map in one text column, "role=u:username,g:groupId;role=...", and reads its users
 * back in database form. Users the directory does not know (null references) are not stored.
 */
@Converter
public class RoleMapConverter implements AttributeConverter<RoleMap, String> {
  /**
   * One user service shared by every conversion, created with the class.
   */
  private static final UserService USERS = new UserService();

  @Override
  public String convertToDatabaseColumn(RoleMap roleMap) {
    // A null map is stored as null, just as a null column reads back as null.
    if (roleMap == null) {
      return null;
    }
    // URL-encoding keeps a comma, semicolon or equals sign inside a username from breaking the
    // format; for example role editor with user a,b and group 7 gives editor=u:a%2Cb,g:7.
    return roleMap.getEntries().stream()
        .map(e -> e.getRole().getName() + "=" + Stream.concat(
            e.getUsers().stream().filter(Objects::nonNull).map(u -> "u:" + URLEncoder.encode(u.getUsername(), StandardCharsets.UTF_8)),
            e.getGroupIds().stream().map(g -> "g:" + g)).collect(Collectors.joining(",")))
        .collect(Collectors.joining(";"));
  }

  @Override
  public RoleMap convertToEntityAttribute(String column) {
    if (column == null) {
      return null;
    }
    RoleMap.Builder builder = RoleMap.builder();
    // Empty entries and members are skipped, so an empty column reads as a map with no entries.
    for (String entry : Splitter.on(';').omitEmptyStrings().split(column)) {
      // Everything before the first equals sign is the role name, and the rest holds the members.
      int eq = entry.indexOf('=');
      List<UserRef> users = new ArrayList<>();
      List<GroupRef> groups = new ArrayList<>();
      for (String member : Splitter.on(',').omitEmptyStrings().split(entry.substring(eq + 1))) {
        // Drops the two-character prefix, u: or g:.
        String value = member.substring(2);
        if (member.startsWith("u:")) {
          users.add(USERS.getUserRef(URLDecoder.decode(value, StandardCharsets.UTF_8)));
        } else {
          // Any member without the u: prefix is read as a group id.
          groups.add(new GroupRefImpl(Long.valueOf(value)));
        }
      }
      // Adds one map entry per stored entry, with the role looked up by its name.
      builder.entries(new RoleMapEntry(Role.getRoleByName(entry.substring(0, eq)), users, groups));
    }
    return builder.build();
  }
}
