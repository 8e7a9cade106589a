/*
 * Maps one quick app field to the quick_app_field table. It holds its name, type, flags and help
 * texts, plus the database names generated for it: a column, a lookup table, a join table and an
 * inverse join column. The rows belong to a QuickApp through its quick_app_id join column. Each
 * field in turn owns its ordered config entries through a cascaded field_id link.
 */
package com.torneno.object.quickapps.backend;

import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.OrderColumn;
import javax.persistence.Table;

/**
 * One field of a quick app record, with the database names generated for it and its configs.
 */
@Entity
@Table(name = "quick_app_field")
public class QuickAppField {
  /**
   * Filled in by the identity column on insert. A public setter also lets callers set it.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  private String name;

  /**
   * Stored by constant name in field_type, so renaming a QuickAppFieldType constant would leave
   * old rows unreadable. Reordering the constants would not.
   */
  @Enumerated(EnumType.STRING)
  @Column(name = "field_type")
  private QuickAppFieldType type;

  /**
   * A primitive, so the value is never null and is false unless set.
   */
  private boolean required;

  /**
   * Setting this flag leaves the row and its configs in place.
   */
  private boolean deleted;

  /**
   * This and the other text columns allow up to 4000 characters.
   */
  @Column(length = 4000)
  private String instructions;

  @Column(length = 4000)
  private String helpTooltip;

  @Column(length = 4000)
  private String placeholderText;

  /**
   * This name and the three table and column names below are stored as given; nothing here builds
   * them.
   */
  private String columnName;

  private String lookupTableName;

  private String joinTableName;

  private String inverseJoinColumnName;

  /**
   * Saving or deleting the field cascades to its configs, and config_index keeps their list order.
   */
  @OneToMany(cascade = CascadeType.ALL)
  @JoinColumn(name = "field_id")
  @OrderColumn(name = "config_index")
  private List<QuickAppFieldConfig> configs;

  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public QuickAppFieldType getType() {
    return type;
  }

  public void setType(QuickAppFieldType type) {
    this.type = type;
  }

  public boolean isRequired() {
    return required;
  }

  public void setRequired(boolean required) {
    this.required = required;
  }

  public boolean isDeleted() {
    return deleted;
  }

  public void setDeleted(boolean deleted) {
    this.deleted = deleted;
  }

  public String getInstructions() {
    return instructions;
  }

  public void setInstructions(String instructions) {
    this.instructions = instructions;
  }

  public String getHelpTooltip() {
    return helpTooltip;
  }

  public void setHelpTooltip(String helpTooltip) {
    this.helpTooltip = helpTooltip;
  }

  public String getPlaceholderText() {
    return placeholderText;
  }

  public void setPlaceholderText(String placeholderText) {
    this.placeholderText = placeholderText;
  }

  public String getColumnName() {
    return columnName;
  }

  public void setColumnName(String columnName) {
    this.columnName = columnName;
  }

  public String getLookupTableName() {
    return lookupTableName;
  }

  public void setLookupTableName(String lookupTableName) {
    this.lookupTableName = lookupTableName;
  }

  public String getJoinTableName() {
    return joinTableName;
  }

  public void setJoinTableName(String joinTableName) {
    this.joinTableName = joinTableName;
  }

  public String getInverseJoinColumnName() {
    return inverseJoinColumnName;
  }

  public void setInverseJoinColumnName(String inverseJoinColumnName) {
    this.inverseJoinColumnName = inverseJoinColumnName;
  }

  public List<QuickAppFieldConfig> getConfigs() {
    return configs;
  }

  public void setConfigs(List<QuickAppFieldConfig> configs) {
    this.configs = configs;
  }
}
