/*
 * Extends a content item with a community knowledge center's access, search and approval settings,
 * kept as plain properties.
 */
package com.torneno.suiteapi.knowledge;

import com.torneno.suiteapi.content.Content;

/**
 * A knowledge center of a community, with its access and approval settings.
 */
public class CommunityKnowledgeCenter extends Content {
  private boolean requiresAccessApproval;
  private boolean searchable;
  /**
   * The two flags above are primitives that default to false. This one is a Boolean that stays
   * null until set, so readers must allow for null.
   */
  private Boolean changesRequireApproval;

  public boolean isRequiresAccessApproval() {
    return requiresAccessApproval;
  }

  public void setRequiresAccessApproval(boolean requiresAccessApproval) {
    this.requiresAccessApproval = requiresAccessApproval;
  }

  public boolean isSearchable() {
    return searchable;
  }

  public void setSearchable(boolean searchable) {
    this.searchable = searchable;
  }

  public Boolean getChangesRequireApproval() {
    return changesRequireApproval;
  }

  public void setChangesRequireApproval(Boolean changesRequireApproval) {
    this.changesRequireApproval = changesRequireApproval;
  }
}
