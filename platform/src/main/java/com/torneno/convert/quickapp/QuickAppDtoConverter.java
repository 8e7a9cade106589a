package com.torneno.convert.quickapp;

import com.torneno.object.quickapps.backend.QuickApp;
import com.torneno.type.cdt.QuickAppsDtoQuickApp;

/**
 * Turns the quick app the designer sent into a quick app to store.
 */
public interface QuickAppDtoConverter {
  QuickApp convert(QuickAppsDtoQuickApp quickApp);
}
