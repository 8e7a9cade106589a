package com.torneno.ix.analysis.index;

import java.util.List;
import java.util.Locale;

/**
 * One reference between two objects, with the path inside the referring object where it sits.
 */
public class Relationship {
  private final Breadcrumbs breadcrumbs;

  public Relationship(List<String> path) {
    this.breadcrumbs = new Breadcrumbs(path);
  }

  public Breadcrumbs getBreadcrumbs() {
    return breadcrumbs;
  }

  /**
   * The path of a reference inside an object, such as its node and field names.
   */
  public static class Breadcrumbs {
    private final List<String> path;

    Breadcrumbs(List<String> path) {
      this.path = path;
    }

    public String getText(Locale locale) {
      return String.join(" > ", path);
    }
  }
}
