/*
 * Catalogs the object properties that expressions can ask for. Each constant pairs a result type,
 * the name used in expressions, an optional backend property name and the object types that
 * support it. While it is built, each constant registers itself under its lower-cased parameter
 * name in a nested map, and getPropertyNameByExpressionName resolves caller text back to a
 * constant through that map. The isSupportedBy methods check requested object types against a
 * constant's supported list, and toDictionary packs a constant's four attributes into a keyed
 * dictionary.
 */
package com.torneno.core.expr.server.fn.object;

import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.google.common.base.Preconditions;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

public enum ObjectPropertyName {
  /**
   * Columns are result type, expression name, backend name and supported object types. The backend
   * name is null for some constants such as TYPE and CAN_EDIT, so getBackendPropertyName returns
   * null for them. Backend names need not be unique: NAME and ANNOTATED_NAME both give name, while
   * their expression names stay distinct.
   */
  ID(() -> Type.VARIANT, "id", "id", () -> Type.ALL_TYPES),
  UUID(() -> Type.STRING, "uuid", "uuid", () -> Type.ALL_TYPES),
  NAME(() -> Type.STRING, "name", "name", () -> Type.ALL_TYPES),
  ANNOTATED_NAME(() -> Type.STRING, "annotatedName", "name", () -> Type.ALL_TYPES),
  NAME_LOCALE_STRING(() -> Type.STRING, "nameLocaleString", null, () -> Type.ALL_TYPES),
  DESCRIPTION(() -> Type.STRING, "description", "description", () -> Type.ALL_TYPES),
  TYPE(() -> Type.TYPE, "type", null, () -> Type.ALL_TYPES),
  TYPE_ID(() -> Type.INTEGER, "typeId", "typeId", () -> Type.ALL_TYPES),
  OBJECT_TYPE_FILTER(() -> Type.TYPE, "objectTypeFilter", null, () -> Type.ALL_TYPES),
  CREATOR(() -> Type.USERNAME, "creator", "creator", () -> Type.ALL_TYPES),
  CREATED_AT(() -> Type.TIMESTAMP, "createdAt", "createdAt", () -> Type.ALL_TYPES),
  MODIFIER(() -> Type.USERNAME, "modifier", "modifier", () -> Type.ALL_TYPES),
  MODIFIED_AT(() -> Type.TIMESTAMP, "modifiedAt", "modifiedAt", () -> Type.ALL_TYPES),
  IMAGE_URL(() -> Type.SAFE_URI, "imageUrl", null, () -> Type.ALL_TYPES),
  EDIT_LINK(() -> Type.DICTIONARY, "editLink", null, () -> Type.ALL_TYPES),
  RESOURCE(() -> Type.STRING, "resource", null, () -> Type.ALL_TYPES),
  CAN_ADMIN(() -> Type.BOOLEAN, "canAdmin", null, () -> Type.ALL_TYPES),
  CAN_EDIT(() -> Type.BOOLEAN, "canEdit", null, () -> Type.ALL_TYPES),
  CAN_AUDIT(() -> Type.BOOLEAN, "canAudit", null, () -> Type.ALL_TYPES),
  CAN_VIEW(() -> Type.BOOLEAN, "canView", null, () -> Type.ALL_TYPES),
  PARENT(() -> Type.VARIANT, "parent", null, () -> Type.ALL_TYPES),
  PARENT_ID(() -> Type.INTEGER, "parentId", "parentId", () -> Type.ALL_TYPES),
  PATH(() -> Type.LIST_OF_STRING, "path", null, () -> Type.ALL_TYPES),
  /**
   * Constants with an explicit list support only those types; CONTENT_ID, for example, answers
   * true for FOLDER but false for any type outside its five entries.
   */
  CONTENT_ID(() -> Type.INTEGER, "contentId", "contentId", () -> new Type[] {Type.CONTENT, Type.CONTENT_FREEFORM_RULE, Type.CONTENT_CONSTANT, Type.DOCUMENT, Type.FOLDER}),
  IS_FOLDER(() -> Type.BOOLEAN, "isFolder", "isFolder", () -> new Type[] {Type.CONTENT, Type.FOLDER, Type.RULE_FOLDER, Type.PROCESS_MODEL_FOLDER}),
  IS_GLOBAL(() -> Type.BOOLEAN, "isGlobal", "global", () -> new Type[] {Type.DATATYPE, Type.CONTENT_CONSTANT}),
  IS_SYSTEM_RULE(() -> Type.BOOLEAN, "isSystemRule", "systemRule", () -> new Type[] {Type.CONTENT, Type.CONTENT_FREEFORM_RULE}),
  IS_CURRENT_VERSION(() -> Type.BOOLEAN, "isCurrentVersion", "currentVersion", () -> Type.ALL_TYPES),
  SYSTEM(() -> Type.BOOLEAN, "system", "system", () -> Type.ALL_TYPES),
  HIDDEN(() -> Type.BOOLEAN, "hidden", "hidden", () -> Type.ALL_TYPES),
  PUBLISHED(() -> Type.BOOLEAN, "published", "published", () -> new Type[] {Type.APPLICATION, Type.DATA_STORE}),
  PREFERRED_EDITOR(() -> Type.STRING, "preferredEditor", "preferredEditor", () -> new Type[] {Type.CONTENT, Type.CONTENT_FREEFORM_RULE, Type.UI_CONTAINER}),
  IS_TASK_REPORT(() -> Type.BOOLEAN, "isTaskReport", "taskReport", () -> new Type[] {Type.TEMPO_REPORT, Type.TASK_REPORT}),
  RECORD_SOURCE_TYPE(() -> Type.STRING, "recordSourceType", "sourceType", () -> new Type[] {Type.RECORD_TYPE}),
  PLURAL_NAME(() -> Type.STRING, "pluralName", "pluralName", () -> new Type[] {Type.RECORD_TYPE}),
  URL_STUB(() -> Type.STRING, "urlStub", "urlStub", () -> new Type[] {Type.SITE, Type.WEB_API, Type.TEMPO_REPORT, Type.TASK_REPORT, Type.RECORD_TYPE}),
  HTTP_METHOD(() -> Type.STRING, "httpMethod", "httpMethod", () -> new Type[] {Type.WEB_API}),
  REQUEST_BODY_TYPE(() -> Type.STRING, "requestBodyType", "requestBodyType", () -> new Type[] {Type.WEB_API}),
  IMPORTANCE_SCORE(() -> Type.INTEGER, "importanceScore", null, () -> Type.ALL_TYPES),
  ADMIN_CONSOLE_PROPERTY_DISPLAY_TYPE(() -> Type.STRING, "adminConsolePropertyDisplayType", null, () -> new Type[] {Type.ADMINISTERED_PROPERTY}),
  VERSION_ID(() -> Type.INTEGER, "versionId", "versionId", () -> Type.ALL_TYPES),
  VERSION_UUID(() -> Type.STRING, "versionUuid", "versionUuid", () -> Type.ALL_TYPES),
  VERSION_NUMBER(() -> Type.INTEGER, "versionNumber", null, () -> Type.ALL_TYPES),
  NUMBER_OF_VERSIONS(() -> Type.INTEGER, "numberOfVersions", null, () -> Type.ALL_TYPES),
  VERSION_HISTORY(() -> Type.LIST_OF_STRING, "versionHistory", null, () -> Type.ALL_TYPES);

