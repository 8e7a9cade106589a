/*
 * Holds one shared, fixed map from template key to URI template and hands it out through a
 * provider lambda that looks keys up. Only the Tempo report page, /tempo/reports/{urlstub}, is
 * mapped.
 */
package com.torneno.uritemplates;

import com.appian.uri.UriTemplate;
import com.appian.uri.UriTemplateProvider;
import com.torneno.tempo.common.Constants;

import java.util.Map;

import com.google.common.collect.ImmutableMap;

/**
 * The URI templates of the platform's pages, by key.
 */
public final class UriTemplateMappings {
  private static final UriTemplateMappings INSTANCE = new UriTemplateMappings(ImmutableMap.of(
    Constants.UriTemplateKeys.TEMPO_REPORT_TEMPLATE.getKey(), new UriTemplate("/tempo/reports/{urlstub}")));

  private final Map<String, UriTemplate> templates;

  private UriTemplateMappings(Map<String, UriTemplate> templates) {
    this.templates = templates;
  }

  public static UriTemplateMappings get() {
    return INSTANCE;
  }

  public UriTemplateProvider getUriTemplateProvider() {
    return key -> {
      UriTemplate template = templates.get(key);
      // An unknown key throws IllegalArgumentException naming the key, instead of handing back
      // null for callers to expand.
      if (template == null) {
        throw new IllegalArgumentException("No URI template " + key);
      }
      return template;
    };
  }
}
