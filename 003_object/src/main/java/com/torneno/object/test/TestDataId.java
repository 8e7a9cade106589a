/*
 * Identifies one set of test data by object uuid, object version id and object type QName. It is
 * built either directly or from a PersistedTestData.
 */
package com.torneno.object.test;

import java.util.Objects;

import javax.xml.namespace.QName;

public class TestDataId {
  private final String objectUuid;
  private final Long objectVersionId;
  private final QName objectType;

  public TestDataId(String objectUuid, Long objectVersionId, QName objectType) {
    this.objectUuid = objectUuid;
    this.objectVersionId = objectVersionId;
    this.objectType = objectType;
  }

  public TestDataId(PersistedTestData persistedTestData) {
    this(persistedTestData.getObjectUuid(), persistedTestData.getObjectVersionId(),
        persistedTestData.getObjectTypeQName());
  }

  public String getObjectUuid() {
    return objectUuid;
  }

  public Long getObjectVersionId() {
    return objectVersionId;
  }

  public QName getObjectType() {
    return objectType;
  }

  @Override
  public int hashCode() {
    // Hashes the same three fields that equals compares, so equal ids hash alike. Null fields are
    // allowed, because Objects.hash and Objects.equals accept them.
    return Objects.hash(objectType, objectUuid, objectVersionId);
  }

  @Override
  public boolean equals(Object object) {
    if (!(object instanceof TestDataId)) {
      return false;
    }
    TestDataId other = (TestDataId) object;
    return Objects.equals(this.objectType, other.objectType)
        && Objects.equals(this.objectUuid, other.objectUuid)
        && Objects.equals(this.objectVersionId, other.objectVersionId);
  }

  @Override
  public String toString() {
    return "TestDataId [objectUuid=" + objectUuid + ", objectVersionId=" + objectVersionId
        + ", objectType=" + objectType + "]";
  }
}
