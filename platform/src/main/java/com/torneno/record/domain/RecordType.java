/*
 * Maps a record type to the record_type table. It is built either empty, for persistence, or from
 * a designer DTO whose user filters become FieldCfg objects held only in memory. Access rests on a
 * short bit mask read through RecordTypeSecurity, and on the four record-type roles that every
 * instance shares.
 */
package com.torneno.record.domain;

import com.torneno.core.expr.portable.Type;
import com.torneno.security.acl.Role;
import com.torneno.security.acl.Roles;
import com.torneno.tempo.common.RoleMappedEntity;
import com.torneno.type.cdt.DesignerDtoRecordType;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.xml.namespace.QName;

/**
 * A record type: where a kind of record is read from, its url stub, its user filters and its
 * security.
 */
@Entity
@Table(name = "record_type")
public class RecordType extends RoleMappedEntity implements RecordTypeWithDefaultFilters {
  public static final QName QNAME = Type.RECORD_TYPE.getQName();
  public static final LinkedHashSet<Role> ALL_ROLES = new LinkedHashSet<>(List.of(Roles.RECORD_TYPE_ADMIN,
      Roles.RECORD_TYPE_EDITOR, Roles.RECORD_TYPE_AUDITOR, Roles.RECORD_TYPE_VIEWER));

  /**
   * Where the records come from.
   */
  public enum RecordTypeType {
    EntityBacked, ProcessBacked, ExpressionBacked
  }

  private String urlStub;
  /**
   * Stored as the enum constant's name, so renaming a constant stops existing rows from reading
   * back.
   */
  @Enumerated(EnumType.STRING)
  private RecordTypeType type;
  /**
   * Bit mask of RecordTypeSecurityFlags; bit 1 is PUBLIC.
   */
  private short security;
  /**
   * Not persisted, so a record type loaded through the no-argument constructor starts with an
   * empty list; only the DTO constructor fills it.
   */
  @Transient
  private final List<FieldCfg> fieldCfgs = new ArrayList<>();

  public RecordType() {
  }

  /**
   * A record type as the designer sent it; a blank uuid keeps a new one.
   */
  public RecordType(DesignerDtoRecordType dto) {
    // Both null and "" skip setUuid.
    if (!Strings.isNullOrEmpty(dto.getUuid())) {
      setUuid(dto.getUuid());
    }
    setName(dto.getName());
    setDescription(dto.getDescription());
    urlStub = dto.getUrlStub();
    // One FieldCfg per user filter, kept in the DTO's order.
    dto.getUserFilter().forEach(filter -> fieldCfgs.add(new FieldCfg(filter)));
  }

  @Override
  public String getUrlStub() {
    return urlStub;
  }

  public RecordTypeType getType() {
    return type;
  }

  @Override
  public short getSecurity() {
    return security;
  }

  @Override
  public void setSecurity(short security) {
    this.security = security;
  }

  /**
   * The live list, so callers that add to it change this record type.
   */
  public List<FieldCfg> getFieldCfgs() {
    return fieldCfgs;
  }

  @Override
  public boolean isPublic() {
    // Tests bit 1: security 3 gives 3 & 1 = 1, which is public; security 2 gives 0, which is not.
    return RecordTypeSecurity.isSupported(RecordTypeSecurity.RecordTypeSecurityFlags.PUBLIC, security);
  }

  @Override
  public LinkedHashSet<Role> getRoles() {
    // The same static set for every record type, ordered admin, editor, auditor, viewer.
    return ALL_ROLES;
  }
}
