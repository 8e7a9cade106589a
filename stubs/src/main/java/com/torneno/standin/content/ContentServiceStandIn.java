/*
 * Answers content service and knowledge center calls from an in-memory ContentStore, acting for
 * the actor that store.actor(sc) resolves anew on each call. Before most operations, lookups go
 * through existing(...), which turns a missing id or uuid into InvalidContentException, and
 * store.require checks that the actor holds the VIEW, EDIT or ADMIN role the operation needs.
 * Create, createVersion, move, delete, setRoleMapForAllVersions, clone and updateFields hold the
 * store's lock, so their checks and writes happen together; reads, the document size update, test
 * data and subscriptions run without it. Object queries go to ContentQuery. Test cases are kept by
 * the store's test data service under the item's uuid, id and type name.
 */
package com.torneno.standin.content;

import com.torneno.common.paging.DictionarySubset;
import com.torneno.common.query.Criteria;
import com.torneno.content.CloneOverrideFields;
import com.torneno.content.ExtendedContentService;
import com.torneno.content.InvalidParentContentException;
import com.torneno.content.ParentContentPrivilegeException;
import com.torneno.content.ParentedRoleMaps;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.object.selector.Transform;
import com.torneno.object.test.TestData;
import com.torneno.object.test.TestDataId;
import com.torneno.services.ServiceContext;
import com.torneno.standin.content.ContentStore.Actor;
import com.torneno.standin.content.ContentStore.Kind;
import com.torneno.standin.content.ContentStore.Node;
import com.torneno.suiteapi.collaboration.KnowledgeCenterService;
import com.torneno.suiteapi.common.ResultList;
import com.torneno.suiteapi.common.exceptions.DuplicateUuidException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.common.exceptions.InvalidKnowledgeCenterException;
import com.torneno.suiteapi.common.exceptions.InvalidVersionException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.common.exceptions.StorageLimitException;
import com.torneno.suiteapi.common.paging.PagingInfo;
import com.torneno.suiteapi.content.Approval;
import com.torneno.suiteapi.content.Content;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentFilter;
import com.torneno.suiteapi.content.ContentRoleMap;
import com.torneno.suiteapi.content.exceptions.HasChildrenException;
import com.torneno.suiteapi.content.exceptions.IllegalRecursionException;
import com.torneno.suiteapi.content.exceptions.InsufficientNameUniquenessException;
import com.torneno.suiteapi.content.exceptions.InvalidContentException;
import com.torneno.suiteapi.content.exceptions.InvalidTypeMaskException;
import com.torneno.suiteapi.knowledge.Document;
import com.torneno.suiteapi.type.TypedValue;
import com.google.common.base.Strings;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * Stand-in for the content engine's service ("extended-content-service") and its knowledge center
 * service, acting for one service context (or, with none, for the signed-in user) on the items of
 * a {@link ContentStore}.
 */
public class ContentServiceStandIn implements ExtendedContentService, KnowledgeCenterService {
  private final ContentStore store;
  private final ServiceContext sc;

  public ContentServiceStandIn(ContentStore store, ServiceContext sc) {
    this.store = store;
    this.sc = sc;
  }

  private Actor who() {
    return store.actor(sc);
  }

  private Node existing(Long id) throws InvalidContentException {
    Node node = store.node(id);
    if (node == null) {
      throw new InvalidContentException("No content with id " + id);
    }
    return node;
  }

  private Node existing(Content content) throws InvalidContentException {
    Node node = content.getId() != null ? store.node(content.getId()) : store.node(content.getUuid());
    if (node == null) {
      throw new InvalidContentException("No content with id " + content.getId() + " or uuid " + content.getUuid());
    }
    return node;
  }

  @Override
  public Long create(Content content, Integer uniqueness) throws PrivilegeException, InvalidContentException,
    InsufficientNameUniquenessException, DuplicateUuidException, StorageLimitException {
    synchronized (store) {
      Actor actor = who();
      Kind kind = Kind.of(content);
      Long parentId = content.getParent() != null ? content.getParent() : store.defaultParent(kind);
      Node parent = store.container(parentId);
      if (parentId == null ? kind == Kind.DOCUMENT : parent == null) {
        throw new InvalidContentException("No folder with id " + parentId + " to hold " + content.getName());
      }
      if (parent != null && !store.mayAddTo(parent, actor)) {
        throw new PrivilegeException(actor.name, parentId, ErrorCode.APP_DESIGNER_FOLDER_MODIFY_PERMISSION_DENIED,
          parentId);
      }
      checkName(content.getName(), kind, parentId, null, uniqueness);
      if (store.node(content.getUuid()) != null) {
        throw new DuplicateUuidException("Content with the uuid " + content.getUuid() + " exists");
      }
      return store.add(kind, content.getUuid(), parentId, content, actor.name).id;
    }
  }

