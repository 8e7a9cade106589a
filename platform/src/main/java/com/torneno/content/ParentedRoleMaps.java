package com.torneno.content;

import com.torneno.suiteapi.content.ContentRoleMap;

/**
 * The role maps of content items and of their parents, with each item's preferred editor and
 * extension, all indexed like the requested ids.
 */
public class ParentedRoleMaps {
  private final ContentRoleMap[] mainRoleMap;
  private final ContentRoleMap[] parentRoleMap;
  private final String[] preferredEditor;
  private final String[] extension;

  public ParentedRoleMaps(ContentRoleMap[] mainRoleMap, ContentRoleMap[] parentRoleMap, String[] preferredEditor,
      String[] extension) {
    this.mainRoleMap = mainRoleMap;
    this.parentRoleMap = parentRoleMap;
    this.preferredEditor = preferredEditor;
    this.extension = extension;
  }

  public ContentRoleMap[] getMainRoleMap() {
    return mainRoleMap;
  }

  public ContentRoleMap[] getParentRoleMap() {
    return parentRoleMap;
  }

  public String[] getPreferredEditor() {
    return preferredEditor;
  }

  public String[] getExtension() {
    return extension;
  }
}
