package com.torneno.object.versions;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

/**
 *  Interface to create rows for the APN_DESIGN_OBJECT_VERSION table
 */
public interface DesignObjectVersionService {

  /**
   * Creates a new row in the APN_DESIGN_OBJECT_VERSION table given their object_type and uuid
   *
   * @param  objectUuid The UUID of the DesignObject to create a new version for
   * @param  typeOfObject The type of the DesignObject
   * @param  objectType The QName of the DesignObject type
   * @return The new version of the design object.
   */
  DesignObjectVersion create(String objectUuid, String typeOfObject, QName objectType);

  /**
   * Given a list of design versions, creates versions for each unique object uuid and object type pairing if it doesn't exist in the table.
   *
   * @param queryBuilderDesignObjectVersions The list of design object versions to create versions for
   * @return The list of created design object version ids
   */
  List<Long> createDistinctVersions(List<DesignObjectVersion> queryBuilderDesignObjectVersions);

  /**
   * Unlike create, this returns a list rather than a single version.
   */
  List<DesignObjectVersion> createIfNotExists(String objectUuid, String typeOfObject, QName type);

  /**
   * Returns a list of all versions of the object ordered by their ids
   *
   * @param objectUuid The UUID of the DesignObject
   * @return The versions of the object
   */
  List<DesignObjectVersion> findByObjectUuidOrderedById(String objectUuid);

  /**
   * Looks up versions by QName type only, with no uuid.
   */
  List<DesignObjectVersion> findByObjectType(QName objectType);

  /**
   * Returns a map of every version of the list of UUIDs. Includes the object_version_id for each entry
   * @param objectUuids List of object uuid's to query with.
   * @return Mapping of the object_uuid and object_version_id
   */
  Map<String, List<String>> getVersionHistoryByUuid(Set<String> objectUuids);

  void deleteByObjectUuid(String objectUuid);

  /**
   * Varargs form of deleteByObjectUuid for several objects at once.
   */
  void deleteByObjectUuids(String... objectUuids);

  void deleteByObjectType(QName objectType);

  /**
   * Removes every version row, whatever its type or uuid.
   */
  void deleteAll();

  /**
   * Returns aggregate statistics instead of individual versions.
   */
  List<DesignObjectVersionMetricsStats> queryForStats();
}
