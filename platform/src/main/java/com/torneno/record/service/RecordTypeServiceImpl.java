/*
 * Reads and stores record types through the Hibernate base service. The constructor configures the
 * data access object for the RecordType entity, and the view-taking reads pass straight to the
 * base id and uuid lookups.
 */
package com.torneno.record.service;

import com.torneno.common.service.hb.HbEntityService;
import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.record.domain.RecordType;
import com.torneno.record.domain.RecordTypeSummary;
import com.torneno.record.domain.RecordTypeTemplate;
import com.torneno.record.persistence.RecordTypeDao;
import com.torneno.type.AppianTypeLong;

/**
 * The record types of the program's database. Every view reads the whole record type.
 */
public class RecordTypeServiceImpl extends HbEntityService<RecordTypeTemplate> implements RecordTypeService {
  public RecordTypeServiceImpl(Deps deps) {
    // Fills the sourceType column from each entity's RecordTypeType; the cast assumes every
    // template handled is a RecordType.
    super(deps.<RecordTypeTemplate>dao(RecordType.class, null, rt -> AppianTypeLong.RECORD_TYPE_ID)
        .column("sourceType", rt -> ((RecordType) rt).getType()), deps, "recordType", RecordType.ALL_ROLES);
  }

  @Override
  public RecordTypeSummary get(Long id, RecordTypeDao.View view)
      throws InsufficientPrivilegesException, ObjectNotFoundException {
    // The view is ignored; the base read loads the full entity.
    return get(id);
  }

  @Override
  public RecordTypeSummary get(String uuid, RecordTypeDao.View view)
      throws InsufficientPrivilegesException, ObjectNotFoundException {
    // The view is ignored here too.
    return getByUuid(uuid);
  }
}
