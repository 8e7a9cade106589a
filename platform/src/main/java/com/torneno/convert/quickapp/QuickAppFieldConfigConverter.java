package com.torneno.convert.quickapp;

import com.torneno.object.quickapps.backend.QuickAppFieldConfig;
import com.torneno.type.cdt.QuickAppsDtoFieldConfig;

import java.util.List;

/**
 * Turns the stored choices of a quick app field into the values the designer reads.
 */
public interface QuickAppFieldConfigConverter {
  List<QuickAppsDtoFieldConfig> convert(List<QuickAppFieldConfig> configs);
}
