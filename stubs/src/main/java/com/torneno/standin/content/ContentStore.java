package com.torneno.standin.content;

import com.torneno.core.data.Dictionary;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.object.test.TestDataService;
import com.torneno.rules.query.QueryRule;
import com.torneno.security.auth.SecurityContext;
import com.torneno.security.auth.SpringSecurityContextHelper;
import com.torneno.services.ServiceContext;
import com.torneno.services.ServiceContextFactory;
import com.torneno.suite.Constants;
import com.torneno.suiteapi.applications.Application;
import com.torneno.suiteapi.applications.ApplicationAction;
import com.torneno.suiteapi.applications.InvalidApplicationException;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.common.exceptions.InvalidVersionException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.common.exceptions.StorageLimitException;
import com.torneno.suiteapi.content.Content;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentFilter;
import com.torneno.suiteapi.content.ContentRoleMap;
import com.torneno.suiteapi.knowledge.CommunityKnowledgeCenter;
import com.torneno.suiteapi.knowledge.Document;
import com.torneno.suiteapi.knowledge.KnowledgeFolder;
import com.torneno.suiteapi.personalization.GroupService;
import com.torneno.suiteapi.rules.Constant;
import com.torneno.suiteapi.rules.FreeformRule;
import com.torneno.suiteapi.rules.RulesFolder;
import com.torneno.type.AppianTypeLong;
import com.torneno.type.external.config.DataStoreContent;
import com.torneno.type.refs.GroupRef;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

/**
 * Stand-in for the content engine's store: the tree of content items (communities, knowledge
 * centers, folders, documents, rules folders, rules, constants, query rules, data stores and
 * applications) with their versions and role maps, in memory; each document's bytes are kept in a
 * file, and an index of the documents beside the files lets a later start take them up again.
 */
public class ContentStore {
  private static final Logger LOG = Logger.getLogger(ContentStore.class);
  private static final String INDEX = "documents.properties";
  static final String[] ROLES = {"administrators", "authors", "readers", "denyAdministrators", "denyAuthors",
    "denyReaders"};
  static final int VIEW = 1;
  static final int EDIT = 2;
  static final int ADMIN = 3;
  private static final int INHERIT = 14;
  private static final int DEFAULT_SECURITY = 143;

  /**
   * The kinds of content: the class that holds it, its type id, its type mask bit (documents 1,
   * folders 2, knowledge centers 4, communities 8, custom content 16, rules 32, data stores 64),
   * the name object type filters use, its subtype and the other type ids that select it.
   */
  enum Kind {
    APPLICATION(Application.class, AppianTypeLong.APPLICATION, 16, "application", 0),
    QUERY_RULE(QueryRule.class, AppianTypeLong.QUERY_RULE, 32, "query", 3, AppianTypeLong.CONTENT_RULE,
      AppianTypeLong.RULE),
    FREEFORM_RULE(FreeformRule.class, AppianTypeLong.CONTENT_FREEFORM_RULE, 32, "rule", 1,
      AppianTypeLong.CONTENT_RULE, AppianTypeLong.RULE),
    CONSTANT(Constant.class, AppianTypeLong.CONTENT_CONSTANT, 32, "constant", 2, AppianTypeLong.CONTENT_RULE,
      AppianTypeLong.RULE),
    RULES_FOLDER(RulesFolder.class, AppianTypeLong.RULE_FOLDER, 2, "ruleFolder", 0),
    KNOWLEDGE_FOLDER(KnowledgeFolder.class, AppianTypeLong.FOLDER, 2, "knowledgeFolder", 0,
      AppianTypeLong.CONTENT_FOLDER, AppianTypeLong.DOCUMENT_OR_FOLDER),
    DOCUMENT(Document.class, AppianTypeLong.DOCUMENT, 1, "document", 0, AppianTypeLong.CONTENT_DOCUMENT,
      AppianTypeLong.DOCUMENT_OR_FOLDER),
    KC(CommunityKnowledgeCenter.class, AppianTypeLong.KNOWLEDGE_CENTER, 4, "kc", 0,
      AppianTypeLong.CONTENT_KNOWLEDGE_CENTER),
    DATA_STORE(DataStoreContent.class, AppianTypeLong.DATA_STORE, 64, "datastore", 0),
    CUSTOM(Content.class, AppianTypeLong.CONTENT_CUSTOM, 16, "customContent", 0),
    COMMUNITY(null, AppianTypeLong.COMMUNITY, 8, "community", 0, AppianTypeLong.CONTENT_COMMUNITY);

