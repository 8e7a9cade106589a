/*
 * Collects the inputs of an impact analysis and builds its result rows. The builder turns each
 * selected object's dictionary into a typed uuid, kept both in a set and in a map to its unwrapped
 * id. It then reads optional type filters, a required batch size and an optional application uuid
 * from the ActionHelper. Callers read the populated facade through its getters. The static helpers
 * turn a graph vertex into a typed uuid and id entry, and build child and parent row dictionaries
 * keyed by the KEY_ constants.
 */
package com.torneno.object.action;

import com.torneno.core.API;
import com.torneno.core.data.Dictionary;
import com.torneno.core.data.DictionaryBuilder;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.server.fn.object.ObjectPropertyName;
import com.torneno.ix.analysis.index.IaType;
import com.torneno.ix.analysis.index.TypedUuid;
import com.torneno.ix.graph.Id;
import com.torneno.ix.graph.Vertex;
import com.torneno.record.domain.RecordType;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.AppianTypeLong;
import com.google.common.base.Optional;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

/** Holds the parameters of an impact analysis, built from a selection and an action helper
 *
 */
final class ImpactAnalysisFacade {

  /**
   * Parameter names that build reads from the ActionHelper.
   */
  protected static final String APPLICATION_UUID = "appUuid";
  protected static final String BATCH_SIZE = "batchSize";
  protected static final String TYPE_FILTER = "typeFilters";
  
  /**
   * Keys shared by the child and parent row dictionaries, so both kinds of row have the same shape
   * apart from children, location and inApp.
   */
  protected static final String KEY_CHILDREN = "children";
  protected static final String KEY_EXPANDED = "expanded";
  protected static final String KEY_HAS_CHILDREN = "hasChildren";
  protected static final String KEY_ID = "id";
  protected static final String KEY_IN_APP = "inApp";
  protected static final String KEY_LOCATION = "location";
  protected static final String KEY_NUM_CHILDREN = "numChildren";
  protected static final String KEY_UUID = "uuid";
  
  /**
   * Values for KEY_EXPANDED. Child rows always start not expanded, while parent rows are expanded
   * exactly when they have children.
   */
  protected static final Value ROW_NOT_EXPANDED = Type.BOOLEAN.valueOf(0);
  protected static final Value ROW_EXPANDED = Type.BOOLEAN.valueOf(1);

  /**
   * Empty rather than null after build when no type filters are given.
   */
  private Set<IaType> iaTypeFilters;
  private Set<TypedUuid> objectTus;
  private Map<TypedUuid, Value> objectTusToIds;
  private Integer batchSize;
  /**
   * Stays null unless a non-empty application uuid was passed.
   */
  private TypedUuid applicationTu;

  private ImpactAnalysisFacade() {}

  protected Set<IaType> getIaTypeFilters() {
    return iaTypeFilters;
  }

  protected Set<TypedUuid> getObjectTus() {
    return objectTus;
  }

  protected Map<TypedUuid, Value> getObjectTusToIds() {
    return objectTusToIds;
  }

  protected Integer getBatchSize() {
    return batchSize;
  }

  protected TypedUuid getApplicationTu() {
    return applicationTu;
  }

  /**
   * The map key takes its IaType from the vertex's own type, found through that type's QName. The
   * stored value's type id is switched to RECORD_TYPE_ID for the legacy record type, so the key
   * and the value can carry different types. A vertex whose key is already present replaces the
   * earlier entry.
   */
  protected static void addObjectToMap(Map<TypedUuid, Value> objectMap, Vertex objectVertex) {
    Id objectId = objectVertex.getId();
    Long objectTypeId = objectId.getTypeId();
    String objectUuid = objectId.getUuid().toString();
    Type type = Type.getType(objectTypeId);
    QName qName = type.getQName();
    IaType iaType = IaType.valueOfQName(qName);
    TypedUuid typedUuid = new TypedUuid(iaType, objectUuid);
    // Legacy record type ids are mapped to the record type id
    if (Type.getType(RecordType.QNAME).equals(type)) {
      objectTypeId = AppianTypeLong.RECORD_TYPE_ID;
    }
    TypedValue id = new TypedValue(objectTypeId, objectId.getId());
    objectMap.put(typedUuid, API.typedValueToValue(id));
  }

  /**
   * Booleans are stored as 1 or 0. The location collection becomes a list of strings in its
   * iteration order, and an empty collection gives an empty list.
   */
  protected static Dictionary buildChildDictionary(Value id, String uuid, boolean hasChildren, int numChildren,
      Collection<String> location, boolean inApp) {
    Dictionary childDictionary = DictionaryBuilder.builder().put(KEY_ID, id).put(KEY_UUID, Type.STRING.valueOf(uuid))
        .put(KEY_HAS_CHILDREN, Type.BOOLEAN.valueOf(hasChildren ? 1 : 0)).put(KEY_EXPANDED, ROW_NOT_EXPANDED)
        .put(KEY_NUM_CHILDREN, Type.INTEGER.valueOf(numChildren))
        .put(KEY_LOCATION, Type.LIST_OF_STRING.valueOf(location.toArray(new String[location.size()]))).put(KEY_IN_APP, Type.BOOLEAN.valueOf(inApp ? 1 : 0))
        .build();
    return childDictionary;
  }

