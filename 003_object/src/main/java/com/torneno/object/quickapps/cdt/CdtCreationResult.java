package com.torneno.object.quickapps.cdt;

import com.google.common.collect.Iterables;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Holds the data of the CDTs for reuse when creating datastore entities, records, etc.
 */
public class CdtCreationResult {

  private List<CdtData> cdtData;
  private CdtData mainCdtData;
  private CdtData changeCdtData;

  public CdtCreationResult(List<CdtData> cdtData) {
    this.cdtData = cdtData;
  }

  /**
   * @return full list of CDT data
   */
  public List<CdtData> getCdtData() {
    return cdtData;
  }

  /**
   * @return CDT data for the Main CDT, or <code>null</code> if there is no CDT data
   */
  public CdtData getMainCdtData() {
    // A null result is not cached, so an empty list is re-checked on every call.
    if (mainCdtData == null) {
      mainCdtData = getOnlyInstanceOfCdtData(CdtData.Category.MAIN);
    }
    return mainCdtData;
  }

  /**
   * @return CDT data for the Change CDT, or <code>null</code> if there is no CDT data
   */
  public CdtData getChangeCdtData() {
    if (changeCdtData == null) {
      changeCdtData = getOnlyInstanceOfCdtData(CdtData.Category.CHANGE);
    }
    return changeCdtData;
  }

  /**
   * Get the one instance of a given category of CDT data, or null if there is no CDT data.
   */
  private CdtData getOnlyInstanceOfCdtData(CdtData.Category category) {
    if (cdtData == null || cdtData.isEmpty()) {
      return null;
    }
    // CdtData does not override equals, so the set only merges the same instance listed twice.
    Set<CdtData> filteredCdtData = cdtData.stream()
        .filter(cdtData -> cdtData.getCategory() == category)
        .collect(Collectors.toSet());
    // Throws when the list is non-empty but holds no entry of this category, or holds more than
    // one.
    return Iterables.getOnlyElement(filteredCdtData);
  }
}
