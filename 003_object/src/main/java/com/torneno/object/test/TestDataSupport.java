/*
 * Declares saving test data, given as typed values, for an object identified by UUID and version,
 * and reading it back as an Optional; both may throw privilege or not-found exceptions.
 */
package com.torneno.object.test;

import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.object.type.HasTypeIds;
import com.torneno.suiteapi.type.TypedValue;

import java.util.List;
import java.util.Optional;

public interface TestDataSupport extends HasTypeIds {

  void saveTestData(String objectUuid, Integer version, List<TypedValue> testDataTvs) throws InsufficientPrivilegesException, ObjectNotFoundException;

  Optional<TestData> getTestData(String objectUuid, Integer version) throws InsufficientPrivilegesException, ObjectNotFoundException;
}
