/*
 * Stands in for the process design engine: process model folders and process models (each save
 * of a model a new version), their role maps, the node kinds and the default priority, held in
 * memory, and their rows for the object selection.
 */
package com.torneno.standin.process;

import com.torneno.common.paging.DictionarySubset;
import com.torneno.common.query.Criteria;
import com.torneno.core.design.ValidationException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.server.fn.object.ObjectPropertyName;
import com.torneno.object.selector.Transform;
import com.torneno.object.selector.TransformByType;
import com.torneno.object.service.AppianObjectServiceSupport;
import com.torneno.security.auth.SecurityContext;
import com.torneno.security.auth.SpringSecurityContextHelper;
import com.torneno.services.ServiceContextFactory;
import com.torneno.suiteapi.common.LocaleString;
import com.torneno.suiteapi.common.ResultList;
import com.torneno.suiteapi.common.ResultPage;
import com.torneno.suiteapi.common.RoleMap;
import com.torneno.suiteapi.common.Security;
import com.torneno.suiteapi.common.exceptions.DuplicateUuidException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.common.exceptions.InvalidFolderException;
import com.torneno.suiteapi.common.exceptions.InvalidPriorityException;
import com.torneno.suiteapi.common.exceptions.InvalidProcessModelException;
import com.torneno.suiteapi.common.exceptions.InvalidStateException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.common.paging.PagingInfo;
import com.torneno.suiteapi.process.ActivityClassSchema;
import com.torneno.suiteapi.process.Priority;
import com.torneno.suiteapi.process.ProcessDesignService;
import com.torneno.suiteapi.process.ProcessModel;
import com.torneno.suiteapi.process.ProcessModelFolder;
import com.torneno.suiteapi.process.exceptions.InvalidActivityClassSchemaException;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.type.AppianTypeLong;
import com.torneno.type.refs.GroupRef;
import com.torneno.type.refs.Ref;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * Process model folders and process models in memory. Sys admins may do all; others what the
 * roles of the object or of a folder above it give them, unless the object denies them.
 */
public class ProcessDesignStandIn implements ProcessDesignService, AppianObjectServiceSupport {
  private static final Map<String, Integer> ROLE_LEVELS = ImmutableMap.of("ADMIN_OWNER", ProcessRows.ADMIN,
    "EDITOR", ProcessRows.EDIT, "MANAGER", ProcessRows.EDIT, "VIEWER", ProcessRows.VIEW, "INITIATOR", ProcessRows.VIEW);
  private static final String DENY = "EXPLICIT_NONMEMBER";
  private static final Map<String, String> NODE_KINDS = ImmutableMap.of("core.0", "Start Node", "core.1", "End Node");
  private static final int DEFAULT_PRIORITY = 1;
  /**
   * The engine's top folder: the program creates folders only in a parent, so all are under it.
   * Only sys admins may use it until they share it.
   */
  private static final String ROOT_UUID = "SYSTEM_PROCESS_MODELS_ROOT";
  private static final String ROOT_NAME = "Process Models";

  private final Map<Long, Folder> folders = new LinkedHashMap<>();
  private final Map<Long, Model> models = new LinkedHashMap<>();
  private long nextId = 1;
  private long nextVersionId = 1;
  private final Supplier<TypeService> typeEngine;

  /**
   * @param typeEngine the type engine, which gives the rows of data types in this engine's object
   *     query
   */
  public ProcessDesignStandIn(Supplier<TypeService> typeEngine) {
    this.typeEngine = typeEngine;
    ProcessModelFolder root = new ProcessModelFolder();
    root.setName(ROOT_NAME);
    addFolder(root, ROOT_UUID, new RoleMap(), ServiceContextFactory.ADMINISTRATOR);
  }

  private abstract static class Held {
    Long id;
    String uuid;
    RoleMap roleMap;
  }

  private static final class Folder extends Held {
    ProcessModelFolder folder;
    String creator;
    final long created = System.currentTimeMillis();
  }

  private static final class Model extends Held {
    final List<Version> versions = new ArrayList<>();

    ProcessModel current() {
      return versions.get(versions.size() - 1).model;
    }
  }

  private static final class Version {
    final long id;
    final ProcessModel model;
    final String author;
    final long at = System.currentTimeMillis();

    Version(long id, ProcessModel model, String author) {
      this.id = id;
      this.model = model;
      this.author = author;
    }
  }

