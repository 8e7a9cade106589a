/*
 * Identifies one test case by its index within the test data named by a TestDataId. It exposes the
 * object uuid, version id and type through that id.
 */
package com.torneno.object.test;

import java.util.Objects;

import javax.xml.namespace.QName;

/**
 * A complete identifier to a single test case value.
 */
public class TestCaseId {
  private final TestDataId testDataId;
  private final int testCaseIndex;

  public TestCaseId(TestDataId testDataId, int testCaseIndex) {
    this.testDataId = Objects.requireNonNull(testDataId);
    this.testCaseIndex = Objects.requireNonNull(testCaseIndex);
  }

  public TestDataId getTestDataId() {
    return testDataId;
  }

  public int getTestCaseIndex() {
    return testCaseIndex;
  }

  public String getObjectUuid() {
    return testDataId.getObjectUuid();
  }

  public Long getObjectVersionId() {
    return testDataId.getObjectVersionId();
  }

  public QName getObjectType() {
    return testDataId.getObjectType();
  }

  @Override
  public int hashCode() {
    // Hash and equality both use the test data id and the index, so the same index under two
    // different test data ids gives distinct keys.
    return Objects.hash(testDataId, testCaseIndex);
  }

  @Override
  public boolean equals(Object object) {
    if (object == this) {
      return true;
    } else if (!(object instanceof TestCaseId)) {
      return false;
    }
    TestCaseId other = (TestCaseId) object;
    // Both parts must match; an equal index alone is not enough, so ids from different objects
    // never collide in maps or sets.
    return Objects.equals(this.testDataId, other.testDataId)
        && Objects.equals(this.testCaseIndex, other.testCaseIndex);
  }

  @Override
  public String toString() {
    return "TestCaseId [testDataId=" + testDataId + ", testCaseIndex=" + testCaseIndex + "]";
  }
}
