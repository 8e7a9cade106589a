/*
 * Turns rows of backend object properties into dictionary values, one per row, holding only the
 * property names the caller asked for. toDictionaries walks the rows of a PropertiesSubset and
 * pairs each row with the user's role name at the same index. toDictionary then fills keys and
 * values in the order of the requested ObjectPropertyName list. ResultsHelper finds a column by
 * its backend property name, an EditLinkFactory builds the edit link, and an EntityRoleHelper
 * supplies the permission flags. Static instances preset these parts for six object kinds, and
 * subclasses can supply extra properties through getForKey.
 */
package com.torneno.object.transform;

import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.common.persistence.PropertiesSubset;
import com.torneno.core.API;
import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.server.fn.object.ObjectPropertyName;
import com.torneno.core.type.Cast;
import com.torneno.record.ui.ContentUuidWithType;
import com.torneno.record.ui.DesignObjectOpaqueUrlBuilder;
import com.torneno.sailapp.urlrewrite.SailApplicationFilterForwarder;
import com.torneno.suite.Constants;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.type.cdt.SafeLink;
import com.torneno.type.refs.SafeUri;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class PropertiesToDictionaryTransformer {

  /**
   * Builds a link labelled with the row's name, whose URI is Constants.LINK_ROOT followed by the
   * path pattern filled with the row's numeric id.
   */
  public static class DefaultEditLinkBuilder implements EditLinkFactory {
    private String editorPath;

    public DefaultEditLinkBuilder(String editLinkString) {
      this.editorPath = editLinkString;
    }

    @Override
    public Value get(ResultsHelper resultsHelper, TypeService typeService) {
      String name = (String) resultsHelper.getResultByObjectPropertyName(ObjectPropertyName.NAME);
      Long id = (Long) resultsHelper.getResultByObjectPropertyName(ObjectPropertyName.ID);
      SafeLink editLink = new SafeLink(typeService);
      editLink.setLabel(name);
      // The path is a format pattern, and "%d" takes the id: id 42 with the report pattern ends in
      // "&id=42". A pattern with no placeholder, such as the feed's "/design", leaves the id
      // unused, so every row gets the same URI.
      String formattedPath = String.format(editorPath, id);
      String uri = Constants.LINK_ROOT + formattedPath;
      editLink.setUri(new SafeUri(uri));
      return API.typedValueToValue(editLink.toTypedValue());
    }
  }

  /**
   * Builds a link labelled with the row's name, pointing at the designer path followed by an
   * opaque id made from this content type and the row's UUID.
   */
  public static class DesignObjectEditLinkBuilder implements EditLinkFactory {
    private final ContentUuidWithType.ContentType contentType;

    public DesignObjectEditLinkBuilder(ContentUuidWithType.ContentType contentType) {
      this.contentType = contentType;
    }

    @Override
    public Value get(ResultsHelper resultsHelper, TypeService typeService) {

      String name = (String) resultsHelper.getResultByObjectPropertyName(ObjectPropertyName.NAME);
      String uuid = (String) resultsHelper.getResultByObjectPropertyName(ObjectPropertyName.UUID);
      // The URL builder is fetched from the application context on every call, so this needs that
      // context to be set up.
      DesignObjectOpaqueUrlBuilder opaqueUrlBuilder = (DesignObjectOpaqueUrlBuilder) ApplicationContextHolder.getBean(DesignObjectOpaqueUrlBuilder.class);
      String opaqueId = opaqueUrlBuilder.makeContentUuidWithTypeOpaque(new ContentUuidWithType(contentType, uuid, -1));
      SafeLink editLink = new SafeLink(typeService);
      editLink.setLabel(name);
      String uri = SailApplicationFilterForwarder.SUITE_IFCDESIGNER +  "/" + opaqueId;
      editLink.setUri(new SafeUri(uri));
      return API.typedValueToValue(editLink.toTypedValue());
    }
  }

  /**
   * TEMPO_REPORT_TRANSFORMER and TASK_REPORT_TRANSFORMER share the icon, link pattern, resource
   * type and role helper, and differ only in the object Type they report.
   */
  public static final PropertiesToDictionaryTransformer RECORD_TYPE_TRANSFORMER = build(Type.RECORD_TYPE_ID, "/applications/img/obj_record40px.png",
      new DesignObjectEditLinkBuilder(ContentUuidWithType.ContentType.RECORD), "recordType", EntityRoleHelper.RECORD_TYPE);

  public static final PropertiesToDictionaryTransformer TEMPO_REPORT_TRANSFORMER = build(Type.TEMPO_REPORT, "/applications/img/obj_tempo_report40px.png",
      new DefaultEditLinkBuilder("/admin/reports/editReport.do?appian_environment=designer&id=%d"), "reportType", EntityRoleHelper.REPORT);

  public static final PropertiesToDictionaryTransformer TASK_REPORT_TRANSFORMER = build(Type.TASK_REPORT, "/applications/img/obj_tempo_report40px.png",
      new DefaultEditLinkBuilder("/admin/reports/editReport.do?appian_environment=designer&id=%d"), "reportType", EntityRoleHelper.REPORT);

  public static final PropertiesToDictionaryTransformer WEB_API_TRANSFORMER = build(Type.WEB_API, "/applications/img/obj_web_api40px.png",
          new DesignObjectEditLinkBuilder(ContentUuidWithType.ContentType.WEBAPI), "webApi", EntityRoleHelper.WEB_API_ENDPOINT);
          
  public static final PropertiesToDictionaryTransformer FEED_TRANSFORMER = build(Type.TEMPO_FEED, "/applications/img/obj_feed40px.png",
      new DefaultEditLinkBuilder("/design"), "feedType", EntityRoleHelper.TEMPO_FEED);

  public static final PropertiesToDictionaryTransformer SITE_TRANSFORMER = build(Type.SITE, "/applications/img/obj_sites40px.png",
      new DesignObjectEditLinkBuilder(ContentUuidWithType.ContentType.SITE), "site", EntityRoleHelper.SITE);

  private final Type<Integer>  objectType;
  private final String objectImagePath;
  private final EditLinkFactory editLinkBuilder;
  private final String resourceType;
  private final EntityRoleHelper entityRoleHelper;


  /**
   * Plain factory that only forwards its arguments to the constructor.
   */
  private final static PropertiesToDictionaryTransformer build(Type objectType,
                                                               String objectImagePath,
                                                               EditLinkFactory editLinkBuilder,
                                                               String resourceType,
                                                               EntityRoleHelper entityRoleHelper) {
    return new PropertiesToDictionaryTransformer(objectType, objectImagePath, editLinkBuilder, resourceType, entityRoleHelper);
  }

  @VisibleForTesting
  protected PropertiesToDictionaryTransformer(Type objectType,
                                    String objectImagePath,
                                    EditLinkFactory editLinkBuilder,
                                    String resourceType,
                                    EntityRoleHelper entityRoleHelper) {
    this.objectType = objectType;
    this.objectImagePath = objectImagePath;
    this.editLinkBuilder = editLinkBuilder;
    this.resourceType = resourceType;
    this.entityRoleHelper = entityRoleHelper;
  }

  /**
   * userRoleNames must be either empty or index-aligned with the result rows and at least as long.
   * A shorter non-empty list makes get(i) throw, and an empty one passes null as the role name to
   * every permission check. The returned array has one dictionary per row in row order, and an
   * empty subset yields an empty array.
   */
  public Value<Dictionary>[] toDictionaries (List<String> backendPropertyNames, PropertiesSubset propertiesSubset, List<String> userRoleNames, List<ObjectPropertyName> objectPropertyNames,
                                               Map<Long, String> userIdsToNames, TypeService typeService) {
    List<Value<Dictionary>> dictionaries = Lists.newArrayList();
    List<Object[]> propertiesSubsetResults = propertiesSubset.getResults();
    int numResults = propertiesSubsetResults.size();
    boolean hasUserRoleNames = !userRoleNames.isEmpty();
    for (int i=0; i< numResults; i++) {
      String userRoleName = hasUserRoleNames ?  userRoleNames.get(i) : null;
      Object[] properties = propertiesSubsetResults.get(i);
      Value<Dictionary> dictionary = toDictionary(backendPropertyNames,properties, objectPropertyNames, userIdsToNames, userRoleName, typeService);
      dictionaries.add(dictionary);
    }
    return dictionaries.toArray(new Value[dictionaries.size()]);
  }

  /**
   * Builds one row's dictionary. Each requested property adds one key and one value at the same
   * time, so index i of keys always matches index i of values.
   */
  private Value<Dictionary> toDictionary(List<String> backendPropertyNames,
                                         Object[] backendResults,
                                         List<ObjectPropertyName> objectPropertyNames,
                                         Map<Long, String> userIdsToNames,
                                         String userRoleName,
                                         TypeService typeService) {
    // Used only as the starting capacity; the final entry count follows the requested names, not
    // the backend columns.
    int length = backendPropertyNames.size();
    ResultsHelper resultsHelper = new ResultsHelper(backendPropertyNames, backendResults);
    List<String> keys = new ArrayList<String>(length);
    List<Value> values = new ArrayList<Value>(length);
    for (ObjectPropertyName objectPropertyName : objectPropertyNames) {
      switch (objectPropertyName) {
      case ID:
        keys.add(ObjectPropertyName.ID.getParameterName());
        // The ID column must hold a non-null Long, because intValue is called on it directly.
        Long id = (Long) resultsHelper.getResultByObjectPropertyName(ObjectPropertyName.ID);
        values.add(objectType.valueOf(id.intValue()));
        break;
      case UUID:
        keys.add(ObjectPropertyName.UUID.getParameterName());
        String uuid = (String) resultsHelper.getResultByObjectPropertyName(ObjectPropertyName.UUID);
        values.add(Type.STRING.valueOf(uuid));
        break;
      case TYPE_ID:
        keys.add(ObjectPropertyName.TYPE_ID.getParameterName());
        // TYPE_ID and TYPE come from this transformer's objectType, not from the row, so they are
        // the same for every row.
        values.add(Type.INTEGER.valueOf(objectType.getTypeId().intValue()));
        break;
      case TYPE:
        keys.add(ObjectPropertyName.TYPE.getParameterName());
        values.add(Type.TYPE.valueOf(objectType));
        break;
      // Both names read the same NAME column, but the key is the one that was requested, so the
      // dictionary can hold either key or both.
      case NAME:
      case ANNOTATED_NAME:
        keys.add(objectPropertyName.getParameterName());
        String name = (String) resultsHelper.getResultByObjectPropertyName(ObjectPropertyName.NAME);
        values.add(Type.STRING.valueOf(name));
        break;
      case DESCRIPTION:
        keys.add(ObjectPropertyName.DESCRIPTION.getParameterName());
        String description = (String) resultsHelper.getResultByObjectPropertyName(ObjectPropertyName.DESCRIPTION);
        values.add(Type.STRING.valueOf(description));
        break;
      case CREATOR:
        keys.add(ObjectPropertyName.CREATOR.getParameterName());
        Long userId = (Long) resultsHelper.getResultByObjectPropertyName(ObjectPropertyName.CREATOR);
        // A creator id missing from userIdsToNames gives null, and that null is what gets passed
        // to valueOf.
        values.add(Type.USERNAME.valueOf(userIdsToNames.get(userId)));
        break;
      case MODIFIER:
        keys.add(ObjectPropertyName.MODIFIER.getParameterName());
        Long usrId = (Long) resultsHelper.getResultByObjectPropertyName(ObjectPropertyName.MODIFIER);
        values.add(Type.USERNAME.valueOf(userIdsToNames.get(usrId)));
        break;
      case CREATED_AT:
        keys.add(ObjectPropertyName.CREATED_AT.getParameterName());
        Long timeStampLong = (Long) resultsHelper.getResultByObjectPropertyName(ObjectPropertyName.CREATED_AT);
        // The column holds epoch milliseconds as a non-null Long, which is wrapped in
        // java.sql.Timestamp before the conversion; a null would fail on unboxing.
        values.add(Type.TIMESTAMP.valueOf(Cast.toKTimestamp(new Timestamp(timeStampLong))));
        break;
      case MODIFIED_AT:
        keys.add(ObjectPropertyName.MODIFIED_AT.getParameterName());
        Long modTimeStampLong = (Long) resultsHelper.getResultByObjectPropertyName(ObjectPropertyName.MODIFIED_AT);
        values.add(Type.TIMESTAMP.valueOf(Cast.toKTimestamp(new Timestamp(modTimeStampLong))));
        break;
      case IMAGE_URL:
        keys.add(ObjectPropertyName.IMAGE_URL.getParameterName());
        // The icon path is fixed per transformer, so every row gets the same image URI.
        values.add(Type.SAFE_URI.valueOf(Constants.LINK_ROOT + objectImagePath));
        break;
      case EDIT_LINK: {
        keys.add(ObjectPropertyName.EDIT_LINK.getParameterName());
        // The factory gets this row's ResultsHelper, so it reads the same row's name and id or
        // UUID.
        values.add(this.editLinkBuilder.get(resultsHelper, typeService));
        break;
      }
      case RESOURCE: {
        keys.add(ObjectPropertyName.RESOURCE.getParameterName());
        values.add(Type.STRING.valueOf(this.resourceType));
        break;
      }
      case CAN_ADMIN: {
        keys.add(ObjectPropertyName.CAN_ADMIN.getParameterName());
        // Uses this row's role name, which is null when the caller passed no role names.
        boolean canAdmin = entityRoleHelper.isAdminRole(userRoleName);
        values.add(Type.BOOLEAN.valueOf(canAdmin ? Type.BOOLEAN_TRUE : Type.BOOLEAN_FALSE));
        break;
      }
      case CAN_EDIT: {
        keys.add(ObjectPropertyName.CAN_EDIT.getParameterName());
        boolean canEdit = entityRoleHelper.isEditorRole(userRoleName);
        values.add(Type.BOOLEAN.valueOf(canEdit ? Type.BOOLEAN_TRUE : Type.BOOLEAN_FALSE));
        break;
      }
      case CAN_AUDIT: {
        keys.add(ObjectPropertyName.CAN_AUDIT.getParameterName());
        boolean canAudit = entityRoleHelper.isAuditorRole(userRoleName);
        values.add(Type.BOOLEAN.valueOf(canAudit ? Type.BOOLEAN_TRUE : Type.BOOLEAN_FALSE));
        break;
      }
      case CAN_VIEW: {
        keys.add(ObjectPropertyName.CAN_VIEW.getParameterName());
        boolean canView = entityRoleHelper.isViewerRole(userRoleName);
        values.add(Type.BOOLEAN.valueOf(canView ? Type.BOOLEAN_TRUE : Type.BOOLEAN_FALSE));
        break;
      }
      case IS_TASK_REPORT: {
        keys.add(ObjectPropertyName.IS_TASK_REPORT.getParameterName());
        // The cast unboxes the value, so the column must hold a non-null Boolean.
        boolean isTaskReport = (boolean) resultsHelper.getResultByObjectPropertyName(ObjectPropertyName.IS_TASK_REPORT);
        values.add(Type.BOOLEAN.valueOf(isTaskReport ? Type.BOOLEAN_TRUE : Type.BOOLEAN_FALSE));
        break;
      }
      case RECORD_SOURCE_TYPE: {
        keys.add(ObjectPropertyName.RECORD_SOURCE_TYPE.getParameterName());
        values.add(Type.STRING.valueOf((String) resultsHelper.getResultByObjectPropertyName(ObjectPropertyName.RECORD_SOURCE_TYPE)));
        break;
      }

      // A value is added only if getForKey returns one. The base class returns empty, so any name
      // not handled above is dropped and the dictionary has fewer entries than were requested.
      default:
        getForKey(objectPropertyName)
            .ifPresent(value -> {
              keys.add(objectPropertyName.getParameterName());
              values.add(value);
            });
        break;
      }
    }

    return Type.DICTIONARY.valueOf(new Dictionary(keys.toArray(new String[keys.size()]),
        values.toArray(new Value[values.size()])));
  }

  /**
   * Extension hook for property names that the switch does not handle. Returning a value adds that
   * key, and returning empty leaves it out.
   */
  protected Optional<Value<?>> getForKey(ObjectPropertyName name) {
    return Optional.empty();
  }

  private interface EditLinkFactory {
    Value get(ResultsHelper resultsHelper, TypeService typeService);
  }

  /**
   * One instance is made per row, and it reads that row's column array through the shared list of
   * backend names.
   */
  private class ResultsHelper {
    List<String> backendPropertyNames;
    Object[] backendResults;

    ResultsHelper(List<String> backendPropertyNames, Object[] backendResults) {
      this.backendPropertyNames = backendPropertyNames;
      this.backendResults = backendResults;
    }

    private Object getResultByObjectPropertyName(ObjectPropertyName objectPropertyName) {
      // Each lookup does a linear search of the backend names. A name at position 3 reads
      // backendResults[3]. A name that is absent gives index -1, and the array access then throws
      // ArrayIndexOutOfBoundsException.
      int index = backendPropertyNames.indexOf(objectPropertyName.getBackendPropertyName());
      return backendResults[index];
    }
  }
}
