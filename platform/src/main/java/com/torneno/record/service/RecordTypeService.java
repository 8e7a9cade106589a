package com.torneno.record.service;

import com.torneno.common.service.EntityService;
import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.object.AppianObjectEntityService;
import com.torneno.record.domain.RecordTypeSummary;
import com.torneno.record.domain.RecordTypeTemplate;
import com.torneno.record.persistence.RecordTypeDao;

/**
 * Creates, reads, changes and deletes record types.
 */
public interface RecordTypeService extends EntityService<RecordTypeTemplate, Long>, AppianObjectEntityService {

  /**
   * @return the record type, of a class that implements what the view names
   */
  RecordTypeSummary get(Long id, RecordTypeDao.View view) throws InsufficientPrivilegesException, ObjectNotFoundException;

  RecordTypeSummary get(String uuid, RecordTypeDao.View view) throws InsufficientPrivilegesException, ObjectNotFoundException;
}
