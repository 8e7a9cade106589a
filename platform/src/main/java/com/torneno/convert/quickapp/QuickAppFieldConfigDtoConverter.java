package com.torneno.convert.quickapp;

import com.torneno.object.quickapps.backend.QuickAppFieldConfig;
import com.torneno.type.cdt.QuickAppsDtoFieldConfig;

import java.util.List;

/**
 * Turns the field choices the designer sent into choices to store.
 */
public interface QuickAppFieldConfigDtoConverter {
  List<QuickAppFieldConfig> convert(List<QuickAppsDtoFieldConfig> configs);
}
