/*
 * Registry and conversion engine for the value model's types. Each Type's constructor enters the
 * new type into the id, QName and name maps, so the static constants fill the registry as the
 * class loads, and ALL_TYPES reads that registry once the constants above it exist. The getType
 * overloads do the lookups; list types are derived lazily from element types by adding LIST_OFFSET
 * to the id, and registerRecordType adds record types at run time. cast and castStorage strip Any
 * Type wrappers and hand the storage to convert, which recursively turns Java objects, arrays and
 * dictionaries into this type's storage class.
 */
package com.torneno.core.expr.portable;

import com.torneno.core.data.DefaultSession;
import com.torneno.core.data.Dictionary;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.data.Record;
import com.torneno.core.data.Variant;
import com.torneno.type.AppianTypeLong;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.namespace.QName;

/**
 * A type of the platform's value model, registered by id, QName and name. Scalar types store
 * their values as Java objects (Integer for integers, booleans and object ids, String, Double,
 * Timestamp); a list type stores an array of its element type's storage; a record type (a CDT)
 * stores a {@link Record} whose fields are named by {@link #getKeys()}.
 */
public final class Type<T> {
  public static final String NAMESPACE = "http://www.torneno.com/ae/types/2009";

  /**
   * These maps must be declared before any Type constant: the constructor writes to them during
   * static initialization, and any map declared later would still be null at that point. They are
   * concurrent maps because record and list types are added after class load while other threads
   * look types up.
   */
  private static final Map<Long, Type<?>> BY_ID = new ConcurrentHashMap<>();
  private static final Map<QName, Type<?>> BY_QNAME = new ConcurrentHashMap<>();
  private static final Map<String, Type<?>> BY_NAME = new ConcurrentHashMap<>();

  /**
   * Booleans are stored as Integer 1 and 0; convert maps Java Booleans and the text true/false to
   * these two values.
   */
  public static final Integer BOOLEAN_TRUE = 1;
  public static final Integer BOOLEAN_FALSE = 0;

  /**
   * Declaration order matters: each constant registers itself, and the LIST_OF_ constants and
   * ALL_TYPES below read the registry, so they must stay after the types they use.
   */
  public static final Type<Integer> INTEGER = scalar(AppianTypeLong.INTEGER, "Integer", Integer.class);
  public static final Type<Double> DOUBLE = scalar(AppianTypeLong.DOUBLE, "Decimal", Double.class);
  public static final Type<String> STRING = scalar(AppianTypeLong.STRING, "Text", String.class);
  /**
   * Shares Integer storage with INTEGER and differs from it only by id; convert special-cases this
   * type for true/false text.
   */
  public static final Type<Integer> BOOLEAN = scalar(AppianTypeLong.BOOLEAN, "Boolean", Integer.class);
  /** Stores milliseconds since the epoch, as a double (see Cast.toKTimestamp). */
  public static final Type<Double> TIMESTAMP = scalar(AppianTypeLong.TIMESTAMP, "Datetime", Double.class);
  public static final Type<Integer> DATE = scalar(AppianTypeLong.DATE, "Date", Integer.class);
  public static final Type<Integer> TIME = scalar(AppianTypeLong.TIME, "Time", Integer.class);
  public static final Type<String> USERNAME = scalar(AppianTypeLong.USERNAME, "User", String.class);
  public static final Type<String> USER_OR_GROUP = scalar(AppianTypeLong.USER_OR_GROUP, "UserOrGroup", String.class);
  public static final Type<String> SAFE_URI = scalar(AppianTypeLong.SAFE_URI, "SafeURI", String.class);
  public static final Type<String> STRING_KEY = scalar(AppianTypeLong.STRING_KEY, "StringKey", String.class);
  public static final Type<Integer> INTEGER_KEY = scalar(AppianTypeLong.INTEGER_KEY, "IntegerKey", Integer.class);
  /**
   * The type a Variant gets when it is built from a null Value.
   */
  public static final Type<Object> NULL = scalar(AppianTypeLong.NULL, "Null", Object.class);
  /**
   * cast and castStorage handle this type and lists of it separately, so a converted value keeps
   * its own type inside a Variant.
   */
  public static final Type<Variant> VARIANT = scalar(AppianTypeLong.VARIANT, "Any Type", Variant.class);
  public static final Type<Dictionary> DICTIONARY = scalar(AppianTypeLong.DICTIONARY, "Dictionary", Dictionary.class);
  /**
   * Stored as ImmutableDictionary; getFoundation maps it to DICTIONARY.
   */
  public static final Type<ImmutableDictionary> MAP = scalar(AppianTypeLong.MAP, "Map", ImmutableDictionary.class);
  public static final Type<Type> TYPE = scalar(AppianTypeLong.TYPE, "Type", Type.class);
  public static final Type<Record> RECORD = scalar(AppianTypeLong.RECORD, "Record", Record.class);

