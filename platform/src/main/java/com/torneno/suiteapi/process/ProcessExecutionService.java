package com.torneno.suiteapi.process;

import com.torneno.suiteapi.common.exceptions.PrivilegeException;

/**
 * The process execution engine: running processes.
 */
public interface ProcessExecutionService {
  void cancelProcesses(Long[] processIds, boolean cancelSubprocesses) throws PrivilegeException;
}
