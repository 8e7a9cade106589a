// A stand-in helper shared by the engine stand-ins: the object query they answer getAppianObjects
// with over rows of property values held in memory (criteria, keyword search relevance, sort,
// paging and the page as dictionaries). Where the engines answer differently, an option says so.
package com.torneno.standin;

import static com.torneno.standin.StandInRows.Option.*;

import com.torneno.common.paging.DictionarySubset;
import com.torneno.common.query.Criteria;
import com.torneno.common.query.Filter;
import com.torneno.common.query.FilterOperator;
import com.torneno.common.query.LogicalExpression;
import com.torneno.common.query.Search;
import com.torneno.common.query.SearchAndCriteria;
import com.torneno.core.API;
import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.object.query.SearchRelevance;
import com.torneno.suiteapi.common.paging.PagingInfo;
import com.torneno.suiteapi.common.paging.SortInfo;
import com.torneno.suiteapi.type.TypedValue;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * An engine's query over rows held in memory; a row gives its property values by name.
 */
public class StandInRows<R> {
  /** How an engine's query differs from the plainest one. */
  public enum Option {
    /** Start index 1 is the first row (0 is too); otherwise 0 is. */
    FROM_ONE,
    /** Without sort fields, rows sort by id. */
    SORT_BY_ID,
    /** A property the row lacks is left out of its dictionary. */
    OMIT_ABSENT,
    /** A keyword search also matches names holding each of its words apart. */
    EACH_WORD,
    /** The keyword search text is trimmed. */
    TRIM,
    /** The keyword search that ranks may be anywhere in the criteria, not only at its top. */
    NESTED_SEARCH,
    /** A filter fails on a property the row lacks and with a value that is no TypedValue. */
    STRICT,
    /** EQUALS with a list matches any of its elements, as IN does. */
    LIST_EQUALS,
    /** Ids of different types differ, and absent and null values equal each other. */
    TYPED,
    /** Filters compare text with its case (with TYPED). */
    EXACT_CASE,
    /** Null values fail LESS_EQUALS_THAN and GREATER_EQUALS_THAN. */
    NULLS_UNORDERED,
    /**
     * Values compare by their storage (types by id, booleans as 1 and 0): numbers by value, the rest
     * by its text ignoring case; filter lists are flattened and a list's first element is compared.
     */
    STORAGE
  }

  private static final int IGNORED = SearchRelevance.IGNORED.getEngineRanking();
  private final Set<Option> options = EnumSet.noneOf(Option.class);

  public StandInRows(Option... options) {
    this.options.addAll(Arrays.asList(options));
  }

  private boolean has(Option option) {
    return options.contains(option);
  }

  /** The row's value of the property, or null when it has none. */
  protected Object value(R row, String property) {
    return ((Map<?, ?>) row).get(property);
  }

  /** Whether the row meets the filter. */
  protected boolean test(Filter<?> filter, R row) {
    return accepts(filter, value(row, filter.getField()));
  }

  /** What a row's dictionary holds for a property the row lacks. */
  protected Value<?> absent(String property) {
    return null;
  }

  /**
   * The rows that meet the criteria, ranked by the keyword search first, then sorted and paged
   * (batch size -1 for all), with the properties asked for; the total counts all that meet them.
   */
  public DictionarySubset select(Collection<R> rows, Criteria criteria, PagingInfo paging, String... properties) {
    String search = has(NESTED_SEARCH) ? nestedSearch(criteria)
      : SearchAndCriteria.getSearchFilterAndCriteria(criteria).getSearchQuery();
    Map<R, Integer> ranks = new IdentityHashMap<>();
    List<R> hits = new ArrayList<>();
    for (R row : rows) {
      if (matches(criteria, row)) {
        hits.add(row);
        ranks.put(row, rank(row, search));
      }
    }
    Comparator<R> order = Comparator.comparing(ranks::get, Comparator.reverseOrder());
    List<SortInfo> sorts = paging == null ? List.of() : paging.getSort();
    for (SortInfo sort : sorts.isEmpty() && has(SORT_BY_ID) ? List.of(new SortInfo("id", true)) : sorts) {
      Comparator<R> byField = (a, b) -> compare(value(a, sort.getField()), value(b, sort.getField()));
      order = order.thenComparing(sort.isAscending() ? byField : byField.reversed());
    }
    hits.sort(order);
    List<R> page = page(hits, paging);
    String[] keys = properties == null ? new String[0] : properties;
    DictionarySubset subset = new DictionarySubset();
    subset.setValue(page.stream().map(r -> project(r, keys)).toArray(Value[]::new));
    subset.setTotalCount(hits.size());
    if (search != null) {
      subset.setSearchRelevanceRanks(page.stream().mapToInt(ranks::get).toArray());
    }
    return subset;
  }

