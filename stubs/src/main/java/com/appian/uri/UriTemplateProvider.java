package com.appian.uri;

/**
 * Stand-in for the maker's URI template library (not served): gives URI templates by key.
 */
public interface UriTemplateProvider {
  UriTemplate getUriTemplate(String key);
}