  @Override
  public synchronized ProcessModelFolder createFolder(ProcessModelFolder folder)
      throws PrivilegeException, DuplicateUuidException {
    Long parentId = folder.getParentFolderId();
    if (parentId != null) {
      Folder parent = folders.get(parentId);
      if (parent == null) {
        throw new IllegalArgumentException("No process model folder " + parentId);
      }
      need(level(parent), ProcessRows.EDIT, parentId);
    }
    Folder f = addFolder(folder, newUuid(folder.getUuid()), ownedByCurrentUser(), user().getName());
    return copy(f.folder, f);
  }

  @Override
  public synchronized ProcessModelFolder getFolder(Long id) throws PrivilegeException, InvalidFolderException {
    Folder f = folder(id);
    need(level(f), ProcessRows.VIEW, id);
    return copy(f.folder, f);
  }

  @Override
  public synchronized ResultPage getChildFolders(Long folderId, int startIndex, int batchSize, Integer sortProperty,
      Integer sortOrder) throws PrivilegeException, InvalidFolderException {
    need(level(folder(folderId)), ProcessRows.VIEW, folderId);
    List<ProcessModelFolder> children = folders.values().stream()
      .filter(f -> folderId.equals(f.folder.getParentFolderId()) && level(f) >= ProcessRows.VIEW)
      .map(f -> copy(f.folder, f)).collect(Collectors.toList());
    return ProcessRows.resultPage(children, startIndex, batchSize, sortOrder, new ProcessModelFolder[0]);
  }

  @Override
  public synchronized ResultPage getProcessModelsForFolder(Long folderId, int startIndex, int batchSize,
      Integer sortProperty, Integer sortOrder) throws PrivilegeException, InvalidFolderException {
    need(level(folder(folderId)), ProcessRows.VIEW, folderId);
    List<ProcessModel.Descriptor> children = models.values().stream()
      .filter(m -> folderId.equals(m.current().getFolderId()) && level(m) >= ProcessRows.VIEW)
      .map(m -> new ProcessModel.Descriptor(m.id, m.uuid)).collect(Collectors.toList());
    return ProcessRows.resultPage(children, startIndex, batchSize, sortOrder, new ProcessModel.Descriptor[0]);
  }

  @Override
  public synchronized void deleteFolder(Long id) throws PrivilegeException, InvalidFolderException, InvalidStateException {
    need(level(folder(id)), ProcessRows.ADMIN, id);
    if (folders.values().stream().anyMatch(f -> id.equals(f.folder.getParentFolderId()))
        || models.values().stream().anyMatch(m -> id.equals(m.current().getFolderId()))) {
      throw new InvalidStateException("The process model folder " + id + " is not empty");
    }
    folders.remove(id);
  }

  @Override
  public synchronized ResultList deleteFolders(Long[] ids) {
    Integer[] codes = new Integer[ids.length];
    for (int i = 0; i < ids.length; i++) {
      try {
        deleteFolder(ids[i]);
        codes[i] = 1;
      } catch (PrivilegeException | InvalidFolderException | InvalidStateException e) {
        codes[i] = 0;
      }
    }
    return new ResultList(ids, codes);
  }

  @Override
  public synchronized Security getSecurityForFolder(Long id) throws InvalidFolderException, PrivilegeException {
    Folder f = folder(id);
    need(level(f), ProcessRows.VIEW, id);
    return new Security(copy(f.roleMap));
  }

  @Override
  public synchronized void setSecurityForFolder(Long id, Security security) throws InvalidFolderException, PrivilegeException {
    Folder f = folder(id);
    need(level(f), ProcessRows.ADMIN, id);
    f.roleMap = copy(security.getNative());
  }

  @Override
  public synchronized ProcessModel createProcessModel(ProcessModel processModel) throws PrivilegeException,
      InvalidPriorityException, DuplicateUuidException {
    checkSavable(processModel);
    Model m = new Model();
    m.id = nextId++;
    m.uuid = newUuid(processModel.getUuid());
    m.roleMap = ownedByCurrentUser();
    models.put(m.id, m);
    return save(m, processModel);
  }

  @Override
  public synchronized ProcessModel publishProcessModel(ProcessModel processModel) throws PrivilegeException,
      InvalidPriorityException, InvalidProcessModelException {
    Model m = model(processModel.getId());
    need(level(m), ProcessRows.EDIT, m.id);
    checkSavable(processModel);
    return save(m, processModel);
  }

  @Override
  public synchronized ProcessModel getProcessModelByUuid(String uuid) throws InvalidProcessModelException, PrivilegeException {
    Model m = models.values().stream().filter(x -> x.uuid.equals(uuid)).findFirst()
      .orElseThrow(() -> new InvalidProcessModelException("No process model with uuid " + uuid));
    need(level(m), ProcessRows.VIEW, m.id);
    return copy(m.current(), m);
  }

