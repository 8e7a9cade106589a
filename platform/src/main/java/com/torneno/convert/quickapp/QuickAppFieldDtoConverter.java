package com.torneno.convert.quickapp;

import com.torneno.object.quickapps.backend.QuickAppField;
import com.torneno.type.cdt.QuickAppsDtoField;

import java.util.List;

/**
 * Turns the quick app fields the designer sent into fields to store.
 */
public interface QuickAppFieldDtoConverter {
  List<QuickAppField> convert(List<QuickAppsDtoField> fields);
}
