/*
 * Splits a name search into relevance tiers and builds one criteria per tier from a
 * SearchAndCriteria, so each tier can be queried separately in DEFAULT_RELEVANCE_ORDER. Each
 * tier's criteria join its name match with the base criteria and exclude what earlier tiers
 * matched, which keeps the tiers disjoint.
 */
package com.torneno.object.query;

import static com.torneno.common.query.TypedValueQuery.TypedValueBuilder.FilterOpLiteral.includes;
import static com.torneno.common.query.TypedValueQuery.TypedValueBuilder.FilterOpLiteral.startsWith;
import static com.torneno.common.query.TypedValueQuery.TypedValueBuilder.LogicalOp.and;
import static com.torneno.common.query.TypedValueQuery.TypedValueBuilder.LogicalOp.not;
import static com.torneno.type.util.TypedValues.tvString;

import com.torneno.common.query.Criteria;
import com.torneno.common.query.SearchAndCriteria;
import com.google.common.collect.Lists;

import java.util.EnumMap;
import java.util.List;

public final class SearchRelevanceCriteriaProvider {
  private final List<SearchRelevance> searchRelevanceOrder;
  private final EnumMap<SearchRelevance, Criteria> searchRelevanceToCriteria;
  /**
   * Starts-with comes before contains; the exclusion built in getForSearchAndCriteria depends on
   * this order, and this same list is what getSearchRelevanceOrder hands out.
   */
  private final static List<SearchRelevance> DEFAULT_RELEVANCE_ORDER = Lists.newArrayList(
    SearchRelevance.NAME_STARTS_WITH, SearchRelevance.NAME_CONTAINS);

  private SearchRelevanceCriteriaProvider(
    EnumMap<SearchRelevance, Criteria> searchRelevanceToCriteria, List<SearchRelevance> searchRelevanceOrder) {
    this.searchRelevanceToCriteria = searchRelevanceToCriteria;
    this.searchRelevanceOrder = searchRelevanceOrder;
  }

  public List<SearchRelevance> getSearchRelevanceOrder() {
    return searchRelevanceOrder;
  }

  /**
   * EnumMap returns null for a tier that was not built, such as IGNORED.
   */
  public Criteria getCriteriaForSearchRelevance(SearchRelevance searchRelevance) {
    return searchRelevanceToCriteria.get(searchRelevance);
  }

  public static SearchRelevanceCriteriaProvider getForSearchAndCriteria(SearchAndCriteria searchAndCriteria) {
    final String queryString = searchAndCriteria.getSearchQuery();
    final Criteria baseCriteria = searchAndCriteria.getCriteria();
    final EnumMap<SearchRelevance, Criteria> searchRelevanceToCriteria = new EnumMap<>(SearchRelevance.class);
    final List<Criteria> collectedCriteria = Lists.newArrayList();
    for (SearchRelevance searchRelevance : DEFAULT_RELEVANCE_ORDER) {
      final Criteria orderCriteria = criteriaForSearchRelevance(searchRelevance, queryString);
      // For query "ab" and base criteria B, the first tier is startsWith(name, "ab") AND B, and
      // the second is includes(name, "ab") AND B AND NOT(startsWith(name, "ab")), so a prefix
      // match is not returned again as a contains match.
      final Criteria fullCriteria = collectedCriteria.isEmpty() ? and(orderCriteria, baseCriteria)
        : and(orderCriteria, baseCriteria, not(and(collectedCriteria)));
      searchRelevanceToCriteria.put(searchRelevance, fullCriteria);
      // Only the bare name match is collected, without the base criteria, so later tiers exclude
      // earlier ones on the name condition alone.
      collectedCriteria.add(orderCriteria);
    }
    return new SearchRelevanceCriteriaProvider(searchRelevanceToCriteria, DEFAULT_RELEVANCE_ORDER);
  }

  private static Criteria criteriaForSearchRelevance(SearchRelevance searchRelevance, final String query) {
    switch(searchRelevance) {
    // IGNORED has no name condition; it is not in the default order, so the builder never asks for
    // it.
    case IGNORED:
      return null;
    case NAME_STARTS_WITH:
      return startsWith("name", tvString(query));
    case NAME_CONTAINS:
      // With spaces, each word must be included in the name separately: "red car" becomes
      // includes(name, "red") AND includes(name, "car").
      if (query.contains(" ")) {
        final String[] queryParameters = query.split(" ", 0);
        final List<Criteria> includeCriterias = Lists.newArrayListWithCapacity(queryParameters.length);
        for (String queryParameter : queryParameters) {
          includeCriterias.add(includes("name", tvString(queryParameter)));
        }
        return and(includeCriterias);
      }
      else {
        return includes("name", tvString(query));
      }
    default:
      throw new IllegalArgumentException("Invalid SearchRelevance specified: " + searchRelevance);
    }
  }
}
