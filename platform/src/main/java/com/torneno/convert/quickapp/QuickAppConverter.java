package com.torneno.convert.quickapp;

import com.torneno.object.quickapps.backend.QuickApp;
import com.torneno.type.cdt.QuickAppsDtoQuickApp;

/**
 * Turns a stored quick app into the value the designer reads.
 */
public interface QuickAppConverter {
  QuickAppsDtoQuickApp convert(QuickApp quickApp);
}