  @Override
  public synchronized Long[] getProcessModelIdsByUuids(String[] uuids) {
    return Arrays.stream(uuids).map(this::modelId).toArray(Long[]::new);
  }

  @Override
  public void deleteProcessModel(Long id) throws PrivilegeException, InvalidProcessModelException {
    deleteProcessModels(new Long[] {id});
  }

  /**
   * Deletes all or, when one is missing or not the user's to delete, none.
   */
  @Override
  public synchronized void deleteProcessModels(Long[] ids) throws PrivilegeException, InvalidProcessModelException {
    for (Long id : ids) {
      need(level(model(id)), ProcessRows.ADMIN, id);
    }
    Arrays.asList(ids).forEach(models::remove);
  }

  @Override
  public synchronized Security getSecurityForProcessModel(Long id) throws InvalidProcessModelException, PrivilegeException {
    Model m = model(id);
    need(level(m), ProcessRows.VIEW, id);
    return new Security(copy(m.roleMap));
  }

  @Override
  public synchronized void setSecurityForProcessModel(Long id, Security security)
      throws InvalidProcessModelException, PrivilegeException {
    Model m = model(id);
    need(level(m), ProcessRows.ADMIN, id);
    m.roleMap = copy(security.getNative());
  }

  @Override
  public ActivityClassSchema getACSchemaByLocalId(String localId) throws InvalidActivityClassSchemaException {
    String name = NODE_KINDS.get(localId);
    if (name == null) {
      throw new InvalidActivityClassSchemaException("No activity class schema " + localId);
    }
    return new ActivityClassSchema(localId, name);
  }

  @Override
  public Priority getDefaultPriority() {
    return new Priority(DEFAULT_PRIORITY);
  }

  /**
   * Process models and folders by type (uuid "" for all of a type, a null type for all types),
   * by id, the contents of a folder and the versions of a model; data types come from the type
   * engine.
   */
  @Override
  public synchronized DictionarySubset getAppianObjects(Long[] typeIds, String[] uuids, Long[] idTypes, Long[] objectIds,
      Transform[] transforms, PagingInfo pagingInfo, Value value, Criteria criteria, String... properties) {
    Map<String, Map<String, Value>> rows = new LinkedHashMap<>();
    for (int i = 0; i < uuids.length; i++) {
      String uuid = uuids[i];
      pick(typeIds[i], h -> "".equals(uuid) || h.uuid.equals(uuid), rows);
    }
    for (int i = 0; i < objectIds.length; i++) {
      Long id = objectIds[i];
      pick(idTypes[i], h -> h.id.equals(id), rows);
    }
    for (Map<String, Value> row : datatypeRows(typeIds, uuids, idTypes, objectIds)) {
      rows.put("d" + row.get(ObjectPropertyName.ID.getParameterName()), row);
    }
    for (Transform transform : transforms) {
      TransformByType t = (TransformByType) transform;
      if ("contents".equals(t.getName()) && Type.PROCESS_MODEL_FOLDER.equals(t.getType())) {
        Folder f = find(folders, t.getRef());
        if (f != null && level(f) >= ProcessRows.VIEW) {
          pick(null, h -> h instanceof Folder ? f.id.equals(((Folder) h).folder.getParentFolderId())
            : f.id.equals(((Model) h).current().getFolderId()), rows);
        }
      } else if ("versions".equals(t.getName()) && Type.PROCESS_MODEL.equals(t.getType())) {
        Model m = find(models, t.getRef());
        for (int v = 0; m != null && level(m) >= ProcessRows.VIEW && v < m.versions.size(); v++) {
          rows.put(m.id + "v" + v, row(m, v));
        }
      }
    }
    return ProcessRows.ROWS.select(rows.values(), criteria, pagingInfo, properties);
  }

  /**
   * The id of the model with that uuid, or with that id written out; null when none.
   */
  synchronized Long modelId(String uuidOrId) {
    return models.values().stream().filter(m -> m.uuid.equals(uuidOrId) || m.id.toString().equals(uuidOrId))
      .map(m -> m.id).findFirst().orElse(null);
  }

  /**
   * What the current user may do with the model: 0 (nothing, or no such model) to ProcessRows.ADMIN.
   */
  synchronized int modelLevel(Long id) {
    Model m = id == null ? null : models.get(id);
    return m == null ? 0 : level(m);
  }

