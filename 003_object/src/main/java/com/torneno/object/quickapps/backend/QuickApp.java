/*
 * Stores a quick app as a JPA entity in the quick_app table, with its ordered fields in a cascaded
 * child list. A uuid is filled in just before the first insert when none was set. The
 * collaborators group is stored only by uuid and rebuilt as a uuid-only Group when read. The copy
 * constructor lets callers make a second object that points at the same row identity and shares
 * its mutable parts.
 */
package com.torneno.object.quickapps.backend;

import com.torneno.security.audit.AuditInfo;
import com.torneno.security.audit.HasAuditInfo;
import com.torneno.security.user.Group;
import com.torneno.type.refs.GroupRefImpl;

import java.util.List;
import java.util.UUID;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.OrderColumn;
import javax.persistence.PrePersist;
import javax.persistence.Table;

/**
 * A quick app: its names, prefixes, generated table names, collaborators group and fields.
 */
@Entity
@Table(name = "quick_app")
public class QuickApp implements QuickAppDescriptor, HasAuditInfo {
  /**
   * The identity column fills this on insert, so it stays null on a new, unsaved app.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  /**
   * Must be unique and not null; assignUuid fills it in before insert if it is blank.
   */
  @Column(nullable = false, unique = true)
  private String uuid;

  private String name;

  @Column(length = 4000)
  private String description;

  private String appUuid;

  /**
   * Starts as a new AuditInfo, so a newly built app has one to report.
   */
  @Embedded
  private AuditInfo auditInfo = new AuditInfo();

  private String recordName;

  private String recordPluralName;

  private String prefix;

  private String databasePrefix;

  private String mainTableName;

  private String changeTableName;

  /**
   * Defaults to false, but a Boolean setter can still store null.
   */
  private Boolean hidden = false;

  private String collabGroupUuid;

  /**
   * Saving or deleting the app cascades to its fields. The quick_app_id join column links each
   * field row to its app, and field_index keeps the list order.
   */
  @OneToMany(cascade = CascadeType.ALL)
  @JoinColumn(name = "quick_app_id")
  @OrderColumn(name = "field_index")
  private List<QuickAppField> fields;

  /**
   * JPA needs a no-argument constructor.
   */
  public QuickApp() {
  }

  /**
   * A shallow copy: the field list and audit info are shared.
   */
  public QuickApp(QuickApp other) {
    // The id and uuid are copied too, so the copy stands for the same stored app.
    this.id = other.id;
    this.uuid = other.uuid;
    this.name = other.name;
    this.description = other.description;
    this.appUuid = other.appUuid;
    this.auditInfo = other.auditInfo;
    this.recordName = other.recordName;
    this.recordPluralName = other.recordPluralName;
    this.prefix = other.prefix;
    this.databasePrefix = other.databasePrefix;
    this.mainTableName = other.mainTableName;
    this.changeTableName = other.changeTableName;
    this.hidden = other.hidden;
    this.collabGroupUuid = other.collabGroupUuid;
    this.fields = other.fields;
  }

  @PrePersist
  void assignUuid() {
    // An empty string counts as missing. A uuid that is already set, including one carried over by
    // the copy constructor, is kept.
    if (uuid == null || uuid.isEmpty()) {
      uuid = UUID.randomUUID().toString();
    }
  }

  @Override
  public Long getId() {
    return id;
  }

  @Override
  public String getUuid() {
    return uuid;
  }

  public void setUuid(String uuid) {
    this.uuid = uuid;
  }

  @Override
  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  @Override
  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  @Override
  public String getAppUuid() {
    return appUuid;
  }

  public void setAppUuid(String appUuid) {
    this.appUuid = appUuid;
  }

  @Override
  public AuditInfo getAuditInfo() {
    return auditInfo;
  }

  @Override
  public String getRecordName() {
    return recordName;
  }

  public void setRecordName(String recordName) {
    this.recordName = recordName;
  }

  @Override
  public String getRecordPluralName() {
    return recordPluralName;
  }

  public void setRecordPluralName(String recordPluralName) {
    this.recordPluralName = recordPluralName;
  }

  @Override
  public String getPrefix() {
    return prefix;
  }

  public void setPrefix(String prefix) {
    this.prefix = prefix;
  }

  @Override
  public String getDatabasePrefix() {
    return databasePrefix;
  }

  public void setDatabasePrefix(String databasePrefix) {
    this.databasePrefix = databasePrefix;
  }

  @Override
  public String getMainTableName() {
    return mainTableName;
  }

  public void setMainTableName(String mainTableName) {
    this.mainTableName = mainTableName;
  }

  @Override
  public String getChangeTableName() {
    return changeTableName;
  }

  public void setChangeTableName(String changeTableName) {
    this.changeTableName = changeTableName;
  }

  @Override
  public Boolean isHidden() {
    return hidden;
  }

  public void setHidden(Boolean hidden) {
    this.hidden = hidden;
  }

  /**
   * The group is kept by uuid, so the one returned carries the uuid only.
   */
  public Group getCollabGroup() {
    // The cast to Long picks the GroupRefImpl constructor that takes a Long id, passing no id.
    return collabGroupUuid == null ? null : new Group(new GroupRefImpl((Long) null, collabGroupUuid));
  }

  public void setCollabGroup(Group collabGroup) {
    // Only the group's uuid is kept, and passing null clears the link.
    this.collabGroupUuid = collabGroup == null ? null : collabGroup.getUuid();
  }

  /**
   * Returns the live list, so changes to it are saved with the app through the cascade.
   */
  public List<QuickAppField> getFields() {
    return fields;
  }

  public void setFields(List<QuickAppField> fields) {
    this.fields = fields;
  }
}
