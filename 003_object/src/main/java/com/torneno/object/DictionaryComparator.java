/*
 * Orders dictionary rows by a list of sort fields, each field breaking ties left by the ones
 * before it. A null row sorts after every non-null row, and a field missing from either row is
 * skipped. The "id" field may hold either a plain value or a nested dictionary; in the second case
 * its own "id" entry is compared.
 */
package com.torneno.object;

import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.common.paging.SortInfo;

import java.util.Comparator;
import java.util.List;

public class DictionaryComparator implements Comparator<Dictionary> {

  private final List<SortInfo> listOfSortInfo;

  /**
   * An empty or null sort list falls back to the shared default, so compare always has at least
   * that list to work with.
   */
  public DictionaryComparator(List<SortInfo> listOfSortInfo) {
    if (listOfSortInfo == null || listOfSortInfo.size() == 0) {
      listOfSortInfo = AppianObjectSelectionSelectorImpl.DEFAULT_SORT_INFO;
    }
    this.listOfSortInfo = listOfSortInfo;
  }

  @Override
  public int compare (Dictionary d1, Dictionary d2) {
    if (d1 == d2) {
      return 0;
    }
    // Returning 1 for a null left row and -1 for a null right row puts nulls last in ascending and
    // descending order alike.
    if (d1 == null) {
      return 1;
    }
    if (d2 == null) {
      return -1;
    }

    for (SortInfo sortInfo : listOfSortInfo) {
      String field = sortInfo.getField();

      Value f1Value = d1.getValue(field);
      Value f2Value = d2.getValue(field);
      // A field the rows lack (one that was not requested) orders nothing.
      if (f1Value == null || f2Value == null) {
        continue;
      }
      Value f1;
      Value f2;

      // A dictionary-typed id is unwrapped, so a row holding {id: 5} compares equal to a row
      // holding the plain value 5.
      if ("id".equals(field)) {
        if (Type.DICTIONARY.equals(f1Value.getType())) {
          Dictionary id1Dictionary = (Dictionary) f1Value.getValue();
          f1 = id1Dictionary.getValue("id");
        } else {
          f1 = f1Value;
        }

        if (Type.DICTIONARY.equals(f2Value.getType())) {
          Dictionary id2Dictionary = (Dictionary) f2Value.getValue();
          f2 = id2Dictionary.getValue("id");
        } else {
          f2 = f2Value;
        }
      } else {
        f1 = f1Value;
        f2 = f2Value;
      }

      // We use compareToIgnoreCase because sorting regular strings results in ABC, etc. before abc
      int compare = f1.compareToIgnoreCase(f2);
      if (compare != 0) {
        // Descending negates the result: if compare is -1 (f1 before f2), a descending field
        // returns 1.
        return sortInfo.isAscending() ? compare : -compare;
      }
    }
    return 0;
  }

  @Override
  public String toString() {
    return "DictionaryComparator["+listOfSortInfo+"]";
  }
}
