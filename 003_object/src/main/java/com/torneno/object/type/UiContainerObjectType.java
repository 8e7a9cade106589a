/*
 * Adapts report UI containers to the object save, read and type-information interfaces. It turns
 * typed values into report DTOs, saves DTOs through the container service, and reads containers by
 * UUID back into DTOs. save chooses between two paths by id: a null or zero id creates a
 * container, marked as a task report when the DTO flag is set; any other id loads the stored
 * container, overwrites its name, expression and description, and updates it. read fills a DTO
 * with a permission level for the current user and a view link built from the URL stub. Not-found
 * and privilege exceptions from the service become action exceptions with matching error codes.
 */
package com.torneno.object.type;

import com.appian.uri.UriTemplate;
import com.appian.uri.UriTemplateProvider;
import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.object.action.create.ObjectSaveResult;
import com.torneno.object.action.create.ObjectSaveSupport;
import com.torneno.object.action.read.ObjectReadSupport;
import com.torneno.object.action.security.RoleMapDefinitionFacade;
import com.torneno.object.exceptions.AppianObjectActionException;
import com.torneno.security.acl.UiContainerRole;
import com.torneno.security.auth.SecurityContextProvider;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.tempo.common.Constants;
import com.torneno.type.AppianTypeLong;
import com.torneno.type.cdt.DesignerDtoReport;
import com.torneno.type.cdt.SafeLink;
import com.torneno.type.refs.SafeUri;
import com.torneno.uicontainer.UiContainer;
import com.torneno.uicontainer.service.UiContainerService;
import com.torneno.uritemplates.UriTemplateMappings;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.Objects;
import java.util.Set;

/**
 * Object Type for the SAIL UI Container (Tempo Report).
 *
 * Some reports are designed as Tasks; essentially the same data is stored for both.
 * The isTaskReport bit is only used when a new report is created and when a report is read.
 */