  private final Supplier<Type> appianType;
  private final String parameterName;
  private final String backendPropertyName;
  /**
   * Held as a supplier so each constant's list is produced on demand. The inline lambdas build a
   * new array on each get(), so a caller changing a returned array does not alter later results
   * for those constants.
   */
  private final Supplier<Type[]> supportedByAppianTypes;

  
  /**
   * Wraps the fixed type in a supplier and delegates, so getType() hands back that same object on
   * every call.
   */
  ObjectPropertyName(final Type appianType, final String parameterName, final String backendPropertyName, final Supplier<Type[]> supportedByAppianTypes) {
    this(() -> appianType, parameterName, backendPropertyName, supportedByAppianTypes);
  }

  /**
   * The varargs array is captured once, and every getSupportedByTypes() call returns that same
   * array.
   */
  ObjectPropertyName(final Type appianType, final String parameterName, final String backendPropertyName, final Type... supportedOnTypes) {
    this(() -> appianType, parameterName, backendPropertyName, () -> supportedOnTypes);
  }

  
  /**
   * The type is taken as a Supplier so it is resolved on each call to getType() rather than when
   * the constant is built.
   */
  ObjectPropertyName(final Supplier<Type> appianType, final String parameterName, final String backendPropertyName, final Supplier<Type[]> supportedByAppianTypes) {
    this.appianType = appianType;
    this.parameterName = parameterName;
    this.backendPropertyName = backendPropertyName;
    // Registration goes through the nested class because an enum constructor may not read the
    // enum's own non-constant static fields. The nested map is initialised on first use, so it
    // already exists here. A later constant whose lower-cased name matches replaces the earlier
    // one.
    PropertyNameData.setPropertyNameToExpressionName(parameterName, this);
    this.supportedByAppianTypes = supportedByAppianTypes;
  }

  
  public Type getType() {
    return appianType.get();
  }
  
  public Type[] getSupportedByTypes(){
    return supportedByAppianTypes.get();
  }
  
