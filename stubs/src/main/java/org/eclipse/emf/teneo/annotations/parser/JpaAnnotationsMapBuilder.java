/*
 * Stand-in for the JPA annotation parser of the EMF persistence library (not served): splits a
 * text of annotations such as "@Id @GeneratedValue @Column(length=255)" into a map from each
 * annotation's name to its argument text ("" where it has none).
 */
package org.eclipse.emf.teneo.annotations.parser;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class JpaAnnotationsMapBuilder {
  private static final Pattern ANNOTATION = Pattern.compile("@(\\w+)\\s*(?:\\(((?:\"[^\"]*\"|\\([^()]*\\)|[^()\"])*)\\))?");

  private JpaAnnotationsMapBuilder() {
  }

  public static Map<String, String> buildJpaAnnotationsMap(String annotations) {
    Map<String, String> map = new LinkedHashMap<>();
    if (annotations != null) {
      Matcher m = ANNOTATION.matcher(annotations);
      while (m.find()) {
        map.put(m.group(1), m.group(2) == null ? "" : m.group(2).trim());
      }
    }
    return map;
  }
}
