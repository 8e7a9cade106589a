/*
 * Exposes a QuickApp's scalar metadata without its fields, plus a Guava Equivalence that compares
 * two descriptors by value rather than by identity.
 */
package com.torneno.object.quickapps.backend;

import com.torneno.security.audit.AuditInfo;
import com.google.common.base.Equivalence;
import com.google.common.base.Objects;

public interface QuickAppDescriptor {
  public static final Equivalence<QuickAppDescriptor> EQUIVALENCE = new Equivalence<QuickAppDescriptor>() {

    @Override
    protected boolean doEquivalent(QuickAppDescriptor firstQuickApp, QuickAppDescriptor secondQuickApp) {
      // Twelve properties are compared null-safely, and getId is left out, so two descriptors with
      // different ids but equal metadata are equivalent; Equivalence.equivalent deals with null
      // arguments before reaching here.
      return Objects.equal(firstQuickApp.getName(), secondQuickApp.getName()) &&
          Objects.equal(firstQuickApp.getUuid(), secondQuickApp.getUuid()) &&
          Objects.equal(firstQuickApp.getDescription(), secondQuickApp.getDescription()) &&
          Objects.equal(firstQuickApp.getAppUuid(), secondQuickApp.getAppUuid()) &&
          Objects.equal(firstQuickApp.getAuditInfo(), secondQuickApp.getAuditInfo()) &&
          Objects.equal(firstQuickApp.getRecordName(), secondQuickApp.getRecordName()) &&
          Objects.equal(firstQuickApp.getRecordPluralName(), secondQuickApp.getRecordPluralName()) &&
          Objects.equal(firstQuickApp.getPrefix(), secondQuickApp.getPrefix()) &&
          Objects.equal(firstQuickApp.getDatabasePrefix(), secondQuickApp.getDatabasePrefix()) &&
          Objects.equal(firstQuickApp.getMainTableName(), secondQuickApp.getMainTableName()) &&
          Objects.equal(firstQuickApp.getChangeTableName(), secondQuickApp.getChangeTableName()) &&
          Objects.equal(firstQuickApp.isHidden(), secondQuickApp.isHidden());
    }

    @Override
    protected int doHash(QuickAppDescriptor quickApp) {
      // Hashes exactly the twelve properties that doEquivalent compares, so equivalent descriptors
      // hash alike; a property added to one method must be added to the other.
      return Objects.hashCode(quickApp.getName(), quickApp.getUuid(), quickApp.getDescription(), quickApp.getAppUuid(), quickApp.getAuditInfo(),
          quickApp.getRecordName(), quickApp.getRecordPluralName(), quickApp.getPrefix(), quickApp.getDatabasePrefix(),
          quickApp.getMainTableName(), quickApp.getChangeTableName(), quickApp.isHidden());
    }

  };

  Long getId();

  String getUuid();

  String getName();

  String getDescription();

  String getAppUuid();

  AuditInfo getAuditInfo();

  String getRecordName();

  String getRecordPluralName();

  String getPrefix();

  String getDatabasePrefix();

  String getMainTableName();

  String getChangeTableName();

  /**
   * Boxed Boolean, so null is possible; Objects.equal treats two nulls as equal but null and false
   * as different.
   */
  Boolean isHidden();
}