  /**
   * Object-id types: they store Integer, are marked isIdType, and so appear in ALL_TYPES and have
   * INTEGER as their foundation.
   */
  public static final Type<Integer> GROUP = id(AppianTypeLong.GROUP, "Group");
  public static final Type<Integer> FOLDER = id(AppianTypeLong.FOLDER, "Folder");
  public static final Type<Integer> DOCUMENT = id(AppianTypeLong.DOCUMENT, "Document");
  public static final Type<Integer> DOCUMENT_OR_FOLDER = id(AppianTypeLong.DOCUMENT_OR_FOLDER, "DocumentOrFolder");
  public static final Type<Integer> CONTENT_ITEM = id(AppianTypeLong.CONTENT_ITEM, "ContentItem");
  public static final Type<Integer> CONTENT_FOLDER = id(AppianTypeLong.CONTENT_FOLDER, "ContentFolder");
  public static final Type<Integer> CONTENT_DOCUMENT = id(AppianTypeLong.CONTENT_DOCUMENT, "ContentDocument");
  public static final Type<Integer> KNOWLEDGE_CENTER = id(AppianTypeLong.KNOWLEDGE_CENTER, "KnowledgeCenter");
  /**
   * An alias for the same instance, so it adds no second registry entry.
   */
  public static final Type<Integer> KC = KNOWLEDGE_CENTER;
  public static final Type<Integer> COMMUNITY = id(AppianTypeLong.COMMUNITY, "Community");
  public static final Type<Integer> CONTENT_KNOWLEDGE_CENTER = id(AppianTypeLong.CONTENT_KNOWLEDGE_CENTER, "ContentKnowledgeCenter");
  public static final Type<Integer> CONTENT_COMMUNITY = id(AppianTypeLong.CONTENT_COMMUNITY, "ContentCommunity");
  public static final Type<Integer> PROCESS_MODEL = id(AppianTypeLong.PROCESS_MODEL, "ProcessModel");
  public static final Type<Integer> PROCESS = id(AppianTypeLong.PROCESS, "Process");
  public static final Type<Integer> PAGE = id(AppianTypeLong.PAGE, "Page");
  public static final Type<Integer> PORTAL_PAGE = id(AppianTypeLong.PORTAL_PAGE, "PortalPage");
  public static final Type<Integer> CONTENT = id(AppianTypeLong.CONTENT, "Content");
  public static final Type<Integer> CONTENT_CUSTOM = id(AppianTypeLong.CONTENT_CUSTOM, "ContentCustom");
  public static final Type<Integer> CONTENT_RULE = id(AppianTypeLong.CONTENT_RULE, "ContentRule");
  public static final Type<Integer> CONTENT_FREEFORM_RULE = id(AppianTypeLong.CONTENT_FREEFORM_RULE, "FreeformRule");
  public static final Type<Integer> RULE = id(AppianTypeLong.RULE, "Rule");
  public static final Type<Integer> CONTENT_CONSTANT = id(AppianTypeLong.CONTENT_CONSTANT, "Constant");
  public static final Type<Integer> GROUP_TYPE = id(AppianTypeLong.GROUP_TYPE, "GroupType");
  public static final Type<Integer> DATATYPE = id(AppianTypeLong.DATATYPE, "Datatype");
  public static final Type<Integer> DATA_STORE = id(AppianTypeLong.DATA_STORE, "DataStore");
  public static final Type<Integer> DATA_SOURCE = id(AppianTypeLong.DATA_SOURCE, "DataSource");
  public static final Type<Integer> QUERY_RULE = id(AppianTypeLong.QUERY_RULE, "QueryRule");
  public static final Type<Integer> RULE_FOLDER = id(AppianTypeLong.RULE_FOLDER, "RulesFolder");
  public static final Type<Integer> APPLICATION = id(AppianTypeLong.APPLICATION, "Application");
  public static final Type<Integer> TEMPO_FEED = id(AppianTypeLong.TEMPO_FEED, "Feed");
  public static final Type<Integer> PROCESS_MODEL_FOLDER = id(AppianTypeLong.PROCESS_MODEL_FOLDER, "ProcessModelFolder");
  public static final Type<Integer> TEMPO_REPORT = id(AppianTypeLong.TEMPO_REPORT, "TempoReport");
  public static final Type<Integer> TASK_REPORT = id(AppianTypeLong.TASK_REPORT, "TaskReport");
  public static final Type<Integer> RECORD_TYPE = id(AppianTypeLong.RECORD_TYPE, "RecordType");
  public static final Type<Integer> RECORD_TYPE_ID = id(AppianTypeLong.RECORD_TYPE_ID, "RecordTypeId");
  public static final Type<Integer> WEB_API = id(AppianTypeLong.WEB_API, "WebApi");
  public static final Type<Integer> SITE = id(AppianTypeLong.SITE, "Site");
  public static final Type<Integer> DECISION_TABLE = id(AppianTypeLong.DECISION_TABLE, "Decision");
  public static final Type<Integer> UI_CONTAINER = id(AppianTypeLong.UI_CONTAINER, "Interface");
  public static final Type<Integer> ADMINISTERED_PROPERTY = id(AppianTypeLong.ADMINISTERED_PROPERTY, "AdministeredProperty");
  public static final Type<Integer> THIRD_PARTY_CREDENTIALS = id(AppianTypeLong.THIRD_PARTY_CREDENTIALS, "ThirdPartyCredentials");
  public static final Type<Integer> EXTERNAL_SYSTEM_ID = id(AppianTypeLong.EXTERNAL_SYSTEM_ID, "ExternalSystem");
  public static final Type<Integer> QUICK_APP = id(AppianTypeLong.QUICK_APP, "QuickApp");

