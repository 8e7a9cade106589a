/*
 * Applications are kept as application-kind nodes of the shared ContentStore, and the service
 * context's actor is checked against each node before it is read or changed. Every change holds
 * the store's lock. A save resolves the node by id, or by uuid when the id is null. It then checks
 * the name, URL identifier and actions, and keeps only the content, datatype, data store and
 * process model entries that appear in the binder's result. The save adds a new version rather
 * than replacing one. addAction and updateAction edit the actions of the latest version and save
 * it again under the same lock.
 */
package com.torneno.standin.content;

import com.torneno.applications.ExtendedApplicationService;
import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.ix.Type;
import com.torneno.ix.binding.BinderFacade;
import com.torneno.ix.binding.LocalBindingMap;
import com.torneno.services.ServiceContext;
import com.torneno.standin.content.ContentStore.Actor;
import com.torneno.standin.content.ContentStore.Kind;
import com.torneno.standin.content.ContentStore.Node;
import com.torneno.suiteapi.applications.ActionNotFoundException;
import com.torneno.suiteapi.applications.Application;
import com.torneno.suiteapi.applications.ApplicationAction;
import com.torneno.suiteapi.applications.ApplicationNotFoundException;
import com.torneno.suiteapi.applications.ApplicationRoleMap;
import com.torneno.suiteapi.applications.InvalidActionException;
import com.torneno.suiteapi.applications.InvalidApplicationException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.common.exceptions.StorageLimitException;
import com.torneno.suiteapi.content.ContentConstants;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * Stand-in for the application store ("extended-application-service"): applications are content
 * items of a {@link ContentStore}, each save a new version; it acts for one service context (or,
 * with none, for the signed-in user).
 */
public class ApplicationServiceStandIn implements ExtendedApplicationService {
  private static final List<Type<?, ?>> DELETABLE = List.of(Type.CONTENT, Type.DATATYPE, Type.DATA_STORE,
    Type.PROCESS_MODEL, Type.PROCESS_MODEL_FOLDER);

  private final ContentStore store;
  private final ServiceContext sc;

  public ApplicationServiceStandIn(ContentStore store, ServiceContext sc) {
    this.store = store;
    this.sc = sc;
  }

  private Node application(Long id) throws ApplicationNotFoundException {
    Node node = store.node(id);
    if (node == null || node.kind != Kind.APPLICATION) {
      throw new ApplicationNotFoundException("No application with id " + id);
    }
    return node;
  }

  private Application read(Node node) throws PrivilegeException {
    store.require(node, store.actor(sc), ContentStore.VIEW);
    return (Application) store.view(node, node.versions.size() - 1);
  }

  @Override
  public Application getApplication(Long id) throws PrivilegeException, ApplicationNotFoundException {
    return read(application(id));
  }

  @Override
  public Application getApplicationByUuid(String uuid) throws PrivilegeException, ApplicationNotFoundException {
    Node node = store.node(uuid);
    if (node == null || node.kind != Kind.APPLICATION) {
      throw new ApplicationNotFoundException("No application with uuid " + uuid);
    }
    return read(node);
  }

  @Override
  public void save(Application application) throws PrivilegeException, InvalidApplicationException,
    ApplicationNotFoundException, InvalidActionException {
    synchronized (store) {
      Node byUuid = store.node(application.getUuid());
      Node node = application(application.getId() != null ? application.getId() : byUuid == null ? null : byUuid.id);
      Actor actor = store.actor(sc);
      store.require(node, actor, ContentStore.EDIT);
      check(application, node.id);
      dropDeleted(application);
      store.addVersion(node, application, actor.name);
    }
  }

  /**
   * Content, datatypes, data stores and process models (and their folders) that were deleted, even
   * since the application was read, leave it.
   */
  private static void dropDeleted(Application application) {
    LocalBindingMap existing = ApplicationContextHolder.getBean(BinderFacade.class)
      .bind(application.getAssociatedObjects().getGlobalIdMap());
    for (Type<?, ?> type : DELETABLE) {
      application.getObjectsByType(type).retainAll(existing.get(type).keySet());
    }
  }