public class UiContainerObjectType implements ObjectTypeInformationSupport<DesignerDtoReport>,
    ObjectSaveSupport<DesignerDtoReport>,
    ObjectReadSupport<DesignerDtoReport> {

  /**
   * Both report type ids are handled here; the Guava immutable set is returned directly by
   * getTypeIds, so callers cannot change it.
   */
  private static final Set<Long> TYPE_IDS = ImmutableSet.<Long>builder().add(AppianTypeLong.TEMPO_REPORT)
      .add(AppianTypeLong.TASK_REPORT).build();

  /**
   * Name of the URI template variable that the report's URL stub fills when the view link is
   * expanded.
   */
  private static final String URL_STUB_KEY = "urlstub";
  private final TypeService typeService;
  private final UiContainerService uiContainerService;
  private final SecurityContextProvider securityContextProvider;

  /**
   * checkNotNull rejects a missing dependency with a NullPointerException at construction rather
   * than at first use.
   */
  public UiContainerObjectType(TypeService typeService, UiContainerService uiContainerService, SecurityContextProvider securityContextProvider) {
    this.typeService = Preconditions.checkNotNull(typeService);
    this.uiContainerService = Preconditions.checkNotNull(uiContainerService);
    this.securityContextProvider = Preconditions.checkNotNull(securityContextProvider);
  }

  @Override
  public DesignerDtoReport objectFromTv(TypedValue tv) {
    return new DesignerDtoReport(tv, typeService);

  }

  @Override
  public Collection<Long> getTypeIds() {
    return TYPE_IDS;
  }

  @Override
  public ObjectSaveResult save(DesignerDtoReport dtoReport) throws AppianObjectActionException {
    Long id = dtoReport.getId();
    String name = dtoReport.getName();
    String description = dtoReport.getDescription();
    Boolean taskReport = dtoReport.isTaskReport();
    // A null Boolean counts as false, so a DTO without the flag is saved as a regular report and
    // unboxing cannot throw.
    boolean isTaskReport = taskReport != null && taskReport.booleanValue();

    String urlStub = dtoReport.getUrlStub();
    String uiExpressionToStore = dtoReport.getUiExpr();

    // Zero is treated like null as the marker of a new object; for example id 0 creates a
    // container, while id 42 updates container 42.
    if(Objects.isNull(id) || Objects.equals(id, Long.valueOf(0))) {
      id =  createUiContainer(name, description, uiExpressionToStore, urlStub, isTaskReport);
    } else {
      // The update path changes only name, expression and description; the URL stub and
      // task-report flag of a stored container are left as they were.
      id =  updateUiContainer(id, name, description, uiExpressionToStore);
    }
    // The result type comes from the DTO flag: true gives the task report type with the saved id,
    // otherwise the regular report type.
    return new ObjectSaveResult(new TypedValue(isTaskReport ? AppianTypeLong.TASK_REPORT : AppianTypeLong.TEMPO_REPORT, id));
  }

  private Long createUiContainer(String name, String description, String uiExpr, String urlStub, boolean isTaskReport) {
    UiContainer uiContainer =  new UiContainer(name, uiExpr, urlStub);
    if(isTaskReport) {
      // asTaskReport returns the instance to keep, so the local variable is replaced before the
      // description is set on it.
      uiContainer = UiContainer.UiContainerFactory.asTaskReport(uiContainer);
    }
    uiContainer.setDescription(description);
    return (Long)uiContainerService.create(uiContainer);
  }

  private Long updateUiContainer(Long id, String name, String description, String uiExpr) throws AppianObjectActionException {
    UiContainer uiContainer;
    try {
      // Loading first means fields not copied from the DTO keep their stored values when the
      // container is written back.
      uiContainer = (UiContainer) uiContainerService.get(id);
    } catch (ObjectNotFoundException e) {
      throw objectNotFoundException(e);
    } catch (InsufficientPrivilegesException e) {
      throw insufficientPrivilegesException(e);
    }
    uiContainer.setName(name);
    uiContainer.setUiExpr(uiExpr);
    uiContainer.setDescription(description);

    try {
      // The id is read from the container that update returns.
      return ((UiContainer) uiContainerService.update(uiContainer)).getId();
    } catch (InsufficientPrivilegesException e) {
      throw insufficientPrivilegesException(e);
    }
  }

  @Override
  public DesignerDtoReport read(String uuid) throws AppianObjectActionException {
    UiContainer uiContainer;

    try {
      // A missing container or a lack of rights becomes an action exception with the matching
      // error code.
      uiContainer = uiContainerService.get(uuid);
    } catch (ObjectNotFoundException e) {
      throw objectNotFoundException(e);
    } catch (InsufficientPrivilegesException e) {
      throw insufficientPrivilegesException(e);
    }
    return toDtoReport(uiContainer);
  }

  private DesignerDtoReport toDtoReport(UiContainer uiContainer) {

    String urlStub = uiContainer.getUrlStub();
    String readableUiExpr = uiContainer.getUiExpr();

    DesignerDtoReport dtoReport = new DesignerDtoReport(typeService);
    dtoReport.setId(uiContainer.getId().intValue());
    dtoReport.setUuid(uiContainer.getUuid());
    dtoReport.setDescription(uiContainer.getDescription());
    dtoReport.setName(uiContainer.getName());
    dtoReport.setTaskReport(uiContainer.isTaskReport());
    dtoReport.setUiExpr(readableUiExpr);
    dtoReport.setUrlStub(urlStub);
    // The permission level depends on the calling user as well as the container's role name, so
    // two users reading the same report can get different values.
    dtoReport.setPermissionLevel(getGenericRoleName(uiContainer.getUserRoleName()));
    dtoReport.setViewLink(getReportLink(urlStub));
    return dtoReport;
  }

  private SafeLink getReportLink(String urlStub) {
    UriTemplateMappings mappings = UriTemplateMappings.get();
    UriTemplateProvider uriTemplateProvider = mappings.getUriTemplateProvider();
    UriTemplate tempoReportUriTemplate = uriTemplateProvider.getUriTemplate(Constants.UriTemplateKeys.TEMPO_REPORT_TEMPLATE.getKey());
    // The stub is substituted for the template variable, and the resulting URL string serves as
    // both the link's URI and its label.
    String tempoReportUrl = tempoReportUriTemplate.expand(URL_STUB_KEY, urlStub);
    SafeUri safeUri = new SafeUri(tempoReportUrl);
    SafeLink safeLink = new SafeLink(typeService);
    safeLink.setUri(safeUri);
    safeLink.setLabel(tempoReportUrl);
    return safeLink;
  }

  private String getGenericRoleName(String reportRoleName) {
    // System administrators get the administrator role before the role name is checked, so they
    // receive it even when the container reports no role.
    if(securityContextProvider.get().isSysAdmin()) {
      return RoleMapDefinitionFacade.RoleKey.ADMINISTRATOR.getRole();
    }
    // With no role name there is no permission level, and the DTO gets null.
    if(reportRoleName == null || "".equals(reportRoleName)) {
      return null;
    }
    UiContainerRole uiContainerRole = UiContainerRole.fromRoleName(reportRoleName);
    String roleName = null;
    // Each of the four container roles maps to the generic role of the same name; any other value
    // leaves the result null.
    switch (uiContainerRole) {
      case ADMINISTRATOR:
        roleName = RoleMapDefinitionFacade.RoleKey.ADMINISTRATOR.getRole();
      break;
      case EDITOR:
        roleName = RoleMapDefinitionFacade.RoleKey.EDITOR.getRole();
      break;
      case AUDITOR:
        roleName = RoleMapDefinitionFacade.RoleKey.AUDITOR.getRole();
      break;
      case VIEWER:
        roleName = RoleMapDefinitionFacade.RoleKey.VIEWER.getRole();
      break;
    default:
      break;
    }
    return roleName;
  }

  /**
   * Returns rather than throws, so callers write throw themselves and the Java compiler sees that
   * the branch ends; the original exception is kept as the cause.
   */
  private static AppianObjectActionException objectNotFoundException(Exception e) {
    return new AppianObjectActionException(ErrorCode.APP_DESIGNER_ACTION_OBJECT_DOES_NOT_EXIST, e);
  }

  private static AppianObjectActionException insufficientPrivilegesException(Exception e) {
    return new AppianObjectActionException(ErrorCode.APP_DESIGNER_ACTION_PERMISSION_DENIED, e);
  }

}