  /**
   * Each listOf call creates and registers the list type under the element id plus LIST_OFFSET,
   * with the name suffixed by ?list; for example, Integer's list is named Integer?list.
   */
  public static final Type<Integer[]> LIST_OF_INTEGER = INTEGER.listOf();
  public static final Type<Double[]> LIST_OF_DOUBLE = DOUBLE.listOf();
  public static final Type<String[]> LIST_OF_STRING = STRING.listOf();
  public static final Type<Integer[]> LIST_OF_BOOLEAN = BOOLEAN.listOf();
  public static final Type<String[]> LIST_OF_USERNAME = USERNAME.listOf();
  public static final Type<String[]> LIST_OF_USER_OR_GROUP = USER_OR_GROUP.listOf();
  public static final Type<Integer[]> LIST_OF_GROUP = GROUP.listOf();
  public static final Type<Variant[]> LIST_OF_VARIANT = VARIANT.listOf();
  public static final Type<Dictionary[]> LIST_OF_DICTIONARY = DICTIONARY.listOf();
  public static final Type<ImmutableDictionary[]> LIST_OF_MAP = MAP.listOf();
  public static final Type<Type[]> LIST_OF_TYPE = TYPE.listOf();
  public static final Type<Integer[]> LIST_OF_DATATYPE = DATATYPE.listOf();
  public static final Type<Integer[]> LIST_OF_APPLICATION = APPLICATION.listOf();

