/*
 * Collects dictionary subsets in buckets by search relevance and turns them into one result page.
 * Factories build an instance that is empty, that holds one list under a single relevance, that
 * combines several instances, or that sorts subsets into buckets by their own relevance;
 * addSubsets can add more later. getResultPage merges each requested bucket with a k-way merge
 * ordered by DictionaryComparator on the paging sort. Start index and batch size are applied
 * inside each bucket, and the buckets are joined in the order requested.
 */
package com.torneno.object;

import com.torneno.common.paging.DictionarySubset;
import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.portable.Value;
import com.torneno.object.query.SearchRelevance;
import com.torneno.suiteapi.common.ResultPage;
import com.torneno.suiteapi.common.paging.PagingInfo;
import com.torneno.suiteapi.common.paging.SortInfo;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;

/**
 * Holds the DictionarySubsets grouped by SearchRelevance and merges them on
 * request.  Subsets are only merged within the same SearchRelevance, never
 * across SearchRelevance values; the merged lists are then concatenated in the
 * requested SearchRelevance order.
 * 
 */
public final class ObjectQueryResults {

	/**
	 * A relevance that was never added has no key, and lookups treat a missing key as an empty
	 * list.
	 */
	private final EnumMap<SearchRelevance, List<DictionarySubset>> searchRelevanceToSubset;

	private ObjectQueryResults(EnumMap<SearchRelevance, List<DictionarySubset>> searchRelevaceOrderToSubset) {
		this.searchRelevanceToSubset = searchRelevaceOrderToSubset;
	}

	/**
	 * Appends to the bucket's existing list and creates the list on first use; if the list came
	 * from forSingleSubset, it is the caller's own list that grows.
	 */
	public void addSubsets(SearchRelevance searchRelevance, List<DictionarySubset> dictionarySubsets) {
		List<DictionarySubset> subsets = searchRelevanceToSubset.get(searchRelevance);
		if (subsets == null) {
			subsets = Lists.newArrayList();
			searchRelevanceToSubset.put(searchRelevance, subsets);
		}
		subsets.addAll(dictionarySubsets);
	}

	private void addSubset(SearchRelevance searchRelevance, DictionarySubset dictionarySubset) {
		List<DictionarySubset> subsets = searchRelevanceToSubset.get(searchRelevance);
		if (subsets == null) {
			subsets = Lists.newArrayList();
			searchRelevanceToSubset.put(searchRelevance, subsets);
		}
		subsets.add(dictionarySubset);
	}

	public List<DictionarySubset> getForNoSortRelevanceOrder() {
		return getForSearchRelevance(SearchRelevance.IGNORED);
	}

	/**
	 * Returns the stored list itself rather than a copy, or an immutable empty list when the
	 * bucket is absent.
	 */
	public List<DictionarySubset> getForSearchRelevance(SearchRelevance searchRelevance) {
		List<DictionarySubset> subsets = searchRelevanceToSubset.get(searchRelevance);
		if (subsets == null) {
			return ImmutableList.of();
		}
		return subsets;
	}

	/**
	 * Counts the dictionaries actually held, whereas available items sum each subset's total
	 * count.
	 */
	public int getSize() {
		int size = 0;
		for (List<DictionarySubset> subsets : searchRelevanceToSubset.values()) {
			for (DictionarySubset subset : subsets) {
				size += subset.getValue().length;
			}
		}
		return size;
	}

	public ResultPage getResultPage(PagingInfo pagingInfo, List<SearchRelevance> searchRelevanceList) {
		int availableItems = 0;
		List<Dictionary> finalMergedList = Lists.newArrayList();
		List<Long> failedIds = new ArrayList<>();  
		List<Integer> codesForFailedIds = new ArrayList<>();  

		// Merge the subsets of each SearchRelevance separately and append the
		// merged lists in the order of searchRelevanceList.
		for (SearchRelevance searchRelevance : searchRelevanceList) {
			// Paging is applied per bucket, so each requested relevance may contribute up to a
			// full batch: a batch size of 10 over two buckets of 20 rows yields up to 20
			// dictionaries.
			List<Dictionary> merged = mergeForSearchRelevance(searchRelevance, pagingInfo);
			// Available items add up the total counts of the requested buckets only.
			availableItems += availableItemsForSearchRelevance(searchRelevance);
			finalMergedList.addAll(merged);
		}

		ResultPage resultPage = new ResultPage();
		Dictionary[] dictionaries = finalMergedList.toArray(new Dictionary[finalMergedList.size()]);
		resultPage.addResults(dictionaries);
		resultPage.setAvailableItems(availableItems);
		
		int failedIdsSize = failedIds.size();
		if (failedIdsSize > 0) {
			resultPage.setFailedIds(failedIds.toArray(new Long[failedIdsSize]));
		} else {
			resultPage.setFailedIds(new Long[0]);
		}
		int codesForFailedIdsSize = codesForFailedIds.size();
		if (codesForFailedIdsSize > 0) {
			resultPage.setCodesForFailedIds(codesForFailedIds.toArray(new Integer[codesForFailedIdsSize]));
		} else {
			resultPage.setCodesForFailedIds(new Integer[0]);
		}

		return resultPage;
	}