    final Class<? extends Content> cls;
    final Long typeId;
    final int mask;
    final String filterName;
    final int subtype;
    private final Set<Long> alsoSelectedBy;

    Kind(Class<? extends Content> cls, Long typeId, int mask, String filterName, int subtype, Long... alsoSelectedBy) {
      this.cls = cls;
      this.typeId = typeId;
      this.mask = mask;
      this.filterName = filterName;
      this.subtype = subtype;
      this.alsoSelectedBy = ImmutableSet.copyOf(alsoSelectedBy);
    }

    static Kind of(Content content) {
      return Arrays.stream(values()).filter(k -> k.cls != null && k.cls.isInstance(content)).findFirst().get();
    }

    /** Whether a query for the type id (null for any) selects this kind. */
    boolean isSelectedBy(Long type) {
      return type == null || typeId.equals(type) || alsoSelectedBy.contains(type)
        || this != APPLICATION && (AppianTypeLong.CONTENT_ITEM.equals(type) || AppianTypeLong.CONTENT.equals(type));
    }

    boolean isContainer() {
      return this == RULES_FOLDER || this == KNOWLEDGE_FOLDER || this == KC || this == COMMUNITY;
    }
  }

  /**
   * One content item: its versions (the last is current) with who made each, its place in the
   * tree and its role map (actors by role and kind, and the security flags).
   */
  static final class Node {
    final Long id;
    final String uuid;
    final Kind kind;
    volatile Long parent;
    volatile int security;
    final List<Content> versions = new CopyOnWriteArrayList<>();
    final List<String> modifiers = new CopyOnWriteArrayList<>();
    final Set<String> subscribers = ConcurrentHashMap.newKeySet();
    private final Map<String, Set<Object>> actors = new ConcurrentHashMap<>();

    Node(Long id, String uuid, Kind kind, Long parent) {
      this.id = id;
      this.uuid = uuid;
      this.kind = kind;
      this.parent = parent;
    }

    Content current() {
      return versions.get(versions.size() - 1);
    }

    Set<Object> actors(String role, String kind) {
      return actors.computeIfAbsent(role + "/" + kind, k -> ConcurrentHashMap.newKeySet());
    }
  }

  /**
   * Who a call runs as: the user, whether a system administrator, and the groups the directory
   * gave the user.
   */
  final class Actor {
    final String name;
    final boolean admin;
    private final Set<Long> groups;

    Actor(String name, boolean admin, Set<Long> groups) {
      this.name = name;
      this.admin = admin;
      this.groups = groups;
    }

    boolean inGroup(Long group) {
      return groups.contains(group) || isMember(name, group, new HashSet<>());
    }
  }

  private final Map<Long, Node> nodes = new ConcurrentHashMap<>();
  private final Map<String, Long> ids = new ConcurrentHashMap<>();
  private final AtomicLong nextId = new AtomicLong(ContentConstants.COMMUNITY_ROOT);
  private final File documentsDir;
  private final Supplier<TestDataService> testDataService;
  private final Set<Long> roots = new HashSet<>();
  private final Long rulesRootId;

  public ContentStore(File documentsDir, Supplier<TestDataService> testDataService) {
    this.documentsDir = documentsDir;
    this.testDataService = testDataService;
    root(ContentConstants.KNOWLEDGE_ROOT, "SYSTEM_KNOWLEDGE_ROOT", new Content(), "Knowledge Root", null);
    root(ContentConstants.COMMUNITY_ROOT, "SYSTEM_COMMUNITY_ROOT", new Content(), "Default Community", null);
    rulesRootId = root(nextId.incrementAndGet(), "SYSTEM_RULES_ROOT", new RulesFolder(), "Rules", null);
    adopt(root(nextId.incrementAndGet(), "SYSTEM_FOLDER_IX", new KnowledgeFolder(), "Import and Export",
      ContentConstants.KNOWLEDGE_ROOT));
  }

