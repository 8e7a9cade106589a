package com.appian.uri;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the maker's URI template library (not served): a URI with {name} placeholders.
 */
public class UriTemplate {
  private final String template;

  public UriTemplate(String template) {
    this.template = template;
  }

  /** The URI with the named placeholder replaced by the URL-encoded value. */
  public String expand(String name, Object value) {
    return template.replace("{" + name + "}",
      value == null ? "" : URLEncoder.encode(value.toString(), StandardCharsets.UTF_8));
  }
}
