package com.torneno.common.paging;

import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.portable.Value;
import com.torneno.object.query.SearchRelevance;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * One page of objects as dictionaries, the number of objects on all pages and, for a keyword
 * search, each row's relevance rank.
 */
public class DictionarySubset {
  private Value<Dictionary>[] value = new Value[0];
  private int totalCount;
  private int[] searchRelevanceRanks;

  public Value<Dictionary>[] getValue() {
    return value;
  }

  public void setValue(Value<Dictionary>[] value) {
    this.value = value;
  }

  public int getTotalCount() {
    return totalCount;
  }

  public void setTotalCount(int totalCount) {
    this.totalCount = totalCount;
  }

  /**
   * Sets each row's engine rank (see {@link SearchRelevance#getEngineRanking()}); null when
   * unranked.
   */
  public void setSearchRelevanceRanks(int[] searchRelevanceRanks) {
    this.searchRelevanceRanks = searchRelevanceRanks;
  }

  /**
   * The relevance all rows share: IGNORED when unranked, null when the rows differ.
   */
  public SearchRelevance getAllSearchRelevance() {
    if (searchRelevanceRanks == null) {
      return SearchRelevance.IGNORED;
    }
    SearchRelevance[] relevances = SearchRelevance.getSearchRelevance(searchRelevanceRanks);
    for (SearchRelevance relevance : relevances) {
      if (relevance != relevances[0]) {
        return null;
      }
    }
    return relevances.length == 0 ? SearchRelevance.IGNORED : relevances[0];
  }

  /**
   * Splits the rows into one subset per relevance, in row order. Each subset's total counts its
   * own rows; the rows on other pages count towards the last subset.
   */
  public DictionarySubset[] groupBySearchRelevance() {
    SearchRelevance[] relevances = searchRelevanceRanks == null ? new SearchRelevance[0]
      : SearchRelevance.getSearchRelevance(searchRelevanceRanks);
    Map<SearchRelevance, List<Value<Dictionary>>> groups = new EnumMap<>(SearchRelevance.class);
    for (int i = 0; i < value.length; i++) {
      SearchRelevance relevance = i < relevances.length ? relevances[i] : SearchRelevance.IGNORED;
      groups.computeIfAbsent(relevance, r -> new ArrayList<>()).add(value[i]);
    }
    List<DictionarySubset> subsets = new ArrayList<>();
    groups.forEach((relevance, rows) -> {
      DictionarySubset subset = new DictionarySubset();
      subset.setValue(rows.toArray(new Value[0]));
      subset.setTotalCount(rows.size());
      int[] ranks = new int[rows.size()];
      Arrays.fill(ranks, relevance.getEngineRanking());
      subset.setSearchRelevanceRanks(ranks);
      subsets.add(subset);
    });
    if (!subsets.isEmpty()) {
      DictionarySubset last = subsets.get(subsets.size() - 1);
      last.setTotalCount(last.getTotalCount() + Math.max(0, totalCount - value.length));
    }
    return subsets.toArray(new DictionarySubset[0]);
  }
}
