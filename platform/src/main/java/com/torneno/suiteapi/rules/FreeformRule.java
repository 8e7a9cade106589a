/*
 * Gives typed access to the attribute map inherited from Content. Each getter reads the value
 * stored under a fixed key and casts it, and each setter writes the value under that key. A cast
 * throws ClassCastException if a value of another type was stored under the key.
 */
package com.torneno.suiteapi.rules;

import com.torneno.suiteapi.content.Content;
import com.torneno.suiteapi.type.NamedTypedValue;

/**
 * An expression rule: its definition, inputs and preferred editor are held in its attributes.
 */
public class FreeformRule extends Content {
  private static final String DEFINITION = "definition";
  private static final String PARAMS = "params";
  private static final String PREFERRED_EDITOR = "preferredEditor";

  public String getDefinition() {
    return (String) getAttributes().get(DEFINITION);
  }

  public void setDefinition(String definition) {
    getAttributes().put(DEFINITION, definition);
  }

  public NamedTypedValue[] getParams() {
    return (NamedTypedValue[]) getAttributes().get(PARAMS);
  }

  public void setParams(NamedTypedValue[] params) {
    getAttributes().put(PARAMS, params);
  }

  /**
   * Only a getter is declared here for this key, so the value is read only from whatever the
   * attributes already hold.
   */
  public String getPreferredEditor() {
    return (String) getAttributes().get(PREFERRED_EDITOR);
  }
}
