package com.torneno.convert.quickapp;

import com.torneno.object.quickapps.backend.QuickAppField;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.type.cdt.QuickAppsDtoField;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Turns the stored fields of a quick app that are not deleted into the values the designer reads.
 */
public class QuickAppFieldConverterImpl implements QuickAppFieldConverter {
  private final QuickAppFieldConfigConverter configConverter;

  /**
   * @param typeService not used: the field values need no type lookups
   */
  public QuickAppFieldConverterImpl(TypeService typeService, QuickAppFieldConfigConverter configConverter) {
    this.configConverter = configConverter;
  }

  @Override
  public List<QuickAppsDtoField> convert(List<QuickAppField> fields) {
    if (fields == null) {
      return new ArrayList<>();
    }
    return fields.stream().filter(f -> !f.isDeleted()).map(this::toDto).collect(Collectors.toList());
  }

  private QuickAppsDtoField toDto(QuickAppField field) {
    QuickAppsDtoField dto = new QuickAppsDtoField();
    dto.setId(field.getId());
    dto.setName(field.getName());
    dto.setType(field.getType().getText());
    dto.setRequired(field.isRequired());
    dto.setInstructions(field.getInstructions());
    dto.setHelpTooltip(field.getHelpTooltip());
    dto.setPlaceholderText(field.getPlaceholderText());
    dto.setConfigs(configConverter.convert(field.getConfigs()));
    return dto;
  }
}
