/*
 * Declares callbacks over a Filter subtype T: three take conditions with a filter and return a
 * condition list, and four build and, or, not or filter criteria.
 */
package com.torneno.object;

import com.torneno.common.query.Criteria;
import com.torneno.common.query.Filter;

import java.util.List;

public interface CriteriaVisitor<T extends Filter> {
  List<Criteria> onAndFilter(List<Criteria> conditions, T filter);

  List<Criteria> onOrFilter(List<Criteria> conditions, T filter);

  List<Criteria> onNotFilter(List<Criteria> conditions, T filter);

  Criteria and(List<Criteria> conditions);

  Criteria or(List<Criteria> conditions);

  Criteria not(Criteria condition);

  Criteria filter(T filter);
}