  /**
   * Takes up the files of the documents folder: one the index names as the document it was (in the
   * import and export folder if its own is gone), any other as a new document in that folder.
   */
  private void adopt(Long ixFolder) {
    File[] files = documentsDir.listFiles(f -> f.isFile() && !INDEX.equals(f.getName()));
    Properties index = new Properties();
    try (Reader in = Files.newBufferedReader(new File(documentsDir, INDEX).toPath())) {
      index.load(in);
    } catch (IOException e) {
      LOG.debug("No index of documents in " + documentsDir);
    }
    for (File file : files == null ? new File[0] : files) {
      for (String number : new String[] {file.getName().replaceAll("\\..*", ""),
          index.getProperty(file.getName(), "").replaceAll("\\|.*", "")}) {
        if (number.matches("\\d{1,18}")) {
          nextId.accumulateAndGet(Long.parseLong(number), Math::max);
        }
      }
    }
    for (File file : files == null ? new File[0] : files) {
      String name = file.getName();
      int dot = name.lastIndexOf('.');
      String[] f = index.getProperty(name, "||||" + ServiceContextFactory.ADMINISTRATOR + "|"
        + (dot > 0 ? name.substring(0, dot) : name)).split("\\|", 6);
      Document document = new Document(null, f[5], f[0].isEmpty() && dot > 0 ? name.substring(dot + 1) : f[3]);
      document.setInternalFilename(file.getPath());
      document.setCreator(f[4]);
      document.setCreatedTimestamp(new Date(file.lastModified()));
      Node node = new Node(f[0].isEmpty() ? nextId.incrementAndGet() : Long.valueOf(f[0]),
        f[0].isEmpty() ? UUID.randomUUID().toString() : f[1], Kind.DOCUMENT,
        !f[2].isEmpty() && container(Long.valueOf(f[2])) != null ? Long.valueOf(f[2]) : ixFolder);
      node.security = DEFAULT_SECURITY;
      node.actors("administrators", "users").add(f[4]);
      addVersion(node, document, f[4]);
      put(node);
    }
  }

  /** Writes the index of the documents: by file, id|uuid|folder|extension|creator|name. */
  private synchronized void saveIndex() {
    Properties index = new Properties();
    for (Node n : nodes.values()) {
      if (n.kind == Kind.DOCUMENT) {
        Document d = (Document) n.current();
        index.setProperty(new File(d.getInternalFilename()).getName(), Joiner.on('|').useForNull("")
          .join(n.id, n.uuid, n.parent, d.getExtension(), n.versions.get(0).getCreator(), d.getName()));
      }
    }
    try (Writer out = Files.newBufferedWriter(new File(documentsDir, INDEX).toPath())) {
      index.store(out, null);
    } catch (IOException e) {
      LOG.warn("The index of documents can't be written: " + e);
    }
  }

  private Long root(Long id, String uuid, Content content, String name, Long parent) {
    Node node = new Node(id, uuid, content.getClass() == Content.class ? Kind.COMMUNITY : Kind.of(content), parent);
    content.setName(name);
    content.setCreator(ServiceContextFactory.ADMINISTRATOR);
    content.setCreatedTimestamp(new Date());
    node.security = 129;
    roots.add(id);
    addVersion(node, content, ServiceContextFactory.ADMINISTRATOR);
    put(node);
    return id;
  }

  public Long getRulesRootId() {
    return rulesRootId;
  }

  TestDataService testDataService() {
    TestDataService service = testDataService.get();
    if (service == null) {
      throw new IllegalStateException("No test data service");
    }
    return service;
  }

  Node node(Long id) {
    return id == null ? null : nodes.get(id);
  }

  Node node(String uuid) {
    return uuid == null ? null : node(ids.get(uuid));
  }

  Collection<Node> nodes() {
    return nodes.values();
  }

  List<Node> children(Node node) {
    return nodes.values().stream().filter(n -> node.id.equals(n.parent)).collect(Collectors.toList());
  }