  /**
   * For example, hasChildren true with numChildren 3 gives hasChildren 1 and expanded 1, while
   * hasChildren false gives expanded 0 whatever the children array holds.
   */
  protected static Dictionary buildParentDictionary(Value id, String uuid, boolean hasChildren, int numChildren, Dictionary[] children) {
    Dictionary parentDictionary = DictionaryBuilder.builder().put(KEY_ID, id).put(KEY_UUID, Type.STRING.valueOf(uuid))
        .put(KEY_HAS_CHILDREN, Type.BOOLEAN.valueOf(hasChildren ? 1 : 0)).put(KEY_EXPANDED, hasChildren ? ROW_EXPANDED : ROW_NOT_EXPANDED)
        .put(KEY_NUM_CHILDREN, Type.INTEGER.valueOf(numChildren)).put(KEY_CHILDREN, Type.LIST_OF_DICTIONARY.valueOf(children))
        .build();
    return parentDictionary;
  }

  protected static ImpactAnalysisFacadeBuilder builder() {
    return new ImpactAnalysisFacadeBuilder();
  }

  /**
   * Each builder wraps one new facade, and build fills and returns that same instance. Calling
   * build twice on one builder therefore overwrites the fields of the facade it already returned.
   */
  static class ImpactAnalysisFacadeBuilder {

    ImpactAnalysisFacade iaFacade;

    protected ImpactAnalysisFacadeBuilder() {
      iaFacade = new ImpactAnalysisFacade();
    }

    /**
     * Each selection entry must be a Dictionary whose uuid and type properties are Variants
     * holding a String and a Type. Duplicate typed uuids collapse to one set entry, and the later
     * id wins in the map.
     */
    protected ImpactAnalysisFacade build(Object[] selectionDictionaries, ActionHelper helper) {
      Set<TypedUuid> objectTus = Sets.newHashSetWithExpectedSize(selectionDictionaries.length);
      Map<TypedUuid, Value> objectTusToIds = Maps.newHashMapWithExpectedSize(selectionDictionaries.length);
      for (Object objectDictionary : selectionDictionaries) {
        Dictionary d = (Dictionary) objectDictionary;
        String uuid = (String) ((Variant) d.get(ObjectPropertyName.UUID.getParameterName())).getValue();
        Type objectType = (Type) ((Variant) d.get(ObjectPropertyName.TYPE.getParameterName())).getValue();
        IaType iaType = IaType.valueOfQName(objectType.getQName());
        TypedUuid objectTu = new TypedUuid(iaType, uuid);
        objectTus.add(objectTu);
        // The id is unwrapped through every Variant layer, so the map holds the bare typed id
        // value.
        objectTusToIds.put(objectTu, devariant(d.getValue(ObjectPropertyName.ID.getParameterName())));
      }
      iaFacade.objectTus = objectTus;
      iaFacade.objectTusToIds = objectTusToIds;

      Optional<Value> typeFilters = helper.getOptionalValue(TYPE_FILTER);
      Set<IaType> iaTypeFilters = Sets.newHashSet();
      // A missing parameter, a null array or an empty array all leave the filter set empty. The
      // integers are resolved to Types and then mapped to IaTypes through their QNames.
      if (typeFilters.isPresent()) {
        Integer[] filters = (Integer[])typeFilters.get().getValue();
        if (filters != null && filters.length > 0) {
          Type[] objectTypeFilters = Type.getType(filters);
          for (Type type : objectTypeFilters) {
            iaTypeFilters.add(IaType.valueOfQName(type.getQName()));
          }
        }
      }
      iaFacade.iaTypeFilters = iaTypeFilters;

      // Batch size is the only parameter fetched as required here, and its value must be an
      // Integer.
      iaFacade.batchSize = (Integer) helper.getRequiredValue(BATCH_SIZE).getValue();

      Value appUuidValue = helper.getOptionalValue(APPLICATION_UUID).orNull();
      if (appUuidValue != null) {
        String appUuid = (String) appUuidValue.getValue();
        // A null or empty uuid is treated the same as a missing parameter and leaves applicationTu
        // null.
        if (appUuid != null && !appUuid.isEmpty()) {
          iaFacade.applicationTu = new TypedUuid(IaType.APPLICATION, appUuid);
        }
      }

      return iaFacade;
    }

    // Unwraps nested variants down to the underlying value
    private Value<?> devariant(Value<?> object) {
      // Loops because a Variant may wrap another Variant; for example, Variant(Variant(id)) takes
      // two passes before the typed id is returned.
      while (Type.VARIANT.equals(object.getType())) {
        object = (Variant) object.getValue();
      }
      return object;
    }
  }
}
