package com.torneno.expr.server.fn.object;

import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.google.common.base.Preconditions;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

public enum ObjectPropertyName {
  ;

  private final Supplier<Type> appianType;
  private final String parameterName;
  private final String backendPropertyName;
  private final Supplier<Type[]> supportedByAppianTypes;

  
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
  
  public boolean isSupportedByAllType(Type... type) {
    if (type == null || supportedByAppianTypes == null) {
      return false;
    }
    for (Type t : supportedByAppianTypes.get()) {
      for (Type check : type) {
        if (!check.equals(t)) {
          return false;
        }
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
    Preconditions.checkNotNull(expressionName, "parameterName is null");
    ObjectPropertyName propertyName = PropertyNameData.getPropertyNameByExpressionName(expressionName);
    if(propertyName == null)
    {
      throw new AppianObjectRuntimeException("Invalid propertyName: " + expressionName);
    }
    return propertyName;
  }

  // Lookup by lower-cased expression name, filled in as each constant is constructed
  private static class PropertyNameData {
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
    int length = properties.length;
      String[] propertyStrings = new String[length];
      for(int i = 0; i != length;i++)
      {
        propertyStrings[i] = properties[i].getParameterName();
      }
      return propertyStrings;
    }

}
