package com.torneno.convert.quickapp;

import com.torneno.object.quickapps.backend.QuickAppField;
import com.torneno.type.cdt.QuickAppsDtoField;

import java.util.List;

/**
 * Turns stored quick app fields into the values the designer reads.
 */
public interface QuickAppFieldConverter {
  List<QuickAppsDtoField> convert(List<QuickAppField> fields);
}