  /**
   * Compares with equals against each supported type in turn. A null type or a null supplier field
   * gives false instead of throwing.
   */
  public boolean isSupportedByType(Type type) {
    if (type == null || supportedByAppianTypes == null) {
      return false;
    }
    for (Type t : supportedByAppianTypes.get()) {
      if (type.equals(t)) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Returns true as soon as any argument matches any supported type, so an empty argument gives
   * false. Example: PUBLISHED with (FOLDER, DATA_STORE) finds no match for FOLDER but matches on
   * DATA_STORE, giving true.
   */
  public boolean isSupportedByAnyType(Type... type) {
    if (type == null || supportedByAppianTypes == null) {
      return false;
    }
    for (Type t : supportedByAppianTypes.get()) {
      for (Type check : type) {
        if (check.equals(t)) {
          return true;
        }
      }
    }
    return false;
  }
  
  /**
   * Requires every argument to pass isSupportedByType, so a null element gives false, while an
   * empty argument gives true because nothing fails. Example: IS_GLOBAL with (DATATYPE,
   * CONTENT_CONSTANT) is true, but with (DATATYPE, FOLDER) it is false.
   */
  public boolean isSupportedByAllType(Type... type) {
    if (type == null || supportedByAppianTypes == null) {
      return false;
    }
    for (Type check : type) {
      if (!isSupportedByType(check)) {
        return false;
      }
    }
    return true;
  }
  
  public String getParameterName() {
    return parameterName;
  }

  public String getBackendPropertyName() {
    return backendPropertyName;
  }
  
  /**
   * Built from the parameter name alone, so UUID gives "uuid description"; getName below follows
   * the same pattern and gives "uuid name".
   */
  public String getDescription()  {
    return getParameterName() + " description";
  }
  
  public String getName() {
    return getParameterName() + " name";
  }

  /**
   * The lookup ignores case, so "Name" and "name" find the same constant. An unknown name throws
   * rather than returning null.
   */
  public static ObjectPropertyName getPropertyNameByExpressionName(String expressionName) {
    // A null name fails here with a NullPointerException carrying this message, before the nested
    // lookup tries to lower-case it.
    Preconditions.checkNotNull(expressionName, "parameterName is null");
    // Example: "TypeId" lowers to "typeid" and finds TYPE_ID, while "typeIds" finds nothing and
    // leads to the exception below.
    ObjectPropertyName propertyName = PropertyNameData.getPropertyNameByExpressionName(expressionName);
    if(propertyName == null)
    {
      throw new AppianObjectRuntimeException("Invalid propertyName: " + expressionName);
    }
    return propertyName;
  }

  // Lookup by lower-cased expression name, filled in as each constant is constructed
  private static class PropertyNameData {
    /**
     * Keys are lower-cased parameter names. Within this file, the only writes come from the enum
     * constructor, so once the constants exist the map is only read.
     */
    private static Map<String, ObjectPropertyName> mapParameterNameToPropertyName = new HashMap<>();
    static void setPropertyNameToExpressionName(String expressionName, ObjectPropertyName propertyName) {
      mapParameterNameToPropertyName.put(expressionName.toLowerCase(), propertyName);
    }

    static ObjectPropertyName getPropertyNameByExpressionName(String expressionName) {
      return mapParameterNameToPropertyName.get(expressionName.toLowerCase());
    }
  }

  /**
   * The order of these keys must match the order of the values in toDictionary().
   */
  private static final String[] RESULT_KEYS = new String[]{
        "property",
        "rdbms",
        "type",
        "supportedTypes"
      };
  /**
   * Values line up with RESULT_KEYS by position: the parameter name under property, the backend
   * name under rdbms, the result type under type, and the supported-type list under
   * supportedTypes. For ID that gives id, id, VARIANT and the ALL_TYPES list.
   */
  public Dictionary toDictionary(){
    Dictionary d = new Dictionary(RESULT_KEYS,
        new Value[]{ Type.STRING.valueOf(getParameterName()),
                      Type.STRING.valueOf(getBackendPropertyName()),
                      Type.TYPE.valueOf(getType()),
                      Type.LIST_OF_TYPE.valueOf(getSupportedByTypes())
                    });
    return d;
  }

  /**
   * An empty argument gives an empty array, and a null element throws.
   */
  public static String[] getParameterName(ObjectPropertyName... properties) {
    // Example: (ID, TYPE_ID) gives ["id", "typeId"]. A null array throws here when its length is
    // read.
    int length = properties.length;
      String[] propertyStrings = new String[length];
      for(int i = 0; i != length;i++)
      {
        propertyStrings[i] = properties[i].getParameterName();
      }
      return propertyStrings;
    }

}