  private void checkName(String name, Kind kind, Long parent, Long self, Integer uniqueness)
    throws InvalidContentException, InsufficientNameUniquenessException {
    if (Strings.isNullOrEmpty(name)) {
      throw new InvalidContentException("Content needs a name");
    }
    if (store.isNameTaken(name, kind, parent, self, uniqueness)) {
      throw new InsufficientNameUniquenessException("The name " + name + " is taken");
    }
  }

  @Override
  public Approval createVersion(Content content, Integer uniqueness) throws PrivilegeException, InvalidContentException,
    InsufficientNameUniquenessException {
    synchronized (store) {
      Actor actor = who();
      Node node = existing(content);
      store.require(node, actor, ContentStore.EDIT);
      if (content.getParent() != null && !content.getParent().equals(node.parent)) {
        try {
          move(node, content.getParent(), actor);
        } catch (IllegalRecursionException e) {
          throw new InvalidContentException(e.getMessage());
        }
      }
      checkName(content.getName(), node.kind, node.parent, node.id, uniqueness);
      store.addVersion(node, content, actor.name);
      return new Approval(new Long[] {node.id});
    }
  }

  @Override
  public Content getVersion(Long id, Integer version) throws PrivilegeException, InvalidContentException,
    InvalidVersionException {
    return read(existing(id), version);
  }

  @Override
  public Content getVersion(String uuid, Integer version) throws PrivilegeException, InvalidContentException,
    InvalidVersionException {
    Node node = store.node(uuid);
    if (node == null) {
      throw new InvalidContentException("No content with uuid " + uuid);
    }
    return read(node, version);
  }

  private Content read(Node node, Integer version) throws PrivilegeException, InvalidVersionException {
    store.require(node, who(), ContentStore.VIEW);
    return store.view(node, ContentStore.version(node, version));
  }

  /**
   * The readable versions of the items of the type mask; each requested id gets result code 0
   * when its version is in the results and 1 when not.
   */
  @Override
  public ResultList getVersionsList(Long[] ids, Integer version, int typeMask) throws InvalidTypeMaskException {
    checkMask(typeMask);
    Actor actor = who();
    List<Content> results = new ArrayList<>();
    Integer[] codes = new Integer[ids.length];
    for (int i = 0; i < ids.length; i++) {
      Node node = store.node(ids[i]);
      codes[i] = 1;
      try {
        if (node != null && (node.kind.mask & typeMask) != 0 && store.role(node, actor) >= ContentStore.VIEW) {
          results.add(store.view(node, ContentStore.version(node, version)));
          codes[i] = 0;
        }
      } catch (InvalidVersionException e) {
        codes[i] = 1;
      }
    }
    return new ResultList(results.toArray(), codes);
  }

  private static void checkMask(int typeMask) throws InvalidTypeMaskException {
    if (typeMask <= 0 || typeMask > 255) {
      throw new InvalidTypeMaskException("Invalid type mask " + typeMask);
    }
  }

  @Override
  public ResultList getContentList(Long[] ids, int typeMask) throws InvalidTypeMaskException {
    return getVersionsList(ids, ContentConstants.VERSION_CURRENT, typeMask);
  }

  /** The ids of all the readable items below the item that pass the filter. */
  @Override
  public Long[] getAllChildrenIds(Long id, ContentFilter filter, Integer modifiers) throws InvalidContentException,
    InvalidTypeMaskException {
    ContentFilter contentFilter = filter == null ? ContentFilter.ALL : filter;
    checkMask(contentFilter.getTypemask());
    Actor actor = who();
    return store.descendants(existing(id)).stream()
      .filter(n -> ContentStore.matches(n, contentFilter) && store.role(n, actor) >= ContentStore.VIEW)
      .map(n -> n.id).toArray(Long[]::new);
  }

  @Override
  public Long getIdByUuid(String uuid) {
    Node node = store.node(uuid);
    return node == null ? null : node.id;
  }

