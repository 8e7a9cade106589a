/*
 * Deletes one data store configuration through the DataStoreConfigRepository from the select
 * context, wrapping the id in a one-element set for the repository call. The list form throws
 * UnsupportedOperationException.
 */
package com.torneno.object.action.delete;

import com.torneno.object.selector.SelectContext;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.type.external.config.DataStoreConfigNotFoundException;
import com.torneno.type.external.config.DataStoreConfigRepository;
import com.google.common.collect.Sets;

import java.util.List;

public class DatastoreDeleteHandler implements DeleteHandler {

  public DatastoreDeleteHandler() {
  }

  @Override
  public DeleteResult delete(Long id, SelectContext selectContext) {
    DataStoreConfigRepository repository = selectContext.findServiceMatch(DataStoreConfigRepository.class);
    try {
      repository.delete(Sets.newHashSet(id));
    } catch (PrivilegeException e) {
        // A privilege failure maps to code 1 and a missing configuration to code 2, which the
        // consolidated result counts as deleted. Any other exception propagates to the caller.
        return DeleteResult.insufficientPrivileges(id, e.getMessage());
    } catch (DataStoreConfigNotFoundException e) {
      return DeleteResult.objectNotFound(id, e.getMessage());
    }

    return DeleteResult.success(id);
  }

  @Override
  public List<DeleteResult> delete(List<Long> ids, SelectContext selectContext) {
    throw new UnsupportedOperationException();
  }

}
