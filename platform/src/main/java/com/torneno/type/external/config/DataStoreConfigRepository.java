package com.torneno.type.external.config;

import com.torneno.suiteapi.common.exceptions.DuplicateNameException;
import com.torneno.suiteapi.common.exceptions.DuplicateUuidException;
import com.torneno.suiteapi.common.exceptions.InvalidVersionException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.content.ContentRole;
import com.torneno.suiteapi.content.ContentRoleMap;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Stores data store configurations: drafts, published versions and their role sets.
 */
public interface DataStoreConfigRepository {

  /**
   * Stores a draft of a new data store and returns its id.
   */
  Long createDraft(PersistedDataStoreConfig config) throws PrivilegeException, DuplicateNameException,
    DuplicateUuidException;

  /**
   * Stores a new version of the data store with the config's id, giving its entities ids and
   * uuids, and publishes it when asked.
   */
  PersistedDataStoreConfig createVersion(PersistedDataStoreConfig config, boolean publish)
    throws DataStoreConfigNotFoundException, PrivilegeException;

  PersistedDataStoreConfig getVersion(Long id, Integer version)
    throws DataStoreConfigNotFoundException, InvalidVersionException, PrivilegeException;

  PersistedDataStoreConfig getVersion(String uuid, Integer version)
    throws DataStoreConfigNotFoundException, InvalidVersionException, PrivilegeException;

  PersistedDataStoreConfig getLatestPublishedVersion(String uuid) throws DataStoreConfigNotFoundException;

  List<PersistedDataStoreConfig> getAll();

  void delete(Collection<Long> ids) throws DataStoreConfigNotFoundException, PrivilegeException;

  Set<ContentRole> toRoleSet(ContentRoleMap roleMap);

  void setRoleSet(Long id, Set<ContentRole> roles) throws DataStoreConfigNotFoundException, PrivilegeException;

  /**
   * A data store entity's identifier: the data store's id or uuid and the entity's uuid, written
   * as "store/entity".
   */
  class CompositeUuid {
    private final String dataStore;
    private final String entityUuid;

    public CompositeUuid(String dataStore, String entityUuid) {
      this.dataStore = dataStore;
      this.entityUuid = entityUuid;
    }

    public String toEntityUuid() {
      return dataStore + "/" + entityUuid;
    }

    @Override
    public String toString() {
      return toEntityUuid();
    }
  }

  /**
   * A data store entity's identifier read back from its "store/entity" form.
   */
  class CompositeId {
    public final String entityUuid;

    private CompositeId(String entityUuid) {
      this.entityUuid = entityUuid;
    }

    public static CompositeId valueOf(String composite) {
      return new CompositeId(composite.substring(composite.indexOf('/') + 1));
    }
  }
}