  boolean isRoot(Node node) {
    return roots.contains(node.id);
  }

  /** The parent a new item of the kind gets when it names none, or null if it must name one. */
  Long defaultParent(Kind kind) {
    return kind.mask == 32 || kind == Kind.RULES_FOLDER ? rulesRootId
      : kind == Kind.KNOWLEDGE_FOLDER || kind == Kind.KC ? ContentConstants.KNOWLEDGE_ROOT : null;
  }

  /** The live container with the id, or null. */
  Node container(Long id) {
    Node node = node(id);
    return node != null && node.kind.isContainer() ? node : null;
  }

  /** Anyone may add to a root; elsewhere adding needs the editor role on the container. */
  boolean mayAddTo(Node container, Actor actor) {
    return isRoot(container) || role(container, actor) >= EDIT;
  }

  Actor actor(ServiceContext sc) {
    SecurityContext current;
    try {
      current = SpringSecurityContextHelper.getCurrentSecurityContext();
    } catch (IllegalStateException e) {
      current = null;
    }
    String name = sc != null ? sc.getName() : current != null ? current.getName() : null;
    if (name == null || ServiceContextFactory.ADMINISTRATOR.equals(name)) {
      return new Actor(ServiceContextFactory.ADMINISTRATOR, true, ImmutableSet.of());
    }
    SecurityContext user = current != null && name.equals(current.getName()) ? current
      : SpringSecurityContextHelper.runAs(name, SpringSecurityContextHelper::getCurrentSecurityContext);
    return new Actor(name, user.isSysAdmin(),
      user.getMemberGroupRefs().stream().map(GroupRef::getId).collect(Collectors.toSet()));
  }