  /** Names and URL identifiers are unique among applications; actions need a label and a process model. */
  private void check(Application application, Long self) throws InvalidApplicationException, InvalidActionException {
    if (Strings.isNullOrEmpty(application.getName()) || application.getName().trim().isEmpty()) {
      throw new InvalidApplicationException("An application needs a name");
    }
    if (store.isNameTaken(application.getName(), Kind.APPLICATION, null, self, ContentConstants.UNIQUE_FOR_TYPE)) {
      throw new InvalidApplicationException("An application named " + application.getName() + " exists");
    }
    if (application.getUrlIdentifier() != null && isUrlTaken(application.getUrlIdentifier(), self)) {
      throw new InvalidApplicationException("The URL identifier " + application.getUrlIdentifier() + " is taken");
    }
    for (ApplicationAction action : application.getActions()) {
      if (Strings.isNullOrEmpty(action.getDisplayLabel()) || Strings.isNullOrEmpty(action.getProcessModelUuid())) {
        throw new InvalidActionException("An action needs a label and a process model");
      }
    }
  }

  private boolean isUrlTaken(String url, Long self) {
    return store.nodes().stream().anyMatch(n -> n.kind == Kind.APPLICATION && !n.id.equals(self)
      && url.equalsIgnoreCase(((Application) n.current()).getUrlIdentifier()));
  }

  @Override
  public void delete(Long id) throws PrivilegeException, ApplicationNotFoundException {
    synchronized (store) {
      Node node = application(id);
      store.require(node, store.actor(sc), ContentStore.ADMIN);
      store.remove(node);
    }
  }

  /** The groups the application's role map makes administrators and viewers. */
  @Override
  public ApplicationRoleMap getRoleMap(Long id) throws PrivilegeException, ApplicationNotFoundException {
    Node node = application(id);
    store.require(node, store.actor(sc), ContentStore.VIEW);
    ApplicationRoleMap roleMap = new ApplicationRoleMap();
    roleMap.setAdministratorGroups(ContentStore.groups(node, "administrators"));
    roleMap.setViewerGroups(ContentStore.groups(node, "readers"));
    return roleMap;
  }

  @Override
  public void setRoleMap(Long id, ApplicationRoleMap roleMap) throws PrivilegeException, ApplicationNotFoundException {
    synchronized (store) {
      Node node = application(id);
      store.require(node, store.actor(sc), ContentStore.ADMIN);
      setGroups(node, "administrators", roleMap.getAdministratorGroups());
      setGroups(node, "readers", roleMap.getViewerGroups());
    }
  }

  private static void setGroups(Node node, String role, Long[] groups) {
    node.actors(role, "groups").clear();
    node.actors(role, "groups").addAll(Arrays.asList(groups));
  }

  @Override
  public void addAction(Long applicationId, ApplicationAction action) throws PrivilegeException,
    InvalidApplicationException, ApplicationNotFoundException, InvalidActionException {
    synchronized (store) {
      Application application = getApplication(applicationId);
      List<ApplicationAction> actions = new ArrayList<>(Arrays.asList(application.getActions()));
      actions.add(action.clone());
      application.setApplicationActions(Application.ApplicationActions.toApplicationActions(
        actions.toArray(new ApplicationAction[0])));
      save(application);
    }
  }

  @Override
  public void updateAction(Long applicationId, ApplicationAction action) throws PrivilegeException,
    InvalidApplicationException, ApplicationNotFoundException, InvalidActionException, ActionNotFoundException {
    synchronized (store) {
      Application application = getApplication(applicationId);
      ApplicationAction[] actions = application.getActions();
      int index = 0;
      while (index < actions.length && !Objects.equals(actions[index].getActionUuid(), action.getActionUuid())) {
        index++;
      }
      if (index == actions.length) {
        throw new ActionNotFoundException("Application " + applicationId + " has no action " + action.getActionUuid());
      }
      actions[index] = action.clone();
      application.setApplicationActions(Application.ApplicationActions.toApplicationActions(actions));
      save(application);
    }
  }

  @Override
  public String getUniqueApplicationUrl() {
    int number = 1;
    while (isUrlTaken("app-" + number, null)) {
      number++;
    }
    return "app-" + number;
  }

  /** Stores a new application, with no parent and the creator as its administrator. */
  @Override
  public Long create(Application application) throws InvalidApplicationException {
    synchronized (store) {
      Actor actor = store.actor(sc);
      try {
        check(application, null);
      } catch (InvalidActionException e) {
        throw new InvalidApplicationException(e.getMessage());
      }
      if (store.node(application.getUuid()) != null) {
        throw new InvalidApplicationException("Content with the uuid " + application.getUuid() + " exists");
      }
      try {
        return store.add(Kind.APPLICATION, application.getUuid(), null, application, actor.name).id;
      } catch (StorageLimitException e) {
        throw new InvalidApplicationException(e.getMessage());
      }
    }
  }
}
