/*
 * Saves a record type from a designer DTO by creating it or updating it, and applies its security
 * settings. create accepts only the DTO type and reads its role-map dictionary, whose STRING keys
 * are isPublic and role names. It numbers the user filters by position and builds a RecordType,
 * then passes everything to createOrUpdateRecordType. That method sanitizes facets, sets the
 * public flag and builds a RoleMap. It then looks the record type up by UUID and updates it if
 * found, or creates it when the lookup throws ObjectNotFoundException. Either path returns an
 * identifier and a dictionary of type, id and urlStub.
 */
package com.torneno.object.action.create;

import com.torneno.core.API;
import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.object.exceptions.AppianObjectActionException;
import com.torneno.object.selector.SelectContext;
import com.torneno.record.domain.FieldCfg;
import com.torneno.record.domain.RecordType;
import com.torneno.record.domain.RecordTypeSecurity;
import com.torneno.record.domain.RecordTypeTemplate;
import com.torneno.record.persistence.RecordTypeDao;
import com.torneno.record.service.RecordTypeService;
import com.torneno.security.acl.Role;
import com.torneno.security.acl.RoleMap;
import com.torneno.security.acl.RoleMapEntry;
import com.torneno.security.auth.SecurityContext;
import com.torneno.security.auth.SpringSecurityContextHelper;
import com.torneno.security.changelog.AuditLogLocationService;
import com.torneno.suiteapi.common.LocalObject;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.common.exceptions.LocaleFormatter;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.AppianTypeLong;
import com.torneno.type.cdt.DesignerDtoRecordType;
import com.torneno.type.cdt.DesignerDtoUserFilter;
import com.google.common.annotations.VisibleForTesting;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.apache.log4j.Logger;

public class RecordTypeCreateHandler implements CreateHandler {

  private static final Logger LOG = Logger.getLogger(RecordTypeCreateHandler.class.getName());

  /**
   * Both constants are compared with LocalObject.getType() in extractValidRolesAndAssignments. An
   * entry of any other type makes the security malformed.
   */
  private static final int LO_TYPE_GROUP = 4096;
  private static final int LO_TYPE_USER = 4097;
  /**
   * This is the key under which the security map must carry the boolean public flag that isPublic
   * reads.
   */
  public static final TypedValue IS_PUBLIC_KEY = new TypedValue(AppianTypeLong.STRING, "isPublic");

  @Override
  public ObjectSaveResult create(Value<?> value, SelectContext selectContext) throws AppianObjectActionException {
    Type recordDtoType = Type.getType(DesignerDtoRecordType.QNAME);
    // Only the exact record-type DTO type passes this check, so a plain dictionary is rejected.
    if (!value.getType().equals(recordDtoType)) {
      throw new IllegalArgumentException("Invalid value passed to Record Type Create Handler");
    }
    TypeService ts = selectContext.findServiceMatch(TypeService.class);
    RecordTypeService rts = selectContext.findServiceMatch(RecordTypeService.class);

    DesignerDtoRecordType recordTypeDto = new DesignerDtoRecordType(API.valueToTypedValue(value), ts);

    Map<TypedValue, TypedValue> security = (Map<TypedValue, TypedValue>)recordTypeDto.getRoleMap().getValue();
    // The indices are set on the DTO before it is handed to the RecordType constructor on the next
    // line.
    setUserFilterSortOrder(recordTypeDto);
    RecordType recordType = new RecordType(recordTypeDto);
    return createOrUpdateRecordType(rts, recordType, security);
  }

