package com.torneno.object.filter;

import java.util.Collections;
import java.util.List;

/**
 * Interface for defining App Designer filters.
 */
public interface AppDesignerFilterSupport {
  /**
   * Fixed negative filter type ids. Each must stay distinct from every other getType() value.
   */
  public static final Long ALL_OBJECTS_VIEW = -1L;
  public static final Long UNREFERENCED_OBJECTS_VIEW = -2L;
  public static final Long PROCESS_REPORT = -3L;
  public static final Long GENERIC_FOLDER = -4L;

  /**
   * Filters are enabled unless an implementation overrides this.
   */
  default boolean isEnabled() {
    return true;
  }

  /**
   * @return the Long id of the filter type.
   */
  Long getType();

  /**
   * @return the key in the bundle for the label of the filter.
   */
  String bundleStringKey();

  /**
   * @return the string value of the filter used in encoding/decoding.
   */
  String filterValue();

  /**
   * @return the list of supported object container types for the filter type; empty by default.
   */
  default List<Long> supportedContainerTypes() {
    // This list is immutable, so callers must copy it before adding types.
    return Collections.emptyList();
  }
}
