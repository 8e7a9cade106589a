package com.torneno.uicontainer;

import com.torneno.core.expr.portable.Type;
import com.torneno.object.locking.NeedsLockValidation;
import com.torneno.security.acl.Role;
import com.torneno.security.acl.Roles;
import com.torneno.tempo.common.RoleMappedEntity;

import java.util.LinkedHashSet;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.xml.namespace.QName;

/**
 * A UI container: an interface expression shown in Tempo under a url stub, as a report or, when
 * marked, as a task report.
 */
@Entity
@Table(name = "ui_container")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "kind")
@DiscriminatorValue("report")
public class UiContainer extends RoleMappedEntity implements NeedsLockValidation {
  public static final QName QNAME = Type.UI_CONTAINER.getQName();
  public static final LinkedHashSet<Role> ALL_ROLES = new LinkedHashSet<>(
      List.of(Roles.REPORT_ADMIN, Roles.REPORT_EDITOR, Roles.REPORT_AUDITOR, Roles.REPORT_VIEWER));

  @Column(length = 100000)
  private String uiExpr;
  private String urlStub;
  private boolean taskReport = this instanceof TaskReport;
  @Transient
  private String userRoleName;

  public UiContainer() {
  }

  public UiContainer(String name, String uiExpr, String urlStub) {
    setName(name);
    this.uiExpr = uiExpr;
    this.urlStub = urlStub;
  }

  public String getUiExpr() {
    return uiExpr;
  }

  public void setUiExpr(String uiExpr) {
    this.uiExpr = uiExpr;
  }

  public String getUrlStub() {
    return urlStub;
  }

  public boolean isTaskReport() {
    return taskReport;
  }

  /**
   * @return the role of the user who read the container, or null
   */
  public String getUserRoleName() {
    return userRoleName;
  }

  public void setUserRoleName(String userRoleName) {
    this.userRoleName = userRoleName;
  }

  @Override
  public LinkedHashSet<Role> getRoles() {
    return ALL_ROLES;
  }

  /**
   * UI containers are edited under design object locks, so each update checks them.
   */
  @Override
  public boolean needsLockValidationOnUpdate() {
    return true;
  }

  /**
   * Makes containers of the other kinds.
   */
  public static final class UiContainerFactory {
    private UiContainerFactory() {
    }

    /**
     * @return a task report with the container's values
     */
    public static UiContainer asTaskReport(UiContainer container) {
      UiContainer report = new TaskReport();
      report.setId(container.getId());
      report.setUuid(container.getUuid());
      report.setName(container.getName());
      report.setDescription(container.getDescription());
      report.setRoleMap(container.getRoleMap());
      report.uiExpr = container.uiExpr;
      report.urlStub = container.urlStub;
      return report;
    }
  }
}
