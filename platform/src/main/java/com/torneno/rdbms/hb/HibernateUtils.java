package com.torneno.rdbms.hb;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.Restrictions;
import org.hibernate.criterion.SimpleExpression;

/**
 * Splits large IN lists and OR chains into parts small enough for every database.
 */
public final class HibernateUtils {
  private static final int MAX_IN_SIZE = 1000;

  private HibernateUtils() {
  }

  public static <T> List<List<T>> splitForInConstraint(Collection<T> values) {
    return Lists.newArrayList(Iterables.partition(values, MAX_IN_SIZE));
  }

  /**
   * One disjunction of (left AND right) terms for each part of the pairs.
   */
  public static Iterable<Disjunction> generateSafeAndOr(List<Pair<SimpleExpression, SimpleExpression>> pairs) {
    List<Disjunction> disjunctions = new ArrayList<>();
    for (List<Pair<SimpleExpression, SimpleExpression>> part : Lists.partition(pairs, MAX_IN_SIZE)) {
      Disjunction or = Restrictions.disjunction();
      part.forEach(p -> or.add(Restrictions.and(p.getLeft(), p.getRight())));
      disjunctions.add(or);
    }
    return disjunctions;
  }
}