  private void pick(Long typeId, Predicate<Held> which, Map<String, Map<String, Value>> rows) {
    if (typeId == null || AppianTypeLong.PROCESS_MODEL_FOLDER.equals(typeId)) {
      folders.values().stream().filter(f -> which.test(f) && level(f) >= ProcessRows.VIEW)
        .forEach(f -> rows.put("f" + f.id, row(f)));
    }
    if (typeId == null || AppianTypeLong.PROCESS_MODEL.equals(typeId)) {
      models.values().stream().filter(m -> which.test(m) && level(m) >= ProcessRows.VIEW)
        .forEach(m -> rows.put("m" + m.id, row(m, m.versions.size() - 1)));
    }
  }

  private List<Map<String, Value>> datatypeRows(Long[] typeIds, String[] uuids, Long[] idTypes, Long[] ids) {
    List<String> datatypeUuids = new ArrayList<>();
    List<Long> datatypeIds = new ArrayList<>();
    for (int i = 0; i < uuids.length; i++) {
      if (typeIds[i] == null || AppianTypeLong.DATATYPE.equals(typeIds[i])) {
        datatypeUuids.add(uuids[i]);
      }
    }
    for (int i = 0; i < ids.length; i++) {
      if (AppianTypeLong.DATATYPE.equals(idTypes[i])) {
        datatypeIds.add(ids[i]);
      }
    }
    TypeService types = typeEngine.get();
    if (datatypeUuids.isEmpty() && datatypeIds.isEmpty() || !(types instanceof AppianObjectServiceSupport)) {
      return new ArrayList<>();
    }
    String[] all = Arrays.stream(ObjectPropertyName.values()).map(p -> p.getParameterName()).toArray(String[]::new);
    DictionarySubset found = ((AppianObjectServiceSupport) types).getAppianObjects(
      Collections.nCopies(datatypeUuids.size(), AppianTypeLong.DATATYPE).toArray(new Long[0]),
      datatypeUuids.toArray(new String[0]), Collections.nCopies(datatypeIds.size(), AppianTypeLong.DATATYPE)
        .toArray(new Long[0]), datatypeIds.toArray(new Long[0]), new Transform[0], new PagingInfo(0, -1), null, null, all);
    return Arrays.stream(found.getValue()).map(v -> v.getValue().asMap()).collect(Collectors.toList());
  }

  private static <H extends Held> H find(Map<Long, H> held, Ref<?, ?> ref) {
    return ref.getId() != null ? held.get(((Number) ref.getId()).longValue())
      : held.values().stream().filter(h -> h.uuid.equals(ref.getUuid())).findFirst().orElse(null);
  }

  private Map<String, Value> row(Folder f) {
    Map<String, Value> row = ProcessRows.row(Type.PROCESS_MODEL_FOLDER, "processModelFolder", f.id, f.uuid,
      f.folder.getName(), f.folder.getDescription(), f.creator, f.created, f.creator, f.created, level(f));
    ProcessRows.put(row, ObjectPropertyName.IS_FOLDER, 1);
    ProcessRows.parent(row, Type.PROCESS_MODEL_FOLDER, f.folder.getParentFolderId());
    return row;
  }

  private Map<String, Value> row(Model m, int v) {
    Version first = m.versions.get(0);
    Version version = m.versions.get(v);
    ProcessModel pm = version.model;
    Map<String, Value> row = ProcessRows.row(Type.PROCESS_MODEL, "processModel", m.id, m.uuid, text(pm.getName()),
      text(pm.getDescription()), first.author, first.at, version.author, version.at, level(m));
    ProcessRows.parent(row, Type.PROCESS_MODEL_FOLDER, pm.getFolderId());
    ProcessRows.put(row, ObjectPropertyName.VERSION_ID, (int) version.id);
    ProcessRows.put(row, ObjectPropertyName.VERSION_NUMBER, v);
    ProcessRows.put(row, ObjectPropertyName.NUMBER_OF_VERSIONS, m.versions.size());
    ProcessRows.put(row, ObjectPropertyName.IS_CURRENT_VERSION, v == m.versions.size() - 1 ? 1 : 0);
    return row;
  }

  private void checkSavable(ProcessModel pm) throws PrivilegeException, InvalidPriorityException {
    if (Strings.isNullOrEmpty(text(pm.getName()))) {
      throw new ValidationException("A process model needs a name");
    }
    Folder f = folders.get(pm.getFolderId());
    if (f == null) {
      throw new ValidationException("No process model folder " + pm.getFolderId());
    }
    need(level(f), ProcessRows.EDIT, f.id);
    if (pm.getPriority() == null) {
      throw new InvalidPriorityException("A process model needs a priority");
    }
  }