	private int availableItemsForSearchRelevance(SearchRelevance searchRelevance) {
		List<DictionarySubset> subsets = searchRelevanceToSubset.get(searchRelevance);
		if (subsets == null) {
			return 0;
		}
		int availableItems = 0;
		for (DictionarySubset subset : subsets) {
			availableItems += subset.getTotalCount();
		}
		return availableItems;
	}

	private List<Dictionary> mergeForSearchRelevance(SearchRelevance searchRelevance, PagingInfo pagingInfo) {
		List<DictionarySubset> subsets = searchRelevanceToSubset.get(searchRelevance);
		if (subsets == null || subsets.isEmpty()) {
			return ImmutableList.of();
		}
		// Each subset's value array becomes one merge source; without paging info, the comparator
		// gets null sort info.
		List<Value<Dictionary>[]> engineValues = Lists.newArrayListWithExpectedSize(subsets.size());
		for (DictionarySubset subset : subsets) {
			engineValues.add(subset.getValue());
		}
		List<SortInfo> listOfSortInfo = (pagingInfo != null) ? pagingInfo.getSort() : null;
		Comparator comparator = new DictionaryComparator(listOfSortInfo);
		return merge(comparator, engineValues, pagingInfo);
	}

	// initial capacity of the merged list: the batch size when it is known and
	// below 1000, otherwise 50
	private static int allocationSize(PagingInfo pagingInfo, int batchSize) {
		return pagingInfo != null && batchSize > 0 && batchSize < 1000 ? batchSize : 50;
	}

	private static int batchSize(PagingInfo pagingInfo) {
		// With no paging info the batch is unbounded (Integer.MAX_VALUE), and startIndex below
		// gives 0.
		return pagingInfo != null ? pagingInfo.getBatchSize() : Integer.MAX_VALUE;
	}

	private static int startIndex(PagingInfo pagingInfo) {
		return pagingInfo != null ? pagingInfo.getStartIndex() : 0;
	}

	private static int[] mergeSourceLength(List<Value<Dictionary>[]> engineValues) {
		int n = engineValues.size();
		int[] mergeSourceLength = new int[n];
		for (int i = 0; i < n; i++) {
			mergeSourceLength[i] = engineValues.get(i).length;
		}
		return mergeSourceLength;
	}

	/**
	 * Merges the pre-ordered engine values into a single list ordered by the comparator,
	 * adding items from the start index on and stopping once the batch size is reached.
	 * 
	 * @param comparator
	 *        any Comparator<Dictionary>
	 * @param engineValues
	 *        the engine values, what Dictionaries get stored in each DictionarySubset, pre-ordered
	 * @param pagingInfo
	 *        the start index and batch size
	 * @return the merged Dictionaries
	 */
	@VisibleForTesting
	public static List<Dictionary> merge(Comparator comparator, List<Value<Dictionary>[]> engineValues, PagingInfo pagingInfo) {
		// Each source must already be ordered by the comparator, because the merge only compares
		// current heads; the output is ordered only when the inputs are.
		int n = engineValues.size();
		int[] mergeSourceLength = mergeSourceLength(engineValues);
		int index = 0;
		// mergeIndex[i] is the position of source i's current head, and compare[i] holds that
		// head's dictionary, or null once the source has been used up.
		int[] mergeIndex = new int[n];
		int startIndex = startIndex(pagingInfo);
		int batchSize = batchSize(pagingInfo);
		int allocationSize = allocationSize(pagingInfo, batchSize);
		List<Dictionary> mergedList = new ArrayList<>(allocationSize);
		Dictionary[] compare = new Dictionary[n];
		// sources counts the non-empty sources, and the loop ends when the last of them runs out.
		int sources = 0;

		for (int i = 0; i < n; i++) {
			if (mergeSourceLength[i] > 0) {
				compare[i] = engineValues.get(i)[0].getValue();
				sources++;
			} else {
				compare[i] = null;
			}
		}

		// A zero batch returns nothing, whereas a negative batch is unlimited, since the size
		// check below needs batchSize >= 0.
		if (batchSize == 0) {
			return mergedList;
		}

		while (true) {
			Dictionary c = null;
			int which = 0;
			int i;

			// Takes the first live head as the starting candidate and moves i past it, so the scan
			// below skips it.
			for (i = 0; i < n; i++) {
				c = compare[i];
				if (c != null) {
					which = i;
					++i;
					break;
				}
			}
			// This is reached only when every source was empty from the start, because the last
			// source running dry breaks the loop below.
			if (c == null) {
				return mergedList;
			}
			for (; i < n; i++) {
				if (compare[i] != null) {
					int comparison = comparator.compare(compare[i], c);
					// Only a strictly smaller head replaces the candidate, so ties go to the
					// lowest source index.
					if (comparison < 0) {
						c = compare[i];
						which = i;
					}
				}
			}

			// index counts merged items from 1, and an item is kept once its count reaches
			// startIndex: with startIndex 3 the first two items are skipped, while 0 and 1 both
			// keep the first item.
			if (++index >= startIndex) {
				mergedList.add(c);
				if (batchSize >= 0 && mergedList.size() >= batchSize) {
					return mergedList;
				}
			}

			// Advances the chosen source; when it runs dry it drops out, and the loop ends as soon
			// as no source remains.
			if (++mergeIndex[which] < mergeSourceLength[which]) {
				compare[which] = engineValues.get(which)[mergeIndex[which]].getValue();
			} else {
				if (--sources == 0) {
					break;
				}

				compare[which] = null;
			}
		}
		return mergedList;
	}

