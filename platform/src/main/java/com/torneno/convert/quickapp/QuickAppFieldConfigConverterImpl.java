package com.torneno.convert.quickapp;

import com.torneno.object.quickapps.backend.QuickAppFieldConfig;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.type.cdt.QuickAppsDtoFieldConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Turns the stored choices of a quick app field into the values the designer reads, keeping the
 * key of each choice's lookup row.
 */
public class QuickAppFieldConfigConverterImpl implements QuickAppFieldConfigConverter {
  /**
   * @param typeService not used: the choice values need no type lookups
   */
  public QuickAppFieldConfigConverterImpl(TypeService typeService) {
  }

  @Override
  public List<QuickAppsDtoFieldConfig> convert(List<QuickAppFieldConfig> configs) {
    if (configs == null) {
      return new ArrayList<>();
    }
    return configs.stream().map(config -> {
      QuickAppsDtoFieldConfig dto = new QuickAppsDtoFieldConfig();
      dto.setData(config.getData());
      dto.setLookupKey(config.getLookupKey());
      return dto;
    }).collect(Collectors.toList());
  }
}