  /** Every type that names a design object or a piece of content. */
  public static final Type<?>[] ALL_TYPES = BY_ID.values().stream()
      .filter(t -> t.isIdType)
      .sorted((a, b) -> Long.compare(a.typeId, b.typeId))
      .toArray(Type<?>[]::new);

  private final Long typeId;
  private final QName qname;
  private final Class<?> storage;
  private final boolean isIdType;
  /**
   * Non-null only for list types; isListType, typeOf and convert's list branch test it.
   */
  private final Type<?> elementType;
  /**
   * keys and fieldTypes can be filled in after construction by registerRecordType, which is why
   * they are volatile. Null keys mean the type is not a record type, while an empty array still
   * counts as one for isRecordType.
   */
  private volatile String[] keys;
  private volatile Type<?>[] fieldTypes;
  /**
   * The cached list type, created once inside the synchronized listOf.
   */
  private volatile Type<?> listType;

  private Type(Long typeId, QName qname, Class<?> storage, boolean isIdType, Type<?> elementType, String[] keys,
    Type<?>[] fieldTypes) {
    this.typeId = typeId;
    this.qname = qname;
    this.storage = storage;
    this.isIdType = isIdType;
    this.elementType = elementType;
    this.keys = keys;
    this.fieldTypes = fieldTypes;
    BY_ID.put(typeId, this);
    BY_QNAME.put(qname, this);
    // putIfAbsent keeps the first type registered under a local name, so a later type with the
    // same local name in another namespace is reachable only by QName or id.
    BY_NAME.putIfAbsent(qname.getLocalPart(), this);
  }

  private static <T> Type<T> scalar(Long id, String name, Class<T> storage) {
    return new Type<>(id, new QName(NAMESPACE, name), storage, false, null, null, null);
  }

  private static Type<Integer> id(Long id, String name) {
    return new Type<>(id, new QName(NAMESPACE, name), Integer.class, true, null, null, null);
  }

  /**
   * Registers a record type (a CDT) with its field names and field types, or returns the one
   * already registered under that QName, which learns the fields if it has none. A new id under a
   * known QName (a new version of a data type) registers a new type that the QName then names.
   */
  public static synchronized Type<Record> registerRecordType(Long typeId, QName qname, String[] keys, Type<?>[] fieldTypes) {
    Type<?> existing = BY_QNAME.get(qname);
    // The same QName and the same id mean a re-registration: fields are filled in only when the
    // existing type has none, so this method does not overwrite fields that are already known.
    if (existing != null && existing.typeId.equals(typeId)) {
      if (existing.keys == null || existing.keys.length == 0) {
        existing.fieldTypes = fieldTypes;
        existing.keys = keys;
      }
      return (Type<Record>) existing;
    }
    // The QName is known under another id, but this id is already registered, so the type held
    // under this id is returned and no duplicate is created.
    if (existing != null && BY_ID.containsKey(typeId)) {
      return (Type<Record>) BY_ID.get(typeId);
    }
    // A new type is created, and its constructor points BY_QNAME at it, so the QName names the
    // newest id. For example, if QName q is held by id 100, registering q with id 101 makes
    // getType(q) return the id 101 type, while id 100 stays reachable by id and BY_NAME keeps the
    // older type.
    return new Type<>(typeId, qname, Record.class, false, null, keys, fieldTypes);
  }

  public static <T> Type<T> getType(Long typeId) {
    if (typeId == null) {
      return null;
    }
    Type<?> type = BY_ID.get(typeId);
    // An unregistered id above LIST_OFFSET is taken as a list: the element type is looked up at id
    // minus LIST_OFFSET, and its list type is created and registered on demand. If no element type
    // exists, the result is null.
    if (type == null && typeId > AppianTypeLong.LIST_OFFSET) {
      Type<?> element = BY_ID.get(typeId - AppianTypeLong.LIST_OFFSET);
      type = element == null ? null : element.listOf();
    }
    return (Type<T>) type;
  }

