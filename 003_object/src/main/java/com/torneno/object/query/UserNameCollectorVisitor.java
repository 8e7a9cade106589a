/*
 * Visits filters without changing them, so the returned criteria is the input filter on every
 * path; the only effect is feeding user names into the converter, which must be non-null at
 * construction.
 */
package com.torneno.object.query;

import com.torneno.common.query.Criteria;
import com.torneno.common.query.TypedValueFilter;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.server.fn.object.ObjectPropertyName;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.AppianTypeLong;
import com.google.common.base.Preconditions;

/**
 * Prepares the visited filters containing username for conversion to user ids
 * by collecting the user names into the converter.
 */
public class UserNameCollectorVisitor implements ComposableCriteriaVisitor.FilterVisitor<TypedValueFilter> {
  private final UserNameToUserIdConverter converter;

  public UserNameCollectorVisitor(UserNameToUserIdConverter converter) {
    this.converter = Preconditions.checkNotNull(converter);
  }

  @Override
  public Criteria filter(TypedValueFilter filter) {
    final ObjectPropertyName propertyName = ObjectPropertyName.getPropertyNameByExpressionName(filter.getField());
    // Only properties whose declared type is username are inspected. The value's own instance type
    // then chooses between adding a list of names and adding a single name, and any other instance
    // type is skipped.
    if (Type.USERNAME.equals(propertyName.getType())) {
      final TypedValue tv= filter.getValue();
      final Long type = tv.getInstanceType();
      if (AppianTypeLong.LIST_OF_USERNAME.equals(type)) {
        converter.addAll((String[])tv.getValue());
      }
      else if (AppianTypeLong.USERNAME.equals(type)) {
        converter.add((String)tv.getValue());
      }
    }
    return filter;
  }
}
