/*
 * Immutable holder of an object type name, an operation name and a message; its constructor and
 * getters are package-private, so only this package builds or reads it.
 */
package com.torneno.monitoring;

public class MdoCloudMetricStats {

  private final String objectTypeName;
  private final String operationName;
  private final String message;

  MdoCloudMetricStats(String objectTypeName, String operationName, String message) {
    this.objectTypeName = objectTypeName;
    this.operationName = operationName;
    this.message = message;
  }

  String getObjectTypeName() {
    return objectTypeName;
  }

  String getOperationName() {
    return operationName;
  }

  String getMessage() {
    return message;
  }

  @Override
  public String toString() {
    return "MdoCloudMetricStats{" +
      "objectTypeName='" + objectTypeName + '\'' +
      ", operationName='" + operationName + '\'' +
      ", message='" + message + '\'' +
      '}';
  }
}