  public static <T> Type<T> getType(Number typeId) {
    // The number is truncated by longValue, so 3.9 looks up id 3.
    return typeId == null ? null : getType(Long.valueOf(typeId.longValue()));
  }

  public static <T> Type<T> getType(QName qname) {
    return (Type<T>) BY_QNAME.get(qname);
  }

  /**
   * The type of that name, or of that "{namespace}name" (by its name when the namespace is not ours).
   */
  public static <T> Type<T> getType(String name) {
    // A name in {namespace}local form is parsed by QName.valueOf. If no type has that exact QName,
    // the lookup falls back to the local name, so a foreign namespace still finds a type with the
    // same name. The name must not be null.
    if (name.startsWith("{")) {
      QName qname = QName.valueOf(name);
      Type<?> type = BY_QNAME.get(qname);
      return (Type<T>) (type != null ? type : BY_NAME.get(qname.getLocalPart()));
    }
    return (Type<T>) BY_NAME.get(name);
  }

  /**
   * The type that a value names: a Type held by a TYPE value, or the type whose id an integer
   * value holds.
   */
  public static <T> Type<T> getType(Value<?> value) {
    if (value == null || value.getValue() == null) {
      return null;
    }
    Object v = value.getValue();
    if (v instanceof Type) {
      return (Type<T>) v;
    }
    // A Variant is itself a Value, so the lookup recurses on it.
    if (v instanceof Variant) {
      return getType((Value<?>) v);
    }
    if (v instanceof Number) {
      return getType(Long.valueOf(((Number) v).longValue()));
    }
    // Any other storage is looked up by its text, either as a plain name or in {namespace}name
    // form.
    return getType(String.valueOf(v));
  }

  public Long getTypeId() {
    return typeId;
  }

  public QName getQName() {
    return qname;
  }

  public String getName() {
    return qname.getLocalPart();
  }

  public String[] getKeys() {
    return keys;
  }

  public Type<?>[] getFieldTypes() {
    return fieldTypes;
  }

  public boolean isListType() {
    return elementType != null;
  }

  public boolean isRecordType() {
    return keys != null;
  }

  public boolean isIdType() {
    return isIdType;
  }

  public Type<?> typeOf() {
    return elementType == null ? this : elementType;
  }

  /**
   * Compares ids only, as equals does, so a list type never matches its element type.
   */
  public boolean isType(Type<?> other) {
    return other != null && typeId.equals(other.typeId);
  }

  public synchronized Type<T[]> listOf() {
    // A list type returns itself, so lists of lists are not formed.
    if (elementType != null) {
      return (Type<T[]>) this;
    }
    if (listType == null) {
      // The storage becomes the array class of the element storage; for example, Integer gives
      // Integer[].
      Class<?> arrayClass = Array.newInstance(storage, 0).getClass();
      listType = new Type<>(typeId + AppianTypeLong.LIST_OFFSET,
        new QName(qname.getNamespaceURI(), qname.getLocalPart() + "?list"), arrayClass, false, this, null, null);
    }
    return (Type<T[]>) listType;
  }

  public Value<T> valueOf(T value) {
    return new Value<>(this, value);
  }

  public Value<T> nullValue() {
    return new Value<>(this, null);
  }

