package com.torneno.convert.quickapp;

import com.torneno.object.quickapps.backend.QuickApp;
import com.torneno.type.cdt.QuickAppsDtoQuickApp;

/**
 * Turns the quick app the designer sent into a new quick app to store. Its collaborators go to
 * the group made for it, not onto the quick app.
 */
public class QuickAppDtoConverterImpl implements QuickAppDtoConverter {
  private final QuickAppFieldDtoConverter fieldConverter;

  public QuickAppDtoConverterImpl(QuickAppFieldDtoConverter fieldConverter) {
    this.fieldConverter = fieldConverter;
  }

  @Override
  public QuickApp convert(QuickAppsDtoQuickApp dto) {
    QuickApp quickApp = new QuickApp();
    quickApp.setName(dto.getName());
    quickApp.setDescription(dto.getDescription());
    quickApp.setRecordName(dto.getRecordName());
    quickApp.setRecordPluralName(dto.getRecordPluralName());
    quickApp.setHidden(dto.isHidden());
    quickApp.setFields(fieldConverter.convert(dto.getFields()));
    return quickApp;
  }
}
