/*
 * Holds each data store's latest version in two maps keyed by its content id: the configuration
 * and whether it is published. createDraft registers a content item to obtain the id and stores an
 * unpublished draft; createVersion replaces that entry and gives new entities ids and uuids. Reads
 * resolve ids or uuids against the maps, while delete and setRoleSet also call the content
 * service. Every method that touches the maps is synchronized on the repository.
 */
package com.torneno.type.external.config;

import com.torneno.suiteapi.common.exceptions.DuplicateNameException;
import com.torneno.suiteapi.common.exceptions.DuplicateUuidException;
import com.torneno.suiteapi.common.exceptions.InvalidUserException;
import com.torneno.suiteapi.common.exceptions.InvalidVersionException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.common.exceptions.StorageLimitException;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentRole;
import com.torneno.suiteapi.content.ContentRoleMap;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.content.exceptions.HasChildrenException;
import com.torneno.suiteapi.content.exceptions.InsufficientNameUniquenessException;
import com.torneno.suiteapi.content.exceptions.InvalidContentException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

/**
 * Keeps data store configurations in memory: one current version per data store, published or a
 * draft. Names are unique, ignoring case. Each data store is also a content
 * item of the content engine, which gives its id and holds its role map.
 */
public class DataStoreConfigRepositoryImpl implements DataStoreConfigRepository {
  /**
   * Role names read from and written to content role maps, each with a users and a groups actor
   * list.
   */
  private static final String[] ROLES = {"administrators", "authors", "readers"};

  /**
   * Counter for entity ids only; data store ids come from the content service.
   */
  private final AtomicLong ids = new AtomicLong();
  /**
   * Insertion order is kept, so getAll lists stores in creation order; a new version keeps its
   * place, since put on an existing key does not move it.
   */
  private final Map<Long, PersistedDataStoreConfig> configs = new LinkedHashMap<>();
  private final Map<Long, Boolean> published = new LinkedHashMap<>();
  private final ContentService contentService;

  public DataStoreConfigRepositoryImpl(ContentService contentService) {
    this.contentService = contentService;
  }

  @Override
  public synchronized Long createDraft(PersistedDataStoreConfig config) throws PrivilegeException,
    DuplicateNameException, DuplicateUuidException {
    // Names clash ignoring case, so a draft named sales is refused when Sales exists.
    if (configs.values().stream().anyMatch(c -> c.getName().equalsIgnoreCase(config.getName()))) {
      throw new DuplicateNameException("A data store named " + config.getName() + " exists");
    }
    if (config.getUuid() != null && configs.values().stream().anyMatch(c -> config.getUuid().equals(c.getUuid()))) {
      throw new DuplicateUuidException("A data store with the uuid " + config.getUuid() + " exists");
    }
    // A supplied uuid is kept; otherwise a random one is made.
    String uuid = config.getUuid() == null ? UUID.randomUUID().toString() : config.getUuid();
    DataStoreContent item = new DataStoreContent();
    item.setUuid(uuid);
    item.setName(config.getName());
    item.setDescription(config.getDescription());
    try {
      // UNIQUE_NONE leaves name uniqueness to the checks above; the id the content service returns
      // is set on the caller's config before the stored version is built from it.
      config.setId(contentService.create(item, ContentConstants.UNIQUE_NONE));
    } catch (InvalidUserException | InvalidContentException | InsufficientNameUniquenessException
      | StorageLimitException e) {
      throw new IllegalStateException("The content engine refused the data store " + config.getName(), e);
    }
    // The draft keeps its entities as given; only createVersion assigns entity ids.
    store(new PersistedDataStoreConfigImpl(config, uuid, config.getEntities()), false);
    return config.getId();
  }

  @Override
  public synchronized PersistedDataStoreConfig createVersion(PersistedDataStoreConfig config, boolean publish)
    throws DataStoreConfigNotFoundException {
    // Fails with DataStoreConfigNotFoundException for an unknown id, and keeps the stored uuid
    // whatever the new config carries.
    String uuid = get(config.getId()).getUuid();
    // The store's own entry is skipped, so a version may keep its name or change only its case.
    if (configs.values().stream().anyMatch(c -> !c.getId().equals(config.getId())
      && c.getName().equalsIgnoreCase(config.getName()))) {
      throw new IllegalArgumentException("A data store named " + config.getName() + " exists");
    }
    // Entities that have an id are kept; each new one gets the next counter value and a random
    // uuid, so two new entities after counter value n become ids n+1 and n+2.
    List<PersistedEntity> entities = config.getEntities().stream()
      .map(e -> e.getId() != null ? e : new PersistedEntityImpl(e, ids.incrementAndGet(), UUID.randomUUID().toString()))
      .collect(Collectors.toList());
    PersistedDataStoreConfig version = new PersistedDataStoreConfigImpl(config, uuid, entities);
    // Overwrites the previous version and its published flag; older versions are not kept.
    store(version, publish);
    return version;
  }

