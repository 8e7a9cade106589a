/*
 * Declares the process design operations the program uses: creating, publishing, finding and
 * deleting process models, managing the folders that hold them, reading and replacing the security
 * of both, and reading activity class schemas and the default priority. Models and folders are
 * named by Long ids, with uuid lookups for models. Listings come back a page at a time.
 */
package com.torneno.suiteapi.process;

import com.torneno.core.design.ValidationException;
import com.torneno.suiteapi.common.ResultList;
import com.torneno.suiteapi.common.ResultPage;
import com.torneno.suiteapi.common.Security;
import com.torneno.suiteapi.common.exceptions.DuplicateUuidException;
import com.torneno.suiteapi.common.exceptions.InvalidFolderException;
import com.torneno.suiteapi.common.exceptions.InvalidPriorityException;
import com.torneno.suiteapi.common.exceptions.InvalidProcessModelException;
import com.torneno.suiteapi.common.exceptions.InvalidStateException;
import com.torneno.suiteapi.common.exceptions.InvalidUserException;
import com.torneno.suiteapi.common.exceptions.LockException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.process.exceptions.InvalidActivityClassSchemaException;

/**
 * The process design engine: process models, their folders and their security.
 */
public interface ProcessDesignService {

  /**
   * Returns a ProcessModel rather than an id; publishProcessModel below does the same.
   */
  ProcessModel createProcessModel(ProcessModel processModel) throws PrivilegeException, ValidationException,
      InvalidFolderException, InvalidPriorityException, DuplicateUuidException, LockException, InvalidStateException,
      InvalidProcessModelException;

  ProcessModel publishProcessModel(ProcessModel processModel) throws PrivilegeException, ValidationException,
      InvalidFolderException, InvalidPriorityException, LockException, InvalidStateException, InvalidProcessModelException;

  ProcessModel getProcessModelByUuid(String uuid) throws InvalidProcessModelException, PrivilegeException;

  Long[] getProcessModelIdsByUuids(String[] uuids) throws PrivilegeException;

  void deleteProcessModel(Long id) throws PrivilegeException, InvalidProcessModelException;

  void deleteProcessModels(Long[] ids) throws PrivilegeException, InvalidProcessModelException;

  /**
   * Returns one ResultPage of the folder's models, where startIndex and batchSize choose the slice
   * returned. The sortProperty and sortOrder arguments are nullable Integers. getChildFolders
   * pages folders the same way.
   */
  ResultPage getProcessModelsForFolder(Long folderId, int startIndex, int batchSize, Integer sortProperty,
      Integer sortOrder) throws PrivilegeException, InvalidFolderException;

  ProcessModelFolder createFolder(ProcessModelFolder folder) throws PrivilegeException, InvalidUserException,
      DuplicateUuidException;

  ProcessModelFolder getFolder(Long id) throws PrivilegeException, InvalidFolderException;

  ResultPage getChildFolders(Long folderId, int startIndex, int batchSize, Integer sortProperty, Integer sortOrder)
      throws PrivilegeException, InvalidFolderException;

  /**
   * Deletes one folder and throws on failure. deleteFolders instead reports each folder's outcome
   * in its result list and declares no checked exception.
   */
  void deleteFolder(Long id) throws PrivilegeException, InvalidFolderException, InvalidStateException;

  /**
   * Deletes the folders; the result code of each is 1 when it was deleted.
   */
  ResultList deleteFolders(Long[] ids);

  Security getSecurityForProcessModel(Long id) throws InvalidProcessModelException, PrivilegeException;

  void setSecurityForProcessModel(Long id, Security security) throws InvalidProcessModelException, PrivilegeException,
      InvalidUserException;

  Security getSecurityForFolder(Long id) throws InvalidFolderException, PrivilegeException;

  void setSecurityForFolder(Long id, Security security) throws InvalidFolderException, PrivilegeException,
      InvalidUserException;

  /**
   * Looks up a node kind by its local id; the schema returned is what an ActivityClass is built
   * from. An unknown id raises InvalidActivityClassSchemaException.
   */
  ActivityClassSchema getACSchemaByLocalId(String localId) throws InvalidActivityClassSchemaException;

  Priority getDefaultPriority() throws InvalidUserException;
}
