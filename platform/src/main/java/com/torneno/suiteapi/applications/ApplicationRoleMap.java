package com.torneno.suiteapi.applications;

/**
 * Who may administer and who may view an application, as group ids.
 */
public class ApplicationRoleMap {
  private Long[] administratorGroups = new Long[0];
  private Long[] viewerGroups = new Long[0];

  public Long[] getAdministratorGroups() {
    return administratorGroups;
  }

  public Long[] getViewerGroups() {
    return viewerGroups;
  }

  public void setAdministratorGroups(Long[] administratorGroups) {
    this.administratorGroups = administratorGroups;
  }

  public void setViewerGroups(Long[] viewerGroups) {
    this.viewerGroups = viewerGroups;
  }
}
