/*
 * Turns rows of backend query results into dictionary values, one dictionary per row, with keys
 * chosen by the requested object property names. toDictionaries runs preProcessPropertiesData
 * once, then calls toDictionary for each row with that shared map. toDictionary handles the common
 * properties itself and sends any other property to sourceSpecificTransformations, whose default
 * falls back to getForKey. Subclasses supply source-specific data through these hooks, which by
 * default add nothing.
 */
package com.torneno.object.transform;

import com.torneno.common.persistence.PropertiesSubset;
import com.torneno.core.Constants;
import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.type.Cast;
import com.torneno.core.expr.server.fn.object.ObjectPropertyName;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public abstract class AbstractPropertiesToDictionaryTransformer implements PropertiesToDictionaryTransformer {

  /**
   * A customized instance of a type for an associated Md object.
   */
  protected final Type<Integer> objectType;

  protected final String objectImagePath;

  /**
   * Emitted as is under the RESOURCE key, independent of row data.
   */
  protected final String resourceType;

  protected AbstractPropertiesToDictionaryTransformer(Type<Integer> objectType, String objectImagePath, String resourceType) {

    this.objectType = objectType;
    this.objectImagePath = objectImagePath;
    this.resourceType = resourceType;
  }

  /**
   * Hook run once per toDictionaries call, before any row is converted; its map is passed
   * unchanged to every row. The default returns an empty mutable map.
   */
  protected Map<ObjectPropertyName, Object> preProcessPropertiesData(List<String> backendPropertyNames, PropertiesSubset propertiesSubset,
      List<ObjectPropertyName> objectPropertyNames) {
    return Maps.newHashMap();
  }

  @Override
  public Value<Dictionary>[] toDictionaries(List<String> backendPropertyNames, PropertiesSubset propertiesSubset,
      List<String> userRoleNames, List<ObjectPropertyName> objectPropertyNames, Map<Long, String> userIdsToNames) {

    List<Value<Dictionary>> dictionaries = Lists.newArrayList();

    // Each Object[] in the results is one row and becomes one dictionary.
    List<Object[]> propertiesSubsetResults = propertiesSubset.getResults();
    int numResults = propertiesSubsetResults.size();

    // When userRoleNames is non-empty it is read by the same index as the rows, so it must have at
    // least as many entries as there are results; otherwise every row gets a null role name.
    boolean hasUserRoleNames = !userRoleNames.isEmpty();

    Map<ObjectPropertyName, Object> propertiesDataMapping = preProcessPropertiesData(backendPropertyNames, propertiesSubset,
        objectPropertyNames);

    for (int i = 0; i < numResults; i++) {
      String userRoleName = hasUserRoleNames ? userRoleNames.get(i) : null;
      Object[] properties = propertiesSubsetResults.get(i);
      // numResults is passed as numOfVersions, so each row sees the total row count.
      Value<Dictionary> dictionary = toDictionary(backendPropertyNames, properties, objectPropertyNames, propertiesDataMapping, userIdsToNames,
          userRoleName, numResults);

      dictionaries.add(dictionary);
    }

    // An empty result set yields an empty array.
    return dictionaries.toArray(new Value[dictionaries.size()]);
  }

  public Value<Dictionary> toDictionary(List<String> backendPropertyNames, Object[] backendResults, List<ObjectPropertyName> objectPropertyNames,
      Map<ObjectPropertyName, Object> propertiesDataMapping, Map<Long, String> userIdsToNames, String userRoleName, int numOfVersions) {

    // length only sizes the lists; the output can have fewer entries when a hook adds nothing.
    int length = backendPropertyNames.size();
    // The helper pairs the backend names with this row, and each case below reads through it.
    ResultsHelper resultsHelper = new ResultsHelperImpl(backendPropertyNames, backendResults);

    List<String> keys = new ArrayList<String>(length);
    List<Value> values = new ArrayList<Value>(length);

    // Keys and values are appended in pairs, in the order of objectPropertyNames, so index i of
    // keys matches index i of values; a requested name that yields no value adds neither.
    for (ObjectPropertyName objectPropertyName : objectPropertyNames) {
      switch (objectPropertyName) {
        case ID:
          keys.add(ObjectPropertyName.ID.getParameterName());
          Long id = (Long)resultsHelper.getResultByObjectPropertyName(ObjectPropertyName.ID);
          // The backend id is a Long narrowed to int, so ids above Integer.MAX_VALUE wrap, e.g.
          // 2147483648 becomes -2147483648; a null id throws NullPointerException.
          values.add(objectType.valueOf(id.intValue()));
          break;
        case UUID:
          keys.add(ObjectPropertyName.UUID.getParameterName());
          String uuid = (String)resultsHelper.getResultByObjectPropertyName(ObjectPropertyName.UUID);
          values.add(Type.STRING.valueOf(uuid));
          break;
        case TYPE_ID:
          keys.add(ObjectPropertyName.TYPE_ID.getParameterName());
          // TYPE_ID and TYPE come from the configured objectType, not from the row.
          values.add(Type.INTEGER.valueOf(objectType.getTypeId().intValue()));
          break;
        case TYPE:
          keys.add(ObjectPropertyName.TYPE.getParameterName());
          values.add(Type.TYPE.valueOf(objectType));
          break;
        case ANNOTATED_NAME:
        case NAME:
          // ANNOTATED_NAME shares the NAME value but keeps its own key.
          keys.add(objectPropertyName.getParameterName());
          String name = (String)resultsHelper.getResultByObjectPropertyName(ObjectPropertyName.NAME);
          values.add(Type.STRING.valueOf(name));
          break;
        case DESCRIPTION:
          keys.add(ObjectPropertyName.DESCRIPTION.getParameterName());
          String description = (String)resultsHelper.getResultByObjectPropertyName(ObjectPropertyName.DESCRIPTION);
          values.add(Type.STRING.valueOf(description));
          break;
        case CREATOR:
          keys.add(ObjectPropertyName.CREATOR.getParameterName());
          Long userId = (Long)resultsHelper.getResultByObjectPropertyName(ObjectPropertyName.CREATOR);
          // CREATOR and MODIFIER map a user id to a name through userIdsToNames; an id missing
          // from the map gives valueOf a null name.
          values.add(Type.USERNAME.valueOf(userIdsToNames.get(userId)));
          break;
        case MODIFIER:
          keys.add(ObjectPropertyName.MODIFIER.getParameterName());
          userId = (Long)resultsHelper.getResultByObjectPropertyName(ObjectPropertyName.MODIFIER);
          values.add(Type.USERNAME.valueOf(userIdsToNames.get(userId)));
          break;
        case CREATED_AT:
          keys.add(ObjectPropertyName.CREATED_AT.getParameterName());
          Object timeStampObj = resultsHelper.getResultByObjectPropertyName(ObjectPropertyName.CREATED_AT);
          values.add(toTimestamp(timeStampObj));
          break;
        case MODIFIED_AT:
          keys.add(ObjectPropertyName.MODIFIED_AT.getParameterName());
          timeStampObj = resultsHelper.getResultByObjectPropertyName(ObjectPropertyName.MODIFIED_AT);
          values.add(toTimestamp(timeStampObj));
          break;
        case HTTP_METHOD:
          keys.add(ObjectPropertyName.HTTP_METHOD.getParameterName());
          values.add(Type.STRING.valueOf((String)resultsHelper.getResultByObjectPropertyName(ObjectPropertyName.HTTP_METHOD)));
          break;
        case RESOURCE:
          keys.add(ObjectPropertyName.RESOURCE.getParameterName());
          values.add(Type.STRING.valueOf(resourceType));
          break;
        case IS_TASK_REPORT:
          keys.add(ObjectPropertyName.IS_TASK_REPORT.getParameterName());
          // Unboxing a null flag throws NullPointerException.
          boolean isTaskReport = (boolean)resultsHelper.getResultByObjectPropertyName(ObjectPropertyName.IS_TASK_REPORT);
          values.add(Type.BOOLEAN.valueOf(isTaskReport ? Constants.BOOLEAN_TRUE : Constants.BOOLEAN_FALSE));
          break;
        case URL_STUB:
          keys.add(ObjectPropertyName.URL_STUB.getParameterName());
          values.add(Type.STRING.valueOf((String)resultsHelper.getResultByObjectPropertyName(ObjectPropertyName.URL_STUB)));
          break;
        case RECORD_SOURCE_TYPE:
          keys.add(ObjectPropertyName.RECORD_SOURCE_TYPE.getParameterName());
          values.add(Type.STRING.valueOf((String)resultsHelper.getResultByObjectPropertyName(ObjectPropertyName.RECORD_SOURCE_TYPE)));
          break;
        case REQUEST_BODY_TYPE:
          keys.add(ObjectPropertyName.REQUEST_BODY_TYPE.getParameterName());
          values.add(Type.STRING.valueOf((String)resultsHelper.getResultByObjectPropertyName(ObjectPropertyName.REQUEST_BODY_TYPE)));
          break;
        case IMPORTANCE_SCORE:
          keys.add(ObjectPropertyName.IMPORTANCE_SCORE.getParameterName());
          // IMPORTANCE_SCORE must be an Integer; a null is passed to valueOf unchanged.
          values.add(Type.INTEGER.valueOf((Integer)resultsHelper.getResultByObjectPropertyName(ObjectPropertyName.IMPORTANCE_SCORE)));
          break;
        case PLURAL_NAME:
          keys.add(ObjectPropertyName.PLURAL_NAME.getParameterName());
          values.add(Type.STRING.valueOf((String)resultsHelper.getResultByObjectPropertyName(ObjectPropertyName.PLURAL_NAME)));
          break;
        case VERSION_NUMBER:
          // VERSION_NUMBER is added only when the hook returns a value; by default it returns
          // empty, so the key is left out.
          getForVersionNumber(propertiesDataMapping, resultsHelper).ifPresent(versionNum -> {
            keys.add(ObjectPropertyName.VERSION_NUMBER.getParameterName());
            values.add(Type.INTEGER.valueOf(versionNum));
          });
          break;
        case VERSION_UUID:
          keys.add(ObjectPropertyName.VERSION_UUID.getParameterName());
          values.add(Type.STRING.valueOf((String)resultsHelper.getResultByObjectPropertyName(ObjectPropertyName.VERSION_UUID)));
          break;
        case VERSION_HISTORY:
          keys.add(ObjectPropertyName.VERSION_HISTORY.getParameterName());
          List<String> versionUuids = (List<String>)resultsHelper.getResultByObjectPropertyName(ObjectPropertyName.VERSION_HISTORY);
          // The list must be non-null; its order is kept in the array.
          values.add(Type.LIST_OF_STRING.valueOf(versionUuids.toArray(new String[versionUuids.size()])));
          break;
        case IS_FOLDER:
          keys.add(ObjectPropertyName.IS_FOLDER.getParameterName());
          // IS_FOLDER is always false here, whatever the row holds.
          values.add(Value.FALSE);
          break;
        default:
          // Any other property, including ones a subclass handles, goes to the overridable hook,
          // which gets the current property, the shared map and the full requested list.
          sourceSpecificTransformations(new ObjectPropertiesData(objectPropertyName, propertiesDataMapping, objectPropertyNames),
              resultsHelper, keys, values, userRoleName, numOfVersions);
      }
    }
    return Type.DICTIONARY.valueOf(new Dictionary(keys.toArray(new String[keys.size()]), values.toArray(new Value[values.size()])));
  }

  /**
   * The default ignores userRoleName and totalCount and delegates to toDictionaryDefault;
   * subclasses override it to use them.
   */
  protected void sourceSpecificTransformations(ObjectPropertiesData objectPropertiesData,
      ResultsHelper resultsHelper, List<String> keys, List<Value> values,
      String userRoleName, int totalCount) {

    toDictionaryDefault(objectPropertiesData.objectPropertyName(), objectPropertiesData.propertiesDataMapping(),
        resultsHelper, keys, values);
  }

  protected void toDictionaryDefault(ObjectPropertyName objectPropertyName, Map<ObjectPropertyName, Object> propertiesDataMapping,
      ResultsHelper resultsHelper, List<String> keys, List<Value> values) {

    // A key is added only together with a value, so an empty Optional leaves the dictionary
    // unchanged for that property.
    getForKey(propertiesDataMapping, objectPropertyName, resultsHelper).ifPresent(value -> {
      keys.add(objectPropertyName.getParameterName());
      values.add(value);
    });
  }

  /**
   * The default returns empty, so unknown properties are dropped unless a subclass supplies a
   * value.
   */
  protected Optional<Value<?>> getForKey(Map<ObjectPropertyName, Object> processedPropertiesData, ObjectPropertyName objectPropertyName,
      ResultsHelper resultsHelper) {

    return Optional.empty();
  }

  protected Optional<Integer> getForVersionNumber(Map<ObjectPropertyName, Object> processedPropertiesData, ResultsHelper resultsHelper) {

    return Optional.empty();
  }

  /**
   * Accepts epoch milliseconds as a Long or a java.sql.Timestamp; null becomes a typed null
   * timestamp, and Cast.toKTimestamp converts other values to the Double form. Any other type
   * fails with ClassCastException.
   */
  protected static Value<Double> toTimestamp(Object backendTimestamp) {
    Timestamp ts;
    if (backendTimestamp instanceof Long) {
      final Long timeStampLong = (Long)backendTimestamp;
      ts = new Timestamp(timeStampLong);
    }
    else {
      // A null backend value takes this branch, since instanceof is false for null, and leaves ts
      // null.
      ts = (Timestamp)backendTimestamp;
    }
    Value<Double> tsValue = ts == null ? Type.TIMESTAMP.nullValue() : Type.TIMESTAMP.valueOf(Cast.toKTimestamp(ts));
    return tsValue;
  }
}