  private boolean isMember(String username, Long group, Set<Long> seen) {
    if (!seen.add(group)) {
      return false;
    }
    try {
      GroupService groups = ServiceLocator.getGroupService(ServiceContextFactory.getAdministratorServiceContext());
      return SpringSecurityContextHelper.runAsAdminWithException(() -> {
        if (Arrays.asList(groups.getDirectMemberUsernames(group)).contains(username)) {
          return true;
        }
        for (Long member : groups.getDirectMemberGroupIds(group)) {
          if (isMember(username, member, seen)) {
            return true;
          }
        }
        return false;
      });
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * The actor's role on the item: the strongest of its own roles, the role all users get and,
   * when it inherits, the role on its parent; a denied user has none. Administrators have all;
   * everyone may view a root.
   */
  int role(Node node, Actor actor) {
    if (actor.admin) {
      return ADMIN;
    }
    if (isRoot(node)) {
      return VIEW;
    }
    if (has(node, "denyAdministrators", actor)) {
      return 0;
    }
    int role = has(node, "administrators", actor) ? ADMIN : has(node, "authors", actor) ? EDIT
      : has(node, "readers", actor) ? VIEW : 0;
    role = Math.max(role, (node.security & 64) != 0 ? ADMIN : (node.security & 32) != 0 ? EDIT
      : (node.security & 16) != 0 ? VIEW : 0);
    Node parent = inheritedFrom(node);
    return parent == null ? role : Math.max(role, role(parent, actor));
  }

  private Node inheritedFrom(Node node) {
    Node parent = node((node.security & INHERIT) == INHERIT ? node.parent : null);
    return parent == null || isRoot(parent) ? null : parent;
  }

  private boolean has(Node node, String role, Actor actor) {
    return node.actors(role, "users").contains(actor.name)
      || node.actors(role, "groups").stream().anyMatch(g -> actor.inGroup((Long) g));
  }

  void require(Node node, Actor actor, int role) throws PrivilegeException {
    if (role(node, actor) < role) {
      throw new PrivilegeException(actor.name, node.id, ErrorCode.APP_DESIGNER_ACTION_PERMISSION_DENIED, actor.name,
        node.id);
    }
  }

  /**
   * Whether another item has the name in the scope the uniqueness asks for: the same type (the
   * same type mask bit), all items, or the same parent.
   */
  boolean isNameTaken(String name, Kind kind, Long parent, Long self, Integer uniqueness) {
    int scope = uniqueness == null ? ContentConstants.UNIQUE_NONE : uniqueness;
    return scope != ContentConstants.UNIQUE_NONE && nodes.values().stream().anyMatch(n -> !n.id.equals(self)
      && !isRoot(n) && n.current().getName().equalsIgnoreCase(name) && (scope == ContentConstants.UNIQUE_FOR_ALL
      || scope == ContentConstants.UNIQUE_FOR_TYPE && n.kind.mask == kind.mask
      || scope == Content.UNIQUE_FOR_PARENT && Objects.equals(n.parent, parent)));
  }

  /** Stores a new item as a copy of the content, with the creator as its administrator. */
  Node add(Kind kind, String uuid, Long parent, Content content, String creator) throws StorageLimitException {
    Node node = new Node(nextId.incrementAndGet(), uuid != null ? uuid : UUID.randomUUID().toString(), kind, parent);
    Content first = copy(content);
    first.setCreator(creator);
    first.setCreatedTimestamp(new Date());
    if (first instanceof Document) {
      String extension = ((Document) first).getExtension();
      File file = new File(documentsDir, node.id + (extension == null || extension.isEmpty() ? "" : "." + extension));
      try {
        Files.write(file.toPath(), new byte[0]);
      } catch (IOException e) {
        throw new StorageLimitException("Cannot store document " + file + ": " + e.getMessage());
      }
      ((Document) first).setInternalFilename(file.getPath());
    }
    node.security = content.getSecurity() != null ? content.getSecurity() : DEFAULT_SECURITY;
    node.actors("administrators", "users").add(creator);
    addVersion(node, first, creator);
    put(node);
    return node;
  }

  private void put(Node node) {
    nodes.put(node.id, node);
    ids.put(node.uuid, node.id);
    if (node.kind == Kind.DOCUMENT) {
      saveIndex();
    }
  }

  /** Makes a copy of the content the item's current version; its creation and file stay. */
  void addVersion(Node node, Content content, String modifier) {
    Content version = copy(content);
    if (!node.versions.isEmpty()) {
      Content first = node.versions.get(0);
      version.setCreator(first.getCreator());
      version.setCreatedTimestamp(first.getCreatedTimestamp());
      if (first instanceof Document) {
        ((Document) version).setInternalFilename(((Document) first).getInternalFilename());
      }
    }
    if (content.getSecurity() != null) {
      node.security = content.getSecurity();
    }
    if (version.getSubtype() == null) {
      version.setSubtype(node.kind.subtype);
    }
    version.setUpdatedTimestamp(new Date());
    node.versions.add(version);
    node.modifiers.add(modifier);
    if (node.kind == Kind.DOCUMENT && nodes.containsKey(node.id)) {
      saveIndex();
    }
  }

  void remove(Node node) {
    nodes.remove(node.id);
    ids.remove(node.uuid);
    if (node.current() instanceof Document) {
      new File(((Document) node.current()).getInternalFilename()).delete();
      saveIndex();
    }
  }

  /** The version's index: VERSION_CURRENT (or null) is the last. */
  static int version(Node node, Integer version) throws InvalidVersionException {
    int last = node.versions.size() - 1;
    if (version == null || ContentConstants.VERSION_CURRENT.equals(version)) {
      return last;
    }
    if (version < 0 || version > last) {
      throw new InvalidVersionException("Content " + node.id + " has no version " + version);
    }
    return version;
  }

  /** A copy of the version as callers see it: with the item's id, uuid, parent and security. */
  Content view(Node node, int version) {
    Content content = copy(node.versions.get(version));
    content.setId(node.id);
    content.setUuid(node.uuid);
    content.setParent(node.parent);
    content.setSecurity(node.security);
    return content;
  }

  private static Content copy(Content content) {
    Content copy;
    try {
      copy = content.getClass().getDeclaredConstructor().newInstance();
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException("Cannot copy " + content.getClass(), e);
    }
    copy.setId(content.getId());
    copy.setUuid(content.getUuid());
    copy.setName(content.getName());
    copy.setDescription(content.getDescription());
    copy.setParent(content.getParent());
    copy.setSecurity(content.getSecurity());
    copy.setSubtype(content.getSubtype());
    copy.setCreator(content.getCreator());
    copy.setCreatedTimestamp(content.getCreatedTimestamp());
    copy.setUpdatedTimestamp(content.getUpdatedTimestamp());
    copy.setAttributes(new HashMap<>(content.getAttributes()));
    if (content instanceof Document) {
      ((Document) copy).setExtension(((Document) content).getExtension());
      ((Document) copy).setInternalFilename(((Document) content).getInternalFilename());
    } else if (content instanceof CommunityKnowledgeCenter) {
      CommunityKnowledgeCenter from = (CommunityKnowledgeCenter) content;
      CommunityKnowledgeCenter to = (CommunityKnowledgeCenter) copy;
      to.setRequiresAccessApproval(from.isRequiresAccessApproval());
      to.setSearchable(from.isSearchable());
      to.setChangesRequireApproval(from.getChangesRequireApproval());
    } else if (content instanceof Application) {
      copyApplication((Application) content, (Application) copy);
    }
    return copy;
  }

  private static void copyApplication(Application from, Application to) {
    to.setPublished(from.isPublished());
    try {
      if (from.getUrlIdentifier() != null) {
        to.setUrlIdentifier(from.getUrlIdentifier());
      }
    } catch (InvalidApplicationException e) {
      throw new IllegalStateException(e);
    }
    to.getAssociatedObjects().getGlobalIdMap().addAll(from.getAssociatedObjects().getGlobalIdMap());
    to.getAssociatedApplications().setApplications(from.getAssociatedApplications().getApplications());
    to.setApplicationActions(Application.ApplicationActions.toApplicationActions(
      Arrays.stream(from.getActions()).map(ApplicationAction::clone).toArray(ApplicationAction[]::new)));
  }

  /**
   * The item's role map: its own actors of each role and its security flags and, when aggregate,
   * also the actors and all-user flags it inherits.
   */
  ContentRoleMap roleMap(Node node, boolean aggregate) {
    ContentRoleMap roleMap = new ContentRoleMap();
    for (String role : ROLES) {
      roleMap.setActorsInRole(role, "users", node.actors(role, "users").toArray(new String[0]));
      roleMap.setActorsInRole(role, "groups", node.actors(role, "groups").toArray(new Long[0]));
    }
    roleMap.setSecurity(node.security);
    if (aggregate) {
      int security = node.security;
      for (Node n = node; n != null; n = inheritedFrom(n)) {
        security |= n.security & 0x70;
        for (String role : ROLES) {
          roleMap.addActorsToRole(role, "aggregateUsers", n.actors(role, "users").toArray(new String[0]));
          roleMap.addActorsToRole(role, "aggregateGroups", n.actors(role, "groups").toArray(new Long[0]));
        }
      }
      roleMap.setAggregateSecurity(security);
    }
    return roleMap;
  }

  /** The item's parent's aggregate role map when the item inherits from it, else null. */
  ContentRoleMap inheritedRoleMap(Node node) {
    Node parent = inheritedFrom(node);
    return parent == null ? null : roleMap(parent, true);
  }

  /** Replaces the item's own actors of each role, and its security flags if the map has them. */
  void setRoleMap(Node node, ContentRoleMap roleMap) {
    for (String role : ROLES) {
      for (String kind : new String[] {"users", "groups"}) {
        Set<Object> actors = node.actors(role, kind);
        actors.clear();
        actors.addAll(Arrays.asList(roleMap.getActorsInRole(role, kind)));
      }
    }
    if (roleMap.getSecurity() != null) {
      node.security = roleMap.getSecurity();
    }
  }

  /** Whether the item passes the filter's type mask, subtype, parent, name and extension. */
  static boolean matches(Node node, ContentFilter filter) {
    Content content = node.current();
    String name = content.getName() == null ? "" : content.getName().toLowerCase();
    return (filter.getTypemask() & node.kind.mask) != 0
      && (filter.getSubtype() == null || filter.getSubtype().equals(content.getSubtype()))
      && (filter.getParent() == null || filter.getParent().equals(node.parent))
      && (filter.getName() == null || name.contains(filter.getName().toLowerCase()))
      && (filter.getExtension() == null || content instanceof Document
      && Arrays.asList(filter.getExtension()).contains(((Document) content).getExtension()));
  }

  /** The name object type filters know the item by: rules edited as interfaces are interfaces. */
  static String filterName(Node node) {
    return node.kind == Kind.FREEFORM_RULE && "interface".equals(node.current().getAttributes().get("preferredEditor"))
      ? "interface" : node.kind.filterName;
  }

  /** The item's version as an object query row, by property name, for an actor with the role. */
  Map<String, Value> row(Node node, int version, int role) {
    Content content = node.versions.get(version);
    Type<?> type = Type.getType(node.kind.typeId);
    Map<String, Value> row = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    row.put("id", typedId(node));
    row.put("uuid", Type.STRING.valueOf(node.uuid));
    row.put("name", Type.STRING.valueOf(content.getName()));
    row.put("annotatedName", Type.STRING.valueOf(content.getName()));
    row.put("description", Type.STRING.valueOf(content.getDescription()));
    row.put("type", Type.TYPE.valueOf(type));
    row.put("typeId", Type.INTEGER.valueOf(node.kind.typeId.intValue()));
    row.put("creator", Type.USERNAME.valueOf(content.getCreator()));
    row.put("createdAt", Type.TIMESTAMP.valueOf((double) content.getCreatedTimestamp().getTime()));
    row.put("modifier", Type.USERNAME.valueOf(node.modifiers.get(version)));
    row.put("modifiedAt", Type.TIMESTAMP.valueOf((double) content.getUpdatedTimestamp().getTime()));
    Node parent = node(node.parent);
    if (parent != null) {
      row.put("parent", typedId(parent));
      row.put("parentId", Type.INTEGER.valueOf(parent.id.intValue()));
    }
    List<String> path = new ArrayList<>();
    for (Node n = parent; n != null; n = node(n.parent)) {
      path.add(n.current().getName());
    }
    row.put("path", Type.LIST_OF_STRING.valueOf(Lists.reverse(path).toArray(new String[0])));
    row.put("contentId", Type.INTEGER.valueOf(node.id.intValue()));
    row.put("isFolder", bool(node.kind.mask == 2));
    row.put("isGlobal", bool(false));
    row.put("isSystemRule", bool(false));
    row.put("hidden", bool(false));
    row.put("system", bool(isRoot(node)));
    row.put("isCurrentVersion", bool(version == node.versions.size() - 1));
    row.put("published", bool(content instanceof Application && ((Application) content).isPublished()));
    row.put("preferredEditor", Type.STRING.valueOf((String) content.getAttributes().get("preferredEditor")));
    row.put("versionId", Type.INTEGER.valueOf(version));
    row.put("numberOfVersions", Type.INTEGER.valueOf(node.versions.size()));
    row.put("canAdmin", bool(role >= ADMIN));
    row.put("canEdit", bool(role >= EDIT));
    row.put("canAudit", bool(role >= VIEW));
    row.put("canView", bool(role >= VIEW));
    row.put("editLink", Type.DICTIONARY.valueOf(new Dictionary(new String[] {"label", "uri"}, new Value[] {
      Type.STRING.valueOf(content.getName()), Type.SAFE_URI.valueOf(Constants.LINK_ROOT + "/design/" + node.uuid)})));
    return row;
  }

  private static Value<?> typedId(Node node) {
    Type<Integer> type = Type.getType(node.kind.typeId);
    return Type.VARIANT.valueOf(new Variant(type.valueOf(node.id.intValue())));
  }

  private static Value<Integer> bool(boolean value) {
    return Type.BOOLEAN.valueOf(value ? Type.BOOLEAN_TRUE : Type.BOOLEAN_FALSE);
  }

  /** The item's descendants, depth first. */
  List<Node> descendants(Node node) {
    List<Node> all = new ArrayList<>();
    for (Node child : children(node)) {
      all.add(child);
      all.addAll(descendants(child));
    }
    return all;
  }

  /** The ids of the groups the item gives the role itself. */
  static Long[] groups(Node node, String role) {
    return node.actors(role, "groups").toArray(new Long[0]);
  }
}