  @Override
  public Long[] getIdsByUuid(String[] uuids) {
    return Arrays.stream(uuids).map(this::getIdByUuid).toArray(Long[]::new);
  }

  @Override
  public void setSizeOfDocumentVersion(Long documentId) throws PrivilegeException, InvalidContentException {
    Node node = existing(documentId);
    if (node.kind != Kind.DOCUMENT) {
      throw new InvalidContentException("Content " + documentId + " is no document");
    }
    store.require(node, who(), ContentStore.EDIT);
    node.current().getAttributes().put("size", new File(((Document) node.current()).getInternalFilename()).length());
  }

  @Override
  public void move(Long id, Long newParent) throws PrivilegeException, InvalidContentException,
    IllegalRecursionException {
    synchronized (store) {
      Actor actor = who();
      Node node = existing(id);
      store.require(node, actor, ContentStore.EDIT);
      move(node, newParent, actor);
    }
  }

  private void move(Node node, Long newParent, Actor actor) throws InvalidContentException, PrivilegeException,
    IllegalRecursionException {
    Node parent = store.container(newParent);
    if (parent == null) {
      throw new InvalidContentException("No folder with id " + newParent);
    }
    if (!store.mayAddTo(parent, actor)) {
      throw new PrivilegeException(actor.name, newParent, ErrorCode.APP_DESIGNER_FOLDER_MODIFY_PERMISSION_DENIED,
        newParent);
    }
    for (Node n = parent; n != null; n = store.node(n.parent)) {
      if (n == node) {
        throw new IllegalRecursionException("Content " + node.id + " can't be moved below itself");
      }
    }
    node.parent = newParent;
  }

  @Override
  public void delete(Long id, Boolean permanently) throws PrivilegeException, InvalidContentException,
    HasChildrenException {
    delete(new Long[] {id}, permanently);
  }

  /** Deletes the items, each with its administrator role, if none keeps a child not deleted with it. */
  @Override
  public void delete(Long[] ids, Boolean permanently) throws PrivilegeException, InvalidContentException,
    HasChildrenException {
    synchronized (store) {
      Actor actor = who();
      Set<Long> deleted = new HashSet<>(Arrays.asList(ids));
      List<Node> nodes = new ArrayList<>();
      for (Long id : ids) {
        Node node = existing(id);
        if (store.isRoot(node)) {
          throw new PrivilegeException(actor.name, id, ErrorCode.APP_DESIGNER_ACTION_PERMISSION_DENIED, id);
        }
        store.require(node, actor, ContentStore.ADMIN);
        if (store.children(node).stream().anyMatch(c -> !deleted.contains(c.id))) {
          throw new HasChildrenException("Content " + id + " has children");
        }
        nodes.add(node);
      }
      nodes.forEach(store::remove);
    }
  }

  @Override
  public ContentRoleMap getRoleMap(Long id, boolean aggregate) throws PrivilegeException, InvalidContentException {
    Node node = existing(id);
    store.require(node, who(), ContentStore.VIEW);
    return store.roleMap(node, aggregate);
  }

  @Override
  public ContentRoleMap getRoleMap(Long id, int flags) throws PrivilegeException, InvalidContentException {
    return getRoleMap(id, (flags & ContentConstants.RM_AGGREGATE) != 0);
  }

  @Override
  public void setRoleMap(Long id, ContentRoleMap roleMap, boolean aggregate) throws PrivilegeException,
    InvalidContentException {
    setRoleMapForAllVersions(id, roleMap, 0);
  }

  @Override
  public void setRoleMapForAllVersions(Long id, ContentRoleMap roleMap, boolean aggregate) throws PrivilegeException,
    InvalidContentException {
    setRoleMapForAllVersions(id, roleMap, 0);
  }

  @Override
  public void setRoleMapForAllVersions(Long id, ContentRoleMap roleMap, int flags) throws PrivilegeException,
    InvalidContentException {
    synchronized (store) {
      Node node = existing(id);
      store.require(node, who(), ContentStore.ADMIN);
      store.setRoleMap(node, roleMap);
    }
  }