  /**
   * Converts a value of any type to this type. A value cast to Any Type keeps its own type.
   */
  public Value<T> cast(Value<?> value, DefaultSession session) {
    // Only a missing Value reference gives this type's null value here; a Value that holds null
    // continues below.
    if (value == null) {
      return nullValue();
    }
    // For Any Type, the innermost value is wrapped, so the result keeps that value's own type
    // rather than this one.
    if (this == VARIANT) {
      return (Value<T>) valueOf((T) Variant.toVariant(value.getRuntimeValue()));
    }
    value = value.getRuntimeValue();
    // When the ids match, a Variant is rewrapped as a plain Value of this type, and any other
    // value is returned unchanged.
    if (isType(value.getType())) {
      return value instanceof Variant ? new Value<>(this, (T) value.getValue()) : (Value<T>) value;
    }
    // Turning a non-null list into a list of Any Type makes each element a Variant that carries
    // the source list's element type. For example, Integer {1, 2} becomes two Variants of type
    // Integer; elements that are already Variants are kept.
    if (elementType == VARIANT && value.getType().isListType() && value.getValue() != null) {
      Object[] source = toObjectArray(value.getValue());
      Variant[] variants = new Variant[source.length];
      for (int i = 0; i < source.length; i++) {
        variants[i] = source[i] instanceof Variant ? (Variant) source[i]
          : new Variant(new Value<>((Type<Object>) value.getType().typeOf(), source[i]));
      }
      return new Value<>(this, (T) variants);
    }
    return new Value<>(this, castStorage(value, session));
  }

  /**
   * Converts a value of any type to this type's storage.
   */
  public T castStorage(Value<?> value, DefaultSession session) {
    if (value == null) {
      return null;
    }
    value = value.getRuntimeValue();
    if (this == VARIANT) {
      return (T) Variant.toVariant(value);
    }
    // A single non-list value cast to a list of Any Type becomes a one-element array holding that
    // value as a Variant.
    if (elementType == VARIANT && !value.getType().isListType() && value.getValue() != null) {
      return (T) new Variant[] {new Variant(new Value<>((Type<Object>) value.getType(), value.getValue()))};
    }
    return (T) convert(value.getValue());
  }

  /**
   * This type's null storage.
   */
  public T nullOf() {
    // The null storage of every type is Java null.
    return null;
  }

  public String getTypeName() {
    return getName();
  }

  /**
   * The type whose storage this type shares: Integer for object ids, Text for user names and
   * links, Dictionary for maps and records.
   */
  public Type<?> getFoundation() {
    // For example, Document stores Integer ids, and any record type stores a dictionary.
    if (isIdType) {
      return INTEGER;
    }
    if (keys != null || this == MAP) {
      return DICTIONARY;
    }
    return this == USERNAME || this == USER_OR_GROUP || this == SAFE_URI ? STRING : this;
  }

  public static Type[] getType(int[] typeIds) {
    // Each id is looked up separately, so unknown ids give null entries in the result.
    return Arrays.stream(typeIds).mapToObj(id -> getType(Long.valueOf(id))).toArray(Type[]::new);
  }

  public static Type[] getType(Integer[] typeIds) {
    return Arrays.stream(typeIds).map(id -> getType((Number) id)).toArray(Type[]::new);
  }

