package com.torneno.ix.activity;

import com.torneno.type.cdt.IxActivityInfo;

/**
 * Keeps the history of imports and exports.
 */
public interface IxActivityService {
  void recordActivity(IxActivityInfo info);
}
