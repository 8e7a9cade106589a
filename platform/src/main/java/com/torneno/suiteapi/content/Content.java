/*
 * Holds one content item as mutable properties, set one by one, plus an open map of type-specific
 * attributes. Documents, folders and knowledge centers extend it with their own fields. Security
 * flags can be built up by OR-ing, and the attribute map is never null.
 */
package com.torneno.suiteapi.content;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * A content item of the content engine; its type-specific values live in its attributes.
 */
public class Content {
  /**
   * UNIQUE_NONE and UNIQUE_FOR_TYPE take their values, 0 and 1, from ContentConstants.
   * UNIQUE_FOR_PARENT is set here directly to 3.
   */
  public static final Integer UNIQUE_NONE = ContentConstants.UNIQUE_NONE;
  public static final Integer UNIQUE_FOR_TYPE = ContentConstants.UNIQUE_FOR_TYPE;
  public static final Integer UNIQUE_FOR_PARENT = 3;

  private Long id;
  private String uuid;
  private String name;
  private String description;
  private Long parent;
  private Integer security;
  private Integer subtype;
  private String creator;
  private Date createdTimestamp;
  private Date updatedTimestamp;
  private Map<String, Object> attributes = new HashMap<>();

  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public String getUuid() {
    return uuid;
  }

  public void setUuid(String uuid) {
    this.uuid = uuid;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public Long getParent() {
    return parent;
  }

  public void setParent(Long parent) {
    this.parent = parent;
  }

  public Integer getSecurity() {
    return security;
  }

  public void setSecurity(Integer security) {
    this.security = security;
  }

  /**
   * OR-s the flags into the current value and treats an unset value as 0. From null with flags 4
   * the result is 4; from 1 with flags 4 it is 5. Bits already set stay set.
   */
  public void addSecurity(int flags) {
    security = (security == null ? 0 : security) | flags;
  }

  public Integer getSubtype() {
    return subtype;
  }

  public void setSubtype(Integer subtype) {
    this.subtype = subtype;
  }

  public String getCreator() {
    return creator;
  }

  public void setCreator(String creator) {
    this.creator = creator;
  }

  public Date getCreatedTimestamp() {
    return createdTimestamp;
  }

  public void setCreatedTimestamp(Date createdTimestamp) {
    this.createdTimestamp = createdTimestamp;
  }

  public Date getUpdatedTimestamp() {
    return updatedTimestamp;
  }

  public void setUpdatedTimestamp(Date updatedTimestamp) {
    this.updatedTimestamp = updatedTimestamp;
  }

  public Map<String, Object> getAttributes() {
    return attributes;
  }

  public void setAttributes(Map<String, Object> attributes) {
    // A null argument becomes a fresh empty map, so getAttributes never returns null. Any other
    // map is kept as given, not copied, so later changes to it show in this item.
    this.attributes = attributes == null ? new HashMap<>() : attributes;
  }
}
