/*
 * Reads a group-creation request from the designer's TypedValue. Scalar ids come back as Longs or
 * are wrapped in group and group type refs. toUserOrGroup turns the member list into user or group
 * refs, and QuickAppsDtoQuickApp uses the same conversion for its collaborators.
 */
package com.torneno.type.cdt;

import com.torneno.core.data.Record;
import com.torneno.core.expr.portable.Type;
import com.torneno.suiteapi.common.LocalObject;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.ExtendedDataTypeProvider;
import com.torneno.type.refs.GroupRef;
import com.torneno.type.refs.GroupRefImpl;
import com.torneno.type.refs.GroupTypeRefImpl;
import com.torneno.type.refs.UserOrGroup;
import com.torneno.type.refs.UserRefImpl;

import java.util.List;

import javax.xml.namespace.QName;

/**
 * The CDT a designer sends to create a group: its name, type, policies, parent and members.
 */
public class DtoGroup extends CdtBean {
  public static final QName QNAME = qname("DtoGroup");
  private static final Type<Record> TYPE = register(617, QNAME, "name", Type.STRING, "description", Type.STRING,
    "groupTypeId", Type.GROUP_TYPE, "memberPolicyId", Type.INTEGER, "securityMapId", Type.INTEGER,
    "viewingPolicyId", Type.INTEGER, "parentId", Type.GROUP, "memberIds", Type.LIST_OF_VARIANT);

  public DtoGroup(TypedValue tv, ExtendedDataTypeProvider dtp) {
    super(TYPE, tv);
  }

  public String getName() {
    return getString("name");
  }

  public String getDescription() {
    return getString("description");
  }

  /**
   * An unset field gives null instead of a ref around a null id.
   */
  public GroupTypeRefImpl getGroupTypeId() {
    Long id = getLong("groupTypeId");
    return id == null ? null : new GroupTypeRefImpl(id);
  }

  public Long getMemberPolicyId() {
    return getLong("memberPolicyId");
  }

  public Long getSecurityMapId() {
    return getLong("securityMapId");
  }

  public Long getViewingPolicyId() {
    return getLong("viewingPolicyId");
  }

  public GroupRef getParentId() {
    Long id = getLong("parentId");
    return id == null ? null : new GroupRefImpl(id);
  }

  /**
   * The members, each a TypedValue of a group id or of a username, or a LocalObject of either.
   */
  public List<UserOrGroup> getMemberIds() {
    // Each stored member goes through toUserOrGroup. An absent list gives an immutable empty list,
    // so callers must not add to the result.
    List<UserOrGroup> members = getList("memberIds", DtoGroup::toUserOrGroup);
    return members == null ? List.of() : members;
  }

  /**
   * A LocalObject with a numeric id becomes a group ref and otherwise a user ref by its string id.
   * A TypedValue whose instance type equals the GROUP type id becomes a group ref, and any other
   * instance type is read as a username string. For example, a GROUP-typed value holding 12 gives
   * group ref 12. Each member must be a LocalObject or a non-null TypedValue, or the cast or call
   * fails.
   */
  static UserOrGroup toUserOrGroup(Object member) {
    if (member instanceof LocalObject) {
      LocalObject lo = (LocalObject) member;
      return lo.getId() != null ? new UserOrGroup(new GroupRefImpl(lo.getId()))
        : new UserOrGroup(new UserRefImpl(lo.getStringId(), null));
    }
    TypedValue tv = (TypedValue) member;
    return Type.GROUP.getTypeId().equals(tv.getInstanceType())
      ? new UserOrGroup(new GroupRefImpl(toLong(tv.getValue())))
      : new UserOrGroup(new UserRefImpl((String) tv.getValue(), null));
  }
}