  /**
   * Filter preparation, the public flag and role extraction all run before any service call.
   * Malformed security or an unsupported facet therefore throws before anything is stored.
   */
  static ObjectSaveResult createOrUpdateRecordType(RecordTypeService rts, RecordType recordType, Map<TypedValue, TypedValue> security) throws AppianObjectActionException {
    prepareUserFilters(recordType);
    setPublicVisibility(recordType, isPublic(security));
    RoleMap roleMap = extractValidRolesAndAssignments(security);
    try {
      // The lookup by UUID chooses the path. If it succeeds, the stored id is copied onto
      // recordType so the update targets that row. If it throws ObjectNotFoundException, the
      // create branch runs instead.
      final Long rtId = ((RecordTypeTemplate)rts.get(recordType.getUuid(), RecordTypeDao.View.Template)).getId();
      recordType.setId(rtId);

      rts.update(recordType);

      // set the role map with the audit log location for object updates
      try {
        // Setting the role map runs under the OBJECT_UPDATE audit location. Failures other than
        // privilege or not-found are only logged, and a result is still returned.
        AuditLogLocationService.runWithLocation(AuditLogLocationService.Location.OBJECT_UPDATE,
            () -> rts.setRoleMap(rtId, roleMap));
      } catch (InsufficientPrivilegesException | ObjectNotFoundException e) {
        // These are handled by the outer catch blocks
        throw e;
      } catch (Exception e) {
        // Any other failure is only logged; the update still returns normally
        LOG.error("There was an error logging the rolemap changes for record type [" + recordType.getName()
            + "], id:" + rtId
            + " uuid:" + recordType.getUuid(), e);
      }
      return buildReturnValue(rtId, recordType.getUrlStub());
    } catch (InsufficientPrivilegesException ipe) {
        LOG.error(ErrorCode.RECORD_TYPE_NOT_FOUND_INSUFFICIENT_PRIVILEGES.getMessage(
            new LocaleFormatter(Locale.US), new Object[] {recordType.getUuid()}));
        return new ObjectSaveResult((TypedValue)null, Type.STRING.valueOf(null));
    } catch (ObjectNotFoundException onfe) {
        Long rtId = (Long)rts.create(recordType);

        try {
          // A system admin gets the provided role map as is; other users have it applied onto the new record type's role map
          RoleMap newObjectMap;
          SecurityContext creatorSc = SpringSecurityContextHelper.getCurrentSecurityContext();
          // A system administrator's requested role map replaces the new record type's map
          // outright. For anyone else, the requested entries are merged onto the map the new
          // record type already has, using ADDING_STRATEGY.
          if (creatorSc.isSysAdmin()) {
            newObjectMap = roleMap;
          } else {
            newObjectMap = rts.getRoleMap(rtId).applyRoleMap(roleMap, RoleMapEntry.ADDING_STRATEGY);
          }
          rts.setRoleMap(rtId, newObjectMap);
          // The URL stub is read back from the stored record type rather than taken from the input
          // object.
          String urlStub = rts.get(rtId).getUrlStub();
          return buildReturnValue(rtId,urlStub);
        } catch (InsufficientPrivilegesException | ObjectNotFoundException e) {
          // Failures after creation are rethrown as action exceptions that carry the original
          // error code, with arguments rendered in the US locale.
          throw new AppianObjectActionException(((AppianException)e).getErrorCode(), ((AppianException)e).getErrorCodeArgumentsAsStringArray(Locale.US));
        }
      }
  }

  /**
   * Method to prepare user filters to persist based on CDT input from UI
   */
  private static void prepareUserFilters(RecordType recordType) {
    RecordType.RecordTypeType rtt = recordType.getType();
    // Each field config is linked back to the record type. Facets are sanitized only for
    // entity-backed and process-backed types, and field configs of other types are left as they
    // are.
    boolean processOrEntityBacked = rtt == RecordType.RecordTypeType.EntityBacked || rtt == RecordType.RecordTypeType.ProcessBacked;
    for (FieldCfg fc : recordType.getFieldCfgs()) {
      fc.setRecordType(recordType);

      if (processOrEntityBacked) {
        sanitizeFacet(fc);
      }
    }
  }

  /**
   * Each filter's sort index and facet index both come from its list position. For example, the
   * third filter gets 2 for both.
   */
  private void setUserFilterSortOrder(DesignerDtoRecordType dto){
    List<DesignerDtoUserFilter> userFilters = dto.getUserFilter();

    for (int i = 0; i < userFilters.size(); i++) {
      DesignerDtoUserFilter userFilter = userFilters.get(i);
      userFilter.setSortOrderIndex(i);
      userFilter.setFacetOrderIndex(i);
    }
  }

  private static void sanitizeFacet(FieldCfg fc) {
    // Only these two facet types are accepted for entity-backed and process-backed types. Any
    // other type throws and aborts the save before any service call.
    switch (fc.getFacetType()) {
      case CUSTOM_BUCKETS_CLOSED:
        // CUSTOM_BUCKETS_CLOSED facets do not keep a facet expression
        fc.setFacetExpr(null);
        break;
      case EXPRESSION:
        // EXPRESSION type facets should not retain prior values in these fields
        fc.setDescription(null);
        fc.setSourceRef(null);
        fc.setFacetLabelExpr(null);
        fc.setFacetOptions(new ArrayList<>());
        break;
      default:
        throw new IllegalArgumentException("Unsupported facet type.");
    }
  }

