package com.torneno.record.domain;

import com.torneno.type.cdt.DesignerDtoUserFilter;

import java.util.List;

/**
 * A user filter of a record type: a field the records can be faceted by, in its place among the
 * filters and the facets.
 */
public class FieldCfg {
  /**
   * How the facet's options are made.
   */
  public enum FacetType {
    CUSTOM_BUCKETS_CLOSED, EXPRESSION
  }

  private RecordType recordType;
  private final String name;
  private final Integer sortOrderIndex;
  private final Integer facetOrderIndex;
  private FacetType facetType;
  private String facetExpr;
  private String description;
  private String sourceRef;
  private String facetLabelExpr;
  private List<String> facetOptions;

  public FieldCfg(DesignerDtoUserFilter filter) {
    name = filter.getName();
    sortOrderIndex = filter.getSortOrderIndex();
    facetOrderIndex = filter.getFacetOrderIndex();
  }

  public void setRecordType(RecordType recordType) {
    this.recordType = recordType;
  }

  public FacetType getFacetType() {
    return facetType;
  }

  public void setFacetExpr(String facetExpr) {
    this.facetExpr = facetExpr;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public void setSourceRef(String sourceRef) {
    this.sourceRef = sourceRef;
  }

  public void setFacetLabelExpr(String facetLabelExpr) {
    this.facetLabelExpr = facetLabelExpr;
  }

  public void setFacetOptions(List<String> facetOptions) {
    this.facetOptions = facetOptions;
  }
}
