package com.torneno.suiteapi.process.forms;

import java.util.HashMap;
import java.util.Locale;

/**
 * The forms of a process model by locale.
 */
public class FormConfigMap extends HashMap<Locale, FormConfig> {
  private static final long serialVersionUID = 1L;
}
