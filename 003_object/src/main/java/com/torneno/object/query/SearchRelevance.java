/*
 * Maps each relevance tier to the integer ranking the engine uses and back, through a static
 * rank-to-constant map filled when the enum class initializes. Array helpers convert in both
 * directions element by element and pass null through.
 */
package com.torneno.object.query;

import java.util.HashMap;
import java.util.Map;

/**
 * Relevance ranking for a TypedValueQuery search.
 */
public enum SearchRelevance {
  NAME_STARTS_WITH(99000),
  NAME_CONTAINS(90000),
  IGNORED(0);

  private final int engineRanking;
  /**
   * Keyed by ranking, so each constant needs a distinct ranking; with a duplicate, only the
   * constant listed later would be reachable by rank.
   */
  private static Map<Integer, SearchRelevance> searchRelevanceByRankMap = new HashMap<Integer, SearchRelevance>();

  static {
    for (SearchRelevance sr : SearchRelevance.values()) {
      searchRelevanceByRankMap.put(sr.getEngineRanking(), sr);
    }
  }

  private SearchRelevance(int engineRanking) {
    this.engineRanking = engineRanking;
  }

  public final int getEngineRanking() {
    return engineRanking;
  }

  /**
   * An unknown rank throws instead of returning null: 99000 gives NAME_STARTS_WITH, while 50000
   * fails.
   */
  public static SearchRelevance getSearchRelevanceByRank(int rank) {
    SearchRelevance sr = searchRelevanceByRankMap.get(rank);
    if (sr == null) {
      throw new IllegalArgumentException("Illegal rank " + rank);
    }
    return sr;
  }

  /**
   * Ranks 99000 and 0 become NAME_STARTS_WITH and IGNORED; a single unknown rank aborts the whole
   * conversion with an exception.
   */
  public static SearchRelevance [] getSearchRelevance(int [] searchRelevanceRanks) {
    if (searchRelevanceRanks == null) {
      return null;
    }

    final int length = searchRelevanceRanks.length;
    SearchRelevance [] searchRelevance = new SearchRelevance[length];
    for (int i = 0; i < length; i++) {
      searchRelevance[i] = getSearchRelevanceByRank(searchRelevanceRanks[i]);
    }

    return searchRelevance;
  }

  public static int[] getSearchRelevanceRanks(SearchRelevance [] searchRelevance) {
    if (searchRelevance == null) {
      return null;
    }

    final int length = searchRelevance.length;
    int [] searchRelevanceRanks = new int[length];
    for (int i = 0; i < length; i++) {
      searchRelevanceRanks[i] = searchRelevance[i].getEngineRanking();
    }

    return searchRelevanceRanks;
  }
}