  private Object convert(Object v) {
    // Any Type wrappers are stripped first, so the storage inside them is what gets converted.
    while (v instanceof Variant) {
      v = ((Variant) v).getValue();
    }
    // Null, and storage that already has this type's class, pass through unchanged.
    if (v == null || storage.isInstance(v)) {
      return v;
    }
    // A list type converts element by element with the element type's convert, accepting an array,
    // a Collection or a single value treated as a one-element list. For example, the text "5" cast
    // to a list of Integer gives Integer[]{5}.
    if (elementType != null) {
      Object[] source = v.getClass().isArray() ? toObjectArray(v)
        : v instanceof Collection ? ((Collection<?>) v).toArray() : new Object[] {v};
      Object array = Array.newInstance(storage.getComponentType(), source.length);
      for (int i = 0; i < source.length; i++) {
        Array.set(array, i, elementType.convert(source[i]));
      }
      return array;
    }
    // A one-element array is treated as its only element; for example, Integer[]{7} cast to
    // Integer gives 7.
    if (v.getClass().isArray() && Array.getLength(v) == 1) {
      return convert(Array.get(v, 0));
    }
    if (this == TYPE) {
      // A number is looked up as an id, and anything else by its text; the result is null if
      // nothing matches.
      return v instanceof Number ? getType(Long.valueOf(((Number) v).longValue())) : getType(v.toString());
    }
    // Integer storage covers integers, booleans, dates, times and object ids. Numbers are narrowed
    // by intValue, so 2.9 gives 2.
    if (storage == Integer.class) {
      if (v instanceof Number) {
        return ((Number) v).intValue();
      }
      if (v instanceof Boolean) {
        return (Boolean) v ? BOOLEAN_TRUE : BOOLEAN_FALSE;
      }
      String s = v.toString().trim();
      // Only BOOLEAN accepts true/false text; for the other Integer types that text reaches
      // Integer.valueOf and throws NumberFormatException.
      if (this == BOOLEAN && ("true".equalsIgnoreCase(s) || "false".equalsIgnoreCase(s))) {
        return Boolean.parseBoolean(s) ? BOOLEAN_TRUE : BOOLEAN_FALSE;
      }
      // Text that is blank after trimming gives null; other non-numeric text throws
      // NumberFormatException.
      return s.isEmpty() ? null : Integer.valueOf(s);
    }
    if (storage == Double.class) {
      // A java.util.Date becomes its milliseconds as a double, which is the TIMESTAMP storage;
      // text is trimmed and then parsed.
      return v instanceof Number ? ((Number) v).doubleValue()
        : v instanceof java.util.Date ? (double) ((java.util.Date) v).getTime() : Double.valueOf(v.toString().trim());
    }
    if (storage == String.class) {
      // A Type value becomes its name, and anything else becomes its toString.
      return v instanceof Type ? ((Type<?>) v).getName() : v.toString();
    }
    // Records going into Dictionary or Map storage are rebuilt as a Dictionary from their keys and
    // values.
    if ((storage == Dictionary.class || storage == ImmutableDictionary.class) && v instanceof Record) {
      Record r = (Record) v;
      return new Dictionary(r.getKeys(), r.getValues());
    }
    if (storage == Dictionary.class && v instanceof ImmutableDictionary) {
      ImmutableDictionary d = (ImmutableDictionary) v;
      return new Dictionary(d.getKeys(), d.getValues());
    }
    // A record type built from a dictionary matches each field by name without regard to case,
    // through getValue. Missing fields become the field type's null value, present ones are cast
    // to the field type with a null session, and extra keys are dropped.
    if (keys != null && v instanceof ImmutableDictionary) {
      ImmutableDictionary d = (ImmutableDictionary) v;
      Value<?>[] values = new Value[keys.length];
      for (int i = 0; i < keys.length; i++) {
        Value<?> field = d.getValue(keys[i]);
        values[i] = field == null ? fieldTypes[i].nullValue() : fieldTypes[i].cast(field, null);
      }
      return new Record((Type<Record>) this, values);
    }
    // Every other combination of storage and type fails here.
    throw new ClassCastException("Cannot cast " + v.getClass().getSimpleName() + " to " + getName());
  }

  private static Object[] toObjectArray(Object array) {
    // Array.get boxes primitive elements, so int[]{1, 2} gives Object[]{1, 2}.
    Object[] result = new Object[Array.getLength(array)];
    for (int i = 0; i < result.length; i++) {
      result[i] = Array.get(array, i);
    }
    return result;
  }

  /**
   * The storage class of this type's values.
   */
  public Class<?> getStorageClass() {
    return storage;
  }

  @Override
  public boolean equals(Object o) {
    // Equality is by id only, so a new type registered for a QName under another id is not equal
    // to the old one.
    return o instanceof Type && typeId.equals(((Type<?>) o).typeId);
  }

  @Override
  public int hashCode() {
    return typeId.hashCode();
  }

  @Override
  public String toString() {
    return getName();
  }

  static boolean storageEquals(Object a, Object b) {
    // Arrays are compared by content, and deepEquals also compares nested arrays by content;
    // Objects.equals would compare arrays by identity.
    if (a != null && b != null && a.getClass().isArray() && b.getClass().isArray()) {
      return Arrays.deepEquals(toObjectArray(a), toObjectArray(b));
    }
    return Objects.equals(a, b);
  }
}
