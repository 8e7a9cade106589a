/*
 * Joins one CDT's data with the persisted entity and constant created for it. It exposes only what
 * later steps read: the entity, the constant's UUID and name, the datatype's category, name and
 * QName, and the field settings. Each getter delegates to the stored objects at call time.
 */
package com.torneno.object.quickapps.dataStore;

import com.torneno.object.quickapps.backend.QuickAppFieldConfig;
import com.torneno.object.quickapps.cdt.CdtData;
import com.torneno.suiteapi.rules.Constant;
import com.torneno.type.external.config.PersistedEntity;

import java.util.List;

import javax.xml.namespace.QName;

public class DataStoreEntityData {

  private final CdtData cdtData;
  private final PersistedEntity entity;
  private final Constant constant;

  /**
   * Value object containing a single PersistedEntity, its associated Entity Constant, and other CDT information of the associated Datatype.
   */
  public DataStoreEntityData(CdtData cdtData, PersistedEntity entity, Constant constant) {
    this.cdtData = cdtData;
    this.entity = entity;
    this.constant = constant;
  }

  public PersistedEntity getEntity() {
    return entity;
  }

  /**
   * Both constant getters dereference the constant, so an entry built with a null constant throws
   * here.
   */
  public String getConstantUuid() {
    return constant.getUuid();
  }

  public String getConstantName() {
    return constant.getName();
  }

  public CdtData.Category getDatatypeCategory() {
    return cdtData.getCategory();
  }

  /**
   * The field configs and the sanitized field name both come through the CDT's field facade.
   */
  public List<QuickAppFieldConfig> getFieldConfigs() {
    return cdtData.getFieldFacade().getConfigs();
  }

  public String getDatatypeName() {
    return cdtData.getDatatype().getName();
  }

  public QName getDatatypeQName() {
    return cdtData.getDatatype().getQualifiedName();
  }

  public String getSanitizedFieldName() {
    return cdtData.getFieldFacade().getSanitizedFieldName();
  }
}
