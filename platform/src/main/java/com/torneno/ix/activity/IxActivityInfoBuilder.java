/*
 * Fills an IxActivityInfo through chained setters that each write straight into the one instance
 * made at construction. build returns that same instance, so calling a setter afterwards still
 * changes a record already returned. The static build turns an import's details into an IMPORT
 * record stamped with the current time and the user's name.
 */
package com.torneno.ix.activity;

import com.torneno.applications.ImportDetails;
import com.torneno.services.ServiceContext;
import com.torneno.type.ExtendedDataTypeProvider;
import com.torneno.type.cdt.IxActivityInfo;

import java.sql.Timestamp;

/**
 * Builds the record of one import or export.
 */
public final class IxActivityInfoBuilder {
  private final IxActivityInfo info;

  /**
   * Being private means instances come only from builder(), each with its own new record.
   */
  private IxActivityInfoBuilder(ExtendedDataTypeProvider extendedDataTypeProvider) {
    this.info = new IxActivityInfo(extendedDataTypeProvider);
  }

  public static IxActivityInfoBuilder builder(ExtendedDataTypeProvider extendedDataTypeProvider) {
    return new IxActivityInfoBuilder(extendedDataTypeProvider);
  }

  /** The record of an import the user just ran. */
  public static IxActivityInfo build(ImportDetails importDetails, ExtendedDataTypeProvider extendedDataTypeProvider,
    ServiceContext serviceContext) {
    // The counts are unboxed with longValue, so a null expected or imported count throws
    // NullPointerException before the record is returned.
    return builder(extendedDataTypeProvider)
      .timestamp(new Timestamp(System.currentTimeMillis()))
      .username(serviceContext.getName())
      .action(IxActivityAction.IMPORT)
      .numExpected(importDetails.getNumExpected().longValue())
      .numSuccess(importDetails.getNumImported().longValue())
      .packageName(importDetails.getPackageName())
      .logId(importDetails.getLogDocumentId())
      .build();
  }

  public IxActivityInfoBuilder timestamp(Timestamp timestamp) {
    info.setTimestamp(timestamp);
    return this;
  }

  public IxActivityInfoBuilder username(String username) {
    info.setUsername(username);
    return this;
  }

  public IxActivityInfoBuilder action(IxActivityAction action) {
    // Stores the constant's name, for example "EXPORT", rather than the enum itself.
    info.setAction(action.name());
    return this;
  }

  public IxActivityInfoBuilder numExpected(long numExpected) {
    info.setNumExpected(numExpected);
    return this;
  }

  public IxActivityInfoBuilder numSuccess(long numSuccess) {
    info.setNumSuccess(numSuccess);
    return this;
  }

  public IxActivityInfoBuilder packageName(String packageName) {
    info.setPackageName(packageName);
    return this;
  }

  public IxActivityInfoBuilder logId(Long logId) {
    info.setLogId(logId);
    return this;
  }

  public IxActivityInfo build() {
    return info;
  }
}
