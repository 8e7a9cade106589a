/*
 * Gives code outside the bean container access to record types through a stateless singleton. Each
 * read fetches RecordTypeService from the application context, so every call needs that context to
 * be started. The typed values it builds carry only ids, single or as a list.
 */
package com.torneno.record.domain;

import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.common.xml.JaxbConversionException;
import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.record.persistence.RecordTypeDao;
import com.torneno.record.service.RecordTypeService;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.AppianTypeLong;

import java.util.Arrays;

/**
 * Reads record types for code that is not a bean, and turns them into typed values that refer to
 * them by id.
 */
public final class RecordTypeManager {
  private static final RecordTypeManager INSTANCE = new RecordTypeManager();

  private RecordTypeManager() {
  }

  public static RecordTypeManager getInstance() {
    return INSTANCE;
  }

  /**
   * Looked up on every call instead of held in a field, so the singleton can exist before the
   * context does.
   */
  private static RecordTypeService service() {
    return ApplicationContextHolder.getBean(RecordTypeService.class);
  }

  public RecordTypeSummary getRecordTypeFromId(Long id, RecordTypeDao.View view)
      throws InsufficientPrivilegesException, ObjectNotFoundException {
    return service().get(id, view);
  }

  public RecordType getRecordTypeFromId(Long id) throws InsufficientPrivilegesException, ObjectNotFoundException {
    // The cast relies on the service returning a RecordType for the Template view;
    // RecordTypeServiceImpl returns the whole entity for every view.
    return (RecordType) getRecordTypeFromId(id, RecordTypeDao.View.Template);
  }

  public RecordTypeSummary getRecordTypeFromUuid(String uuid, RecordTypeDao.View view)
      throws InsufficientPrivilegesException, ObjectNotFoundException {
    return service().get(uuid, view);
  }

  public TypedValue getTypedValueFromRecordType(RecordType recordType) throws JaxbConversionException {
    // Only the id goes into the value; the record type is not embedded.
    return new TypedValue(AppianTypeLong.RECORD_TYPE, recordType.getId());
  }

  /**
   * Null record types stay null in the list.
   */
  public TypedValue getTypedValueFromRecordTypeList(RecordType[] recordTypes) throws JaxbConversionException {
    // Null elements become null ids, so the array keeps its length and order.
    Long[] ids = Arrays.stream(recordTypes).map(rt -> rt == null ? null : rt.getId()).toArray(Long[]::new);
    return new TypedValue(getRecordTypeListId(), ids);
  }

  public Long getRecordTypeListId() {
    // The list type id is the single type id plus LIST_OFFSET.
    return AppianTypeLong.RECORD_TYPE + AppianTypeLong.LIST_OFFSET;
  }
}