  private void store(PersistedDataStoreConfig config, boolean publish) {
    configs.put(config.getId(), config);
    published.put(config.getId(), publish);
  }

  private PersistedDataStoreConfig get(Long id) throws DataStoreConfigNotFoundException {
    PersistedDataStoreConfig config = configs.get(id);
    if (config == null) {
      throw new DataStoreConfigNotFoundException(id);
    }
    return config;
  }

  @Override
  public synchronized PersistedDataStoreConfig getVersion(Long id, Integer version)
    throws DataStoreConfigNotFoundException, InvalidVersionException {
    // Only VERSION_CURRENT is accepted, since one version per store is kept.
    if (!ContentConstants.VERSION_CURRENT.equals(version)) {
      throw new InvalidVersionException("Only the current version of a data store is kept");
    }
    return get(id);
  }

  @Override
  public synchronized PersistedDataStoreConfig getVersion(String uuid, Integer version)
    throws DataStoreConfigNotFoundException, InvalidVersionException {
    return getVersion(idOf(uuid), version);
  }

  private Long idOf(String uuid) throws DataStoreConfigNotFoundException {
    // Linear scan over all stores; the first whose uuid matches wins.
    return configs.values().stream().filter(c -> c.getUuid().equals(uuid)).map(PersistedDataStoreConfig::getId)
      .findFirst().orElseThrow(() -> new DataStoreConfigNotFoundException(uuid));
  }

  @Override
  public synchronized PersistedDataStoreConfig getLatestPublishedVersion(String uuid)
    throws DataStoreConfigNotFoundException {
    Long id = idOf(uuid);
    // A store whose latest version is a draft is reported as not found.
    if (!published.get(id)) {
      throw new DataStoreConfigNotFoundException(uuid);
    }
    return configs.get(id);
  }

  @Override
  public synchronized List<PersistedDataStoreConfig> getAll() {
    return new ArrayList<>(configs.values());
  }

  @Override
  public synchronized void delete(Collection<Long> ids) throws DataStoreConfigNotFoundException,
    PrivilegeException {
    // Every id is checked before anything is deleted, so one unknown id leaves the content service
    // and the maps unchanged.
    for (Long id : ids) {
      get(id);
    }
    try {
      contentService.delete(ids.toArray(new Long[0]), false);
    } catch (InvalidContentException | HasChildrenException e) {
      throw new IllegalStateException("The content engine lost a data store of " + ids, e);
    }
    for (Long id : ids) {
      configs.remove(id);
      published.remove(id);
    }
  }

  @Override
  public Set<ContentRole> toRoleSet(ContentRoleMap roleMap) {
    Set<ContentRole> roles = new HashSet<>();
    for (String role : ROLES) {
      String[] users = (String[]) roleMap.getActorsInRole(role, "users");
      Long[] groups = (Long[]) roleMap.getActorsInRole(role, "groups");
      // A role with no users and no groups is left out of the set.
      if (users.length + groups.length > 0) {
        roles.add(new ContentRole(role, users, groups));
      }
    }
    return roles;
  }

  @Override
  public synchronized void setRoleSet(Long id, Set<ContentRole> roles) throws DataStoreConfigNotFoundException,
    PrivilegeException {
    get(id);
    ContentRoleMap roleMap = new ContentRoleMap();
    for (ContentRole role : roles) {
      roleMap.setActorsInRole(role.getName(), "users", role.getUsers());
      roleMap.setActorsInRole(role.getName(), "groups", role.getGroups());
    }
    try {
      contentService.setRoleMap(id, roleMap, false);
    } catch (InvalidContentException | InvalidUserException e) {
      throw new IllegalStateException("The content engine lost the data store " + id, e);
    }
  }
}
