/*
 * Holds a fixed type mask and optional narrower criteria, each left null until its setter is
 * called. The filter is passed to content queries such as ContentService.getAllChildrenIds.
 */
package com.torneno.suiteapi.content;

/**
 * Selects content items by type mask and, optionally, subtype, root, access level, parent, name,
 * description and extension.
 */
public class ContentFilter {
  /**
   * Every user of ALL shares this one instance, with mask 255 and no other criterion set. Its
   * setters are public, so a value set on it is seen by every holder.
   */
  public static final ContentFilter ALL = new ContentFilter(255);

  private final int typemask;
  private Integer subtype;
  private Long root;
  private Integer accessLevel;
  private Long parent;
  private String name;
  private String description;
  private String[] extension;

  /**
   * Only the type mask is required, and it cannot change after construction.
   */
  public ContentFilter(int typemask) {
    this.typemask = typemask;
  }

  public int getTypemask() {
    return typemask;
  }

  public Integer getSubtype() {
    return subtype;
  }

  public void setSubtype(Integer subtype) {
    this.subtype = subtype;
  }

  public Long getRoot() {
    return root;
  }

  public void setRoot(Long root) {
    this.root = root;
  }

  public Integer getAccessLevel() {
    return accessLevel;
  }

  public void setAccessLevel(Integer accessLevel) {
    this.accessLevel = accessLevel;
  }

  public Long getParent() {
    return parent;
  }

  public void setParent(Long parent) {
    this.parent = parent;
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

  public String[] getExtension() {
    return extension;
  }

  public void setExtension(String[] extension) {
    this.extension = extension;
  }
}