	public static ObjectQueryResults getEmpty() {
		EnumMap<SearchRelevance, List<DictionarySubset>> filterToSubsetMap = new EnumMap<SearchRelevance, List<DictionarySubset>>(SearchRelevance.class);
		return new ObjectQueryResults(filterToSubsetMap);
	}

	/**
	 * Stores the given list itself as the bucket, without copying it.
	 */
	public static ObjectQueryResults forSingleSubset(SearchRelevance searchRelevance, List<DictionarySubset> subsets) {
		EnumMap<SearchRelevance, List<DictionarySubset>> filterToSubsetMap = new EnumMap<SearchRelevance, List<DictionarySubset>>(SearchRelevance.class);
		filterToSubsetMap.put(searchRelevance, subsets);
		return new ObjectQueryResults(filterToSubsetMap);
	}

	/**
	 * Every relevance of every input is visited, so the result has a fresh list for each relevance
	 * value, empty where no input had subsets; the inputs' elements are added to these new lists,
	 * so the input lists are not shared.
	 */
	public static ObjectQueryResults combine(List<ObjectQueryResults> resultsList) {
		EnumMap<SearchRelevance, List<DictionarySubset>> searchRelevanceToSubset = new EnumMap<SearchRelevance, List<DictionarySubset>>(
				SearchRelevance.class);
		ObjectQueryResults combinedResult = new ObjectQueryResults(searchRelevanceToSubset);
		for (ObjectQueryResults result : resultsList) {
			for (SearchRelevance searchRelevance : SearchRelevance.values()) {
				List<DictionarySubset> searchRelevanceResults = result.getForSearchRelevance(searchRelevance);
				combinedResult.addSubsets(searchRelevance, searchRelevanceResults);
			}
		}

		return combinedResult;
	}

	public static ObjectQueryResults getForEmbeddedSearchRelevance(List<DictionarySubset> subsets) {
		ObjectQueryResults objectQueryResults = ObjectQueryResults.getEmpty();
		// sort ds into searchRelevance bucket
		for (DictionarySubset dictionarySubset : subsets) {
			// A non-null getAllSearchRelevance files the subset whole under that value; when it is
			// null, the subset is split with groupBySearchRelevance and each part is filed under
			// its own getAllSearchRelevance.
			SearchRelevance searchRelevance = dictionarySubset.getAllSearchRelevance();
			if (searchRelevance != null) {
				objectQueryResults.addSubset(searchRelevance, dictionarySubset);
			} else {
				DictionarySubset[] groupedSubsets = dictionarySubset.groupBySearchRelevance();
				for (DictionarySubset groupedSubset : groupedSubsets) {
					objectQueryResults.addSubset(groupedSubset.getAllSearchRelevance(), groupedSubset);
				}
			}
		}
		return objectQueryResults;
	}

	public static ObjectQueryResults getForNoSearchRelevance(List<DictionarySubset> subsets) {
		// Everything goes under IGNORED, the bucket that getForNoSortRelevanceOrder reads.
		return forSingleSubset(SearchRelevance.IGNORED, subsets);
	}

	@Override
	public String toString() {
		return "ObjectQueryResults [sortRelevanceOrderToSubsetMap=" + searchRelevanceToSubset + "]";
	}
}
