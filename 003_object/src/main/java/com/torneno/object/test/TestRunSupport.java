package com.torneno.object.test;

import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.object.type.HasTypeIds;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;

import java.util.Optional;

/** Test Run Support exposes a method for getting the runner for executing a test case. */
public interface TestRunSupport extends HasTypeIds {
  /**
   * Empty means no runner exists for the uuid. Callers report that as an error.
   */
  Optional<AppianTestRunner> getRunner(String uuid)
      throws PrivilegeException, ObjectNotFoundException;
}
