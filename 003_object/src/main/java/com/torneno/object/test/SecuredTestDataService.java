/*
 * Resolves each test data request by type id to the TestDataSupport registered for that type and
 * delegates the read or save to it unchanged. An unregistered type id makes getTestData and
 * saveTestData throw AppianObjectRuntimeException. Callers can check supportsTestData or
 * getSupportedTypes first to avoid that.
 */
package com.torneno.object.test;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.server.fn.object.AppianObjectRuntimeException;
import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.suiteapi.type.TypedValue;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * Entry point for accessing {@link TestData} by object type.
 *
 * This delegates actual {@link TestData} operations to {@link TestDataSupport} instances, which
 * are keyed by type id. Types without a {@link TestDataSupport} do not support test data.
 */
public class SecuredTestDataService {
  /**
   * Version value that save callers such as SaveTestDataHandler pass when no explicit version was
   * requested.
   */
  public static final Integer CURRENT_VERSION = -1;

  private final Map<Long, TestDataSupport> typeToTestDataSupport;

  public SecuredTestDataService(Map<Long, TestDataSupport> typeToTestDataSupport) {
    // The map is required at construction, so lookups below never run against a null map.
    this.typeToTestDataSupport = Objects.requireNonNull(typeToTestDataSupport);
  }

  public Optional<TestData> getTestData(Long typeId, String uuid, Integer version)
      throws InsufficientPrivilegesException, ObjectNotFoundException {
    return getTestDataSupport(typeId).getTestData(uuid, version);
  }

  public void saveTestData(Long typeId, String uuid, Integer version, List<TypedValue> testCaseTvs)
      throws InsufficientPrivilegesException, ObjectNotFoundException {
    getTestDataSupport(typeId).saveTestData(uuid, version, testCaseTvs);
  }

  public Set<Long> getSupportedTypes() {
    // Returns the map's key set view itself, so it reflects the map and is not a copy.
    return typeToTestDataSupport.keySet();
  }

  private TestDataSupport getTestDataSupport(Long typeId) {
    TestDataSupport hasTestData = typeToTestDataSupport.get(typeId);
    // A missing entry is treated as an unsupported type and raises an exception rather than
    // returning null to the caller.
    if (hasTestData == null) {
      throw new AppianObjectRuntimeException(
          "Invalid type - no HasTestData specified for: " + Type.getType(typeId));
    }
    return hasTestData;
  }

  public boolean supportsTestData(Long typeId) {
    return typeToTestDataSupport.containsKey(typeId);
  }
}