  private static ObjectSaveResult buildReturnValue(Long id, String urlStub) {
    // generates object save result
    Type<?> recordTypeType = Type.getType(RecordType.QNAME);
    Value<Dictionary> resultDictionary = Type.DICTIONARY.valueOf(new Dictionary(
        new String[] { "type", "id", "urlStub"},
        new Value[] { Type.STRING.valueOf(recordTypeType.toString()), Type.INTEGER.valueOf(id.intValue()),
            Type.STRING.valueOf(urlStub) }));
    TypedValue identifier = new TypedValue(recordTypeType.getTypeId(), id);
    return new ObjectSaveResult(identifier, resultDictionary);
  }

  /** Utility method to unwrap a security dictionary EV */
  private static TypedValue unwrapVariant(TypedValue tv) {
    if (tv == null) {
      return null;
    }
    // Only one level of VARIANT wrapping is removed, and only when the wrapped value is itself a
    // TypedValue. Any other value is returned unchanged.
    return AppianTypeLong.VARIANT.equals(tv.getInstanceType()) && tv.getValue() instanceof TypedValue ?
        (TypedValue)tv.getValue() :
        tv;
  }

  private static void setPublicVisibility(RecordType recordType, boolean isPublic) {
    // The builder starts from the record type's current security, so only the public flag changes.
    RecordTypeSecurity.Builder securityBuilder = RecordTypeSecurity.builder(recordType.getSecurity());
    securityBuilder.setPublic(isPublic);
    recordType.setSecurity(securityBuilder.build());
  }

  @VisibleForTesting
  protected static boolean isPublic(Map<TypedValue, TypedValue> security){
    TypedValue isPublicValue = unwrapVariant(security.get(IS_PUBLIC_KEY));
    // A missing key or a non-boolean type throws IllegalStateException. No default is applied.
    if (isPublicValue == null ||
        !(AppianTypeLong.BOOLEAN.equals(isPublicValue.getInstanceType()) ||
        AppianTypeLong.LIST_OF_BOOLEAN.equals(isPublicValue.getInstanceType()))
    ) {
      //Assumes all creates will include an isPublic value and throws an error
      //if that value is missing rather than defaulting to true
      throw new IllegalStateException("Malformed security. Security must contain an isPublic key with a boolean value.");
    }
    Long isPublicLong;
    // For a list of booleans only the first element counts. For example, [1, 0] makes the record
    // type public.
    if (isPublicValue.getValue() instanceof Long[]){
      isPublicLong = ((Long[])isPublicValue.getValue())[0];
    }else{
      isPublicLong = (Long)isPublicValue.getValue();
    }
    // The boolean arrives as a Long, so any value above zero means public.
    return isPublicLong > 0;
  }

  @VisibleForTesting
  protected static RoleMap extractValidRolesAndAssignments(Map<TypedValue, TypedValue> security) {
    RoleMap.Builder roleMapBuilder = RoleMap.builder();
    // Every role in ALL_ROLES is checked, and roles absent from the map add nothing.
    for (Role role : RecordType.ALL_ROLES) {
      LocalObject[] usersAndGroupsLo = getUsersAndGroups(role.getName(), security);
      for (int i = 0; i < usersAndGroupsLo.length; i++) {
        LocalObject userOrGroup = usersAndGroupsLo[i];
        int loType = userOrGroup.getType();
        // Users are added by string id and groups by numeric id, one entry per builder call.
        if (LO_TYPE_USER == loType) {
          roleMapBuilder.users(role, new String[]{userOrGroup.getStringId()});
        } else if (LO_TYPE_GROUP == loType) {
          roleMapBuilder.groups(role, new Long[]{userOrGroup.getId()});
        } else {
          throw new IllegalStateException("Malformed security. Security role keys must correspond to an array of group or user IDs");
        }
      }
    }
    return roleMapBuilder.build();
  }

  private static LocalObject[] getUsersAndGroups(String roleName, Map<TypedValue, TypedValue> security) {
    TypedValue roleKey = new TypedValue(AppianTypeLong.STRING, roleName);
    TypedValue roleValue = unwrapVariant(security.get(roleKey));
    if (roleValue != null) {
      // convert list of LOs to typed value in order to use in handler logic
      TypedValue usersAndGroups = (TypedValue)new TypedValue(AppianTypeLong.LIST_OF_USER_OR_GROUP, roleValue).getValue();
      if (!ArrayUtils.isEmpty((Object[])usersAndGroups.getValue())) {
        return (LocalObject[])usersAndGroups.getValue();
      }
    }
    return new LocalObject[0];
  }
}