  /** Each readable item's role map and inherited role map, editor and extension; null for the others. */
  @Override
  public ParentedRoleMaps getParentedRoleMaps(boolean aggregate, Long[] ids) {
    Actor actor = who();
    ContentRoleMap[] main = new ContentRoleMap[ids.length];
    ContentRoleMap[] parents = new ContentRoleMap[ids.length];
    String[] editors = new String[ids.length];
    String[] extensions = new String[ids.length];
    for (int i = 0; i < ids.length; i++) {
      Node node = store.node(ids[i]);
      if (node != null && store.role(node, actor) >= ContentStore.VIEW) {
        main[i] = store.roleMap(node, aggregate);
        parents[i] = store.inheritedRoleMap(node);
        editors[i] = (String) node.current().getAttributes().get("preferredEditor");
        extensions[i] = node.current() instanceof Document ? ((Document) node.current()).getExtension() : null;
      }
    }
    return new ParentedRoleMaps(main, parents, editors, extensions);
  }

  /** Copies the item's current version and role map under a new id and uuid, named as overridden. */
  @Override
  public Content clone(Long id, CloneOverrideFields overrideFields, Integer uniqueness) throws InvalidContentException,
    PrivilegeException, InsufficientNameUniquenessException, StorageLimitException, InvalidParentContentException,
    ParentContentPrivilegeException {
    synchronized (store) {
      Actor actor = who();
      Node source = existing(id);
      store.require(source, actor, ContentStore.VIEW);
      Long parentId = overrideFields.getParent() != null ? overrideFields.getParent() : source.parent;
      Node parent = store.container(parentId);
      if (parent == null) {
        throw new InvalidParentContentException("No folder with id " + parentId);
      }
      if (!store.mayAddTo(parent, actor)) {
        throw new ParentContentPrivilegeException(actor.name + " can't add to folder " + parentId);
      }
      Content copy = store.view(source, source.versions.size() - 1);
      copy.setName(overrideFields.getName());
      copy.setDescription(overrideFields.getDescription());
      checkName(copy.getName(), source.kind, parentId, null, uniqueness);
      Node clone = store.add(source.kind, null, parentId, copy, actor.name);
      for (String role : ContentStore.ROLES) {
        clone.actors(role, "users").addAll(source.actors(role, "users"));
        clone.actors(role, "groups").addAll(source.actors(role, "groups"));
      }
      return store.view(clone, 0);
    }
  }

  /** Changes the given columns of the item's current version in place; only its attributes are kept. */
  @Override
  public void updateFields(Content content, Integer[] columns, int uniqueness) throws PrivilegeException,
    InvalidContentException {
    synchronized (store) {
      Node node = existing(content);
      store.require(node, who(), ContentStore.EDIT);
      if (Arrays.asList(columns).contains(ContentConstants.COLUMN_ATTRIBUTES)) {
        node.current().setAttributes(new HashMap<>(content.getAttributes()));
      }
    }
  }

  /** Replaces the item's test cases, kept by the program's test data service. */
  @Override
  public void saveTestData(Content content, List<TypedValue> testCases) throws PrivilegeException {
    Node node = store.node(content.getId());
    store.require(node, who(), ContentStore.EDIT);
    TestDataId id = testDataId(node);
    store.testDataService().deleteTestData(id);
    store.testDataService().saveTestData(id, testCases);
  }

  @Override
  public Optional<TestData> getTestData(Content content) throws PrivilegeException {
    Node node = store.node(content.getId());
    store.require(node, who(), ContentStore.VIEW);
    return store.testDataService().loadTestData(testDataId(node));
  }

  private static TestDataId testDataId(Node node) {
    return new TestDataId(node.uuid, node.id, Type.getType(node.kind.typeId).getQName());
  }

  @Override
  public DictionarySubset getAppianObjects(Long[] typeIds, String[] uuids, Long[] versionIds, Long[] objectIds,
    Transform[] transforms, PagingInfo pagingInfo, Value value, Criteria criteria, String... properties) {
    return new ContentQuery(store, who()).select(typeIds, uuids, versionIds, objectIds, transforms, pagingInfo,
      criteria, properties);
  }

  @Override
  public void subscribeKnowledgeCenter(Long knowledgeCenterId) throws PrivilegeException,
    InvalidKnowledgeCenterException {
    Node node = store.node(knowledgeCenterId);
    if (node == null || node.kind != Kind.KC) {
      throw new InvalidKnowledgeCenterException("No knowledge center with id " + knowledgeCenterId);
    }
    Actor actor = who();
    store.require(node, actor, ContentStore.VIEW);
    node.subscribers.add(actor.name);
  }
}