  /** Whether the row meets the criteria (null for all); a search matches by its rank. */
  public boolean matches(Criteria criteria, R row) {
    if (criteria == null) {
      return true;
    }
    if (criteria instanceof LogicalExpression) {
      LogicalExpression e = (LogicalExpression) criteria;
      switch (e.getOperator()) {
        case AND:
          return e.getConditions().stream().allMatch(c -> matches(c, row));
        case OR:
          return e.getConditions().stream().anyMatch(c -> matches(c, row));
        default:
          return !matches(e.getConditions().get(0), row);
      }
    }
    if (criteria instanceof Search) {
      return rank(row, Strings.nullToEmpty(((Search) criteria).getQuery())) != IGNORED;
    }
    return test((Filter<?>) criteria, row);
  }

  /** The part of the rows that the paging asks for. */
  public <T> List<T> page(List<T> rows, PagingInfo paging) {
    if (paging == null) {
      return rows;
    }
    int start = Math.min(rows.size(), Math.max(0, paging.getStartIndex() - (has(FROM_ONE) ? 1 : 0)));
    return rows.subList(start, paging.getBatchSize() < 0 ? rows.size()
      : (int) Math.min(rows.size(), (long) start + paging.getBatchSize()));
  }

  /** Whether the filter accepts a row's value of its field (null when the row has none). */
  protected final boolean accepts(Filter<?> filter, Object value) {
    if (has(STORAGE)) {
      return acceptsStorage(filter.getOperator(), raw(value), filter.getValue());
    }
    Value<?> have = (Value<?>) value;
    if (has(STRICT) && (have == null || !(filter.getValue() instanceof TypedValue))) {
      return false;
    }
    Value<?> want = want(filter);
    boolean ordered = !has(NULLS_UNORDERED) || !Value.isNull(have);
    switch (filter.getOperator()) {
      case EQUALS:
        return has(LIST_EQUALS) ? in(have, want) : same(have, want);
      case NOT_EQUALS:
        return !same(have, want);
      case IN:
        return in(have, want);
      case LESS_EQUALS_THAN:
        return ordered && order(have, want) <= 0;
      case GREATER_EQUALS_THAN:
        return ordered && order(have, want) >= 0;
      case STARTS_WITH:
        return text(have).startsWith(text(want));
      default:
        return text(have).contains(text(want));
    }
  }

  /** The filter's value, or null when it is no TypedValue. */
  protected static Value<?> want(Filter<?> filter) {
    return filter.getValue() instanceof TypedValue ? API.typedValueToValue((TypedValue) filter.getValue()) : null;
  }

  /** The elements of a list value, or the value itself. */
  @SuppressWarnings({"rawtypes", "unchecked"})
  protected static Stream<Value<?>> elements(Value<?> value) {
    Value<?> list = value == null ? null : value.getRuntimeValue();
    if (list == null || !(list.getValue() instanceof Object[])) {
      return Stream.of(value);
    }
    Type element = list.getType().typeOf();
    return Arrays.stream((Object[]) list.getValue()).map(e -> e instanceof Value ? (Value<?>) e : element.valueOf(e));
  }

  private static String nestedSearch(Criteria criteria) {
    if (criteria instanceof Search) {
      return Strings.nullToEmpty(((Search) criteria).getQuery());
    }
    return criteria instanceof LogicalExpression ? ((LogicalExpression) criteria).getConditions().stream()
      .map(StandInRows::nestedSearch).filter(Objects::nonNull).findFirst().orElse(null) : null;
  }