  private ProcessModel save(Model m, ProcessModel pm) {
    m.versions.add(new Version(nextVersionId++, copy(pm, m), user().getName()));
    return copy(m.current(), m);
  }

  private Folder addFolder(ProcessModelFolder folder, String uuid, RoleMap roleMap, String creator) {
    Folder f = new Folder();
    f.id = nextId++;
    f.uuid = uuid;
    f.roleMap = roleMap;
    f.creator = creator;
    f.folder = copy(folder, f);
    folders.put(f.id, f);
    return f;
  }

  private Folder folder(Long id) throws InvalidFolderException {
    Folder f = id == null ? null : folders.get(id);
    if (f == null) {
      throw new InvalidFolderException("No process model folder " + id);
    }
    return f;
  }

  private Model model(Long id) throws InvalidProcessModelException {
    Model m = id == null ? null : models.get(id);
    if (m == null) {
      throw new InvalidProcessModelException("No process model " + id);
    }
    return m;
  }

  private String newUuid(String requested) throws DuplicateUuidException {
    if (requested == null) {
      return UUID.randomUUID().toString();
    }
    if (folders.values().stream().anyMatch(f -> f.uuid.equals(requested))
        || models.values().stream().anyMatch(m -> m.uuid.equals(requested))) {
      throw new DuplicateUuidException("The uuid " + requested + " is taken");
    }
    return requested;
  }

  private int level(Folder f) {
    return level(f.roleMap, f.folder.getParentFolderId());
  }

  private int level(Model m) {
    return level(m.roleMap, m.current().getFolderId());
  }

  private int level(RoleMap roleMap, Long parentFolderId) {
    SecurityContext sc = user();
    if (sc.isSysAdmin()) {
      return ProcessRows.ADMIN;
    }
    Set<Long> groups = sc.getMemberGroupRefs().stream().map(GroupRef::getId).collect(Collectors.toSet());
    if (inRole(roleMap, DENY, sc.getName(), groups)) {
      return 0;
    }
    Folder parent = parentFolderId == null ? null : folders.get(parentFolderId);
    int level = parent == null ? 0 : level(parent);
    for (Map.Entry<String, Integer> role : ROLE_LEVELS.entrySet()) {
      if (inRole(roleMap, role.getKey(), sc.getName(), groups)) {
        level = Math.max(level, role.getValue());
      }
    }
    return level;
  }

  private static boolean inRole(RoleMap roleMap, String role, String username, Set<Long> groups) {
    return Arrays.asList(roleMap.getActorsInRole(role, "users")).contains(username)
      || Arrays.stream(roleMap.getActorsInRole(role, "groups")).anyMatch(groups::contains);
  }

  private static void need(int level, int required, Long id) throws PrivilegeException {
    if (level < required) {
      throw new PrivilegeException(user().getName(), id, ErrorCode.APP_DESIGNER_ACTION_PERMISSION_DENIED);
    }
  }

  private static SecurityContext user() {
    return SpringSecurityContextHelper.getCurrentSecurityContext();
  }

  private static RoleMap ownedByCurrentUser() {
    RoleMap roleMap = new RoleMap();
    roleMap.addActorsToRole("ADMIN_OWNER", "users", new String[] {user().getName()});
    return roleMap;
  }

  private static RoleMap copy(RoleMap roleMap) {
    RoleMap copy = new RoleMap();
    copy.setRoles(roleMap.getRoles());
    return copy;
  }

  private static ProcessModelFolder copy(ProcessModelFolder folder, Held held) {
    ProcessModelFolder copy = new ProcessModelFolder();
    copy.setId(held.id);
    copy.setUuid(held.uuid);
    copy.setName(folder.getName());
    copy.setDescription(folder.getDescription());
    copy.setParentFolderId(folder.getParentFolderId());
    return copy;
  }

  private static ProcessModel copy(ProcessModel pm, Held held) {
    ProcessModel copy = new ProcessModel();
    copy.setId(held.id);
    copy.setUuid(held.uuid);
    copy.setName(pm.getName());
    copy.setProcessName(pm.getProcessName());
    copy.setDescription(pm.getDescription());
    copy.setFolderId(pm.getFolderId());
    copy.setPriority(pm.getPriority());
    copy.setProcessNodes(pm.getProcessNodes() == null ? null : pm.getProcessNodes().clone());
    copy.setVariables(pm.getVariables() == null ? null : pm.getVariables().clone());
    copy.setFormConfigMap(pm.getFormConfigMap());
    return copy;
  }

  private static String text(LocaleString s) {
    return s == null ? null : s.get(null);
  }
}
