package com.torneno.convert.quickapp;

import com.torneno.object.quickapps.backend.QuickAppFieldConfig;
import com.torneno.type.cdt.QuickAppsDtoFieldConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Turns the field choices the designer sent into choices to store; a choice with a lookup key
 * keeps its lookup row.
 */
public class QuickAppFieldConfigDtoConverterImpl implements QuickAppFieldConfigDtoConverter {

  @Override
  public List<QuickAppFieldConfig> convert(List<QuickAppsDtoFieldConfig> configs) {
    if (configs == null) {
      return new ArrayList<>();
    }
    return configs.stream().map(dto -> {
      QuickAppFieldConfig config = new QuickAppFieldConfig();
      config.setData(dto.getData());
      config.setLookupKey(dto.getLookupKey());
      return config;
    }).collect(Collectors.toList());
  }
}
