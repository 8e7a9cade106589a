/*
 * Maps each field the designer sent onto a new field to store, one to one and in the same order.
 * The type text goes through QuickAppFieldType.fromText, and each field's choices go through the
 * config converter.
 */
package com.torneno.convert.quickapp;

import com.torneno.object.quickapps.backend.QuickAppField;
import com.torneno.object.quickapps.backend.QuickAppFieldType;
import com.torneno.type.cdt.QuickAppsDtoField;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Turns the quick app fields the designer sent into fields to store; a field without an id is new.
 */
public class QuickAppFieldDtoConverterImpl implements QuickAppFieldDtoConverter {
  private final QuickAppFieldConfigDtoConverter configConverter;

  public QuickAppFieldDtoConverterImpl(QuickAppFieldConfigDtoConverter configConverter) {
    this.configConverter = configConverter;
  }

  @Override
  public List<QuickAppField> convert(List<QuickAppsDtoField> fields) {
    // A null list gives an empty, mutable list; no field is filtered out here, unlike the
    // stored-to-designer direction, which drops deleted fields.
    if (fields == null) {
      return new ArrayList<>();
    }
    return fields.stream().map(this::toField).collect(Collectors.toList());
  }

  private QuickAppField toField(QuickAppsDtoField dto) {
    QuickAppField field = new QuickAppField();
    // A null id is carried over unchanged.
    field.setId(dto.getId());
    field.setName(dto.getName());
    // The type text must be one that fromText accepts; the outcome for any other text is decided
    // by fromText.
    field.setType(QuickAppFieldType.fromText(dto.getType()));
    field.setRequired(dto.isRequired());
    field.setInstructions(dto.getInstructions());
    field.setHelpTooltip(dto.getHelpTooltip());
    field.setPlaceholderText(dto.getPlaceholderText());
    field.setConfigs(configConverter.convert(dto.getConfigs()));
    return field;
  }
}
