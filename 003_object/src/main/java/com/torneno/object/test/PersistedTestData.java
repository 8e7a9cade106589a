/*
 * Stores one test case of a design object in the test_data table. The constructor flattens a
 * TestCaseId and the QName of the data type into plain columns. The getters parse the stored
 * strings back into QNames each time they are called, and getTestDataId builds an id from this
 * row.
 */
package com.torneno.object.test;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;
import javax.xml.namespace.QName;

/**
 * One stored test case of an object: its serialized value and the type it was serialized with.
 */
@Entity
@Table(name = "test_data")
public class PersistedTestData {
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  @Column(name = "obj_uuid", nullable = false)
  private String objectUuid;

  /**
   * The only object column that may be null.
   */
  @Column(name = "obj_version_id")
  private Long objectVersionId;

  @Column(name = "obj_type", nullable = false)
  private String objectType;

  /**
   * Gives the position of this case among the object's test cases.
   */
  @Column(name = "test_case_index", nullable = false)
  private int testCaseIndex;

  @Lob
  @Column(name = "data")
  private String serializedTestData;

  @Column(name = "data_type", nullable = false)
  private String testDataType;

  /**
   * Needed by JPA; application code uses the public constructor.
   */
  protected PersistedTestData() {
  }

  public PersistedTestData(TestCaseId testCaseId, String serializedTestData, QName testDataType) {
    this.objectUuid = testCaseId.getObjectUuid();
    this.objectVersionId = testCaseId.getObjectVersionId();
    // A QName's toString gives "{namespace}local", which QName.valueOf in the getters parses back.
    this.objectType = testCaseId.getObjectType().toString();
    this.testCaseIndex = testCaseId.getTestCaseIndex();
    this.serializedTestData = serializedTestData;
    // A null testDataType throws here, which fits the not-null data_type column.
    this.testDataType = testDataType.toString();
  }

  public Long getId() {
    return id;
  }

  public String getObjectUuid() {
    return objectUuid;
  }

  public Long getObjectVersionId() {
    return objectVersionId;
  }

  public QName getObjectTypeQName() {
    return QName.valueOf(objectType);
  }

  public String getSerializedTestData() {
    return serializedTestData;
  }

  public QName getTestDataTypeQName() {
    return QName.valueOf(testDataType);
  }

  public TestDataId getTestDataId() {
    return new TestDataId(this);
  }
}
