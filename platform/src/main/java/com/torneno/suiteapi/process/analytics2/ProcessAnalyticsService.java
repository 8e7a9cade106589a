/*
 * Declares three operations of the process analytics engine: storing a report in a folder,
 * fetching a report by id, and paging through the running processes of a process model. Paging
 * takes a start index, a batch size, and a sort property and sort order that may be null. Every
 * failure is declared as a checked exception.
 */
package com.torneno.suiteapi.process.analytics2;

import com.torneno.suiteapi.common.ResultPage;
import com.torneno.suiteapi.common.exceptions.InvalidFolderException;
import com.torneno.suiteapi.common.exceptions.InvalidProcessModelException;
import com.torneno.suiteapi.common.exceptions.InvalidUserException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.common.exceptions.StorageLimitException;
import com.torneno.suiteapi.process.exceptions.ResultPageSizeException;

import java.io.IOException;

/**
 * The process analytics engine: process reports and the processes of a model.
 */
public interface ProcessAnalyticsService {
  ProcessReport createProcessReport(ProcessReport report, Long folderId) throws PrivilegeException, InvalidFolderException,
      StorageLimitException, IOException, InvalidUserException;

  /**
   * Declares only PrivilegeException, so no checked exception here signals a report that cannot be
   * found.
   */
  ProcessReport getProcessReport(Long id) throws PrivilegeException;

  /**
   * A page of ProcessSummary results.
   */
  ResultPage getRunningProcessesForProcessModel(Long processModelId, int startIndex, int batchSize, Integer sortProperty,
      Integer sortOrder) throws InvalidProcessModelException, PrivilegeException, ResultPageSizeException;
}
