package com.torneno.object.quickapps.backend;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A config entry of a quick app field: a lookup option or a referenced uuid, and for lookup
 * options the key of the row written for it.
 */
@Entity
@Table(name = "quick_app_field_cfg")
public class QuickAppFieldConfig {
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  @Column(length = 4000)
  private String data;

  private Long lookupKey;

  public String getData() {
    return data;
  }

  public void setData(String data) {
    this.data = data;
  }

  public Long getLookupKey() {
    return lookupKey;
  }

  public void setLookupKey(Long lookupKey) {
    this.lookupKey = lookupKey;
  }
}