  /** The engine rank of the row's name for a keyword search (null for none). */
  private int rank(R row, String search) {
    if (search == null) {
      return IGNORED;
    }
    String name = text(value(row, "name"));
    String query = (has(TRIM) ? search.trim() : search).toLowerCase(Locale.ROOT);
    String[] words = has(EACH_WORD) ? query.split(" ") : new String[] {query};
    return (name.startsWith(query) ? SearchRelevance.NAME_STARTS_WITH : Arrays.stream(words).allMatch(name::contains)
      ? SearchRelevance.NAME_CONTAINS : SearchRelevance.IGNORED).getEngineRanking();
  }

  private Value<Dictionary> project(R row, String[] properties) {
    List<String> keys = new ArrayList<>();
    List<Value<?>> values = new ArrayList<>();
    for (String property : properties) {
      Value<?> value = (Value<?>) value(row, property);
      if (value != null || !has(OMIT_ABSENT)) {
        keys.add(property);
        values.add(value != null ? value : absent(property));
      }
    }
    return Type.DICTIONARY.valueOf(new Dictionary(keys.toArray(new String[0]), values.toArray(new Value[0])));
  }

  /** Whether the value equals one of the list's elements; with TYPED, a missing list has none. */
  private boolean in(Value<?> value, Value<?> list) {
    return (list != null || !has(TYPED)) && elements(list).anyMatch(e -> same(value, e));
  }

  private boolean same(Value<?> a, Value<?> b) {
    if (!has(TYPED)) {
      return order(a, b) == 0;
    }
    if (Value.isNull(a) || Value.isNull(b)) {
      return Value.isNull(a) && Value.isNull(b);
    }
    Type<?> x = a.getRuntimeValue().getType();
    Type<?> y = b.getRuntimeValue().getType();
    return !(x.isIdType() && y.isIdType() && !x.equals(y))
      && (has(EXACT_CASE) ? a.compareTo(b) : a.compareToIgnoreCase(b)) == 0;
  }

  /** Orders a row's value against a filter's ignoring case, a missing one first. */
  private static int order(Value<?> a, Value<?> b) {
    return a == null || b == null ? Boolean.compare(a != null, b != null) : a.compareToIgnoreCase(b);
  }

  /**
   * Orders two rows' values for a sort ignoring case, a missing one first; a null one after a missing
   * one counts as equal to it (with STORAGE, by storage).
   */
  private int compare(Object a, Object b) {
    if (has(STORAGE)) {
      return compareStorage(raw(a), raw(b));
    }
    return a == null ? (b == null ? 0 : -1) : ((Value<?>) a).compareToIgnoreCase((Value<?>) b);
  }

  private static String text(Object value) {
    Object o = value instanceof Value ? ((Value<?>) value).getRuntimeValue().getValue() : value;
    return o == null ? "" : o.toString().toLowerCase(Locale.ROOT);
  }

  private static boolean acceptsStorage(FilterOperator operator, Object actual, Object value) {
    List<Object> expected = flatten(value).collect(Collectors.toList());
    Object first = expected.isEmpty() ? null : expected.get(0);
    switch (operator) {
      case EQUALS:
      case IN:
        return expected.stream().anyMatch(v -> compareStorage(actual, v) == 0);
      case NOT_EQUALS:
        return expected.stream().noneMatch(v -> compareStorage(actual, v) == 0);
      case LESS_EQUALS_THAN:
        return actual != null && compareStorage(actual, first) <= 0;
      case GREATER_EQUALS_THAN:
        return actual != null && compareStorage(actual, first) >= 0;
      case STARTS_WITH:
        return actual != null && first != null && text(actual).startsWith(text(first));
      default:
        return actual != null && first != null && text(actual).contains(text(first));
    }
  }

  private static Object raw(Object v) {
    while (v instanceof Value || v instanceof TypedValue) {
      v = v instanceof Value ? ((Value<?>) v).getValue() : ((TypedValue) v).getValue();
    }
    return v instanceof Type ? ((Type<?>) v).getTypeId() : v instanceof Boolean ? (Boolean) v ? 1 : 0 : v;
  }

  private static Stream<Object> flatten(Object value) {
    Object v = raw(value);
    return v instanceof Object[] ? Arrays.stream((Object[]) v).flatMap(StandInRows::flatten) : Stream.of(v);
  }

  private static int compareStorage(Object a, Object b) {
    if (a == null || b == null) {
      return Boolean.compare(a != null, b != null);
    }
    if (a instanceof Number && b instanceof Number) {
      return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
    }
    return text(a).compareTo(text(b));
  }
}
