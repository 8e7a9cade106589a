// Stands in for the type engine: the data types designers create (record types) with their
// versions, held in memory, and the built-in types of the value model's registry.
package com.torneno.standin.types;

import com.torneno.common.paging.DictionarySubset;
import com.torneno.common.query.Criteria;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.server.fn.object.ObjectPropertyName;
import com.torneno.core.type.Cast;
import com.torneno.object.selector.Transform;
import com.torneno.object.service.AppianObjectServiceSupport;
import com.torneno.security.auth.SecurityContext;
import com.torneno.security.auth.SpringSecurityContextHelper;
import com.torneno.services.ServiceContext;
import com.torneno.services.ServiceContextFactory;
import com.torneno.standin.StandInRows;
import com.torneno.standin.StandInRows.Option;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.common.paging.PagingInfo;
import com.torneno.suiteapi.type.Datatype;
import com.torneno.suiteapi.type.NamedTypedValue;
import com.torneno.suiteapi.type.exceptions.InvalidNamespaceException;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;
import com.torneno.type.AppianTypeLong;
import com.torneno.type.ExtendedTypeService;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.xml.namespace.QName;

import org.apache.log4j.Logger;

/**
 * The type engine's service. A created type gets the next free id from 700 on and is registered
 * with the value model. Changing the fields of a type that has fields makes a new version: the
 * same qualified name under a new id, the old version deactivated and renamed "name^n" (its uuid
 * "{namespace}name^n"). Only a system administrator (or the administrator's service context) may
 * deactivate types.
 */
public class TypeEngine implements ExtendedTypeService, AppianObjectServiceSupport {
  private static final Logger LOG = Logger.getLogger(TypeEngine.class);
  private static final long FIRST_ID = 700;
  /** The types engines registered: one another start left in the type registry is not built in. */
  private static final Set<Long> REGISTERED = ConcurrentHashMap.newKeySet();
  /** The query over the rows of data types and data sources, each giving its value of a field by name. */
  static final StandInRows<Function<String, ?>> ROWS = new StandInRows<>(Option.FROM_ONE, Option.TRIM,
    Option.NESTED_SEARCH, Option.STORAGE) {
    @Override
    protected Object value(Function<String, ?> row, String property) {
      return row.apply(property);
    }
  };

  private final Map<Long, Held> types;
  private final boolean admin;

  public TypeEngine() {
    this(new LinkedHashMap<>(), false);
  }

  private TypeEngine(Map<Long, Held> types, boolean admin) {
    this.types = types;
    this.admin = admin;
  }

  /**
   * The engine for a service context: the administrator's context has every privilege.
   */
  TypeEngine forContext(ServiceContext sc) {
    return ServiceContextFactory.ADMINISTRATOR.equals(sc.getName()) ? new TypeEngine(types, true) : this;
  }

  @Override
  public Datatype getType(Long id) {
    synchronized (types) {
      Held held = types.get(id);
      if (held != null) {
        return copy(held.datatype);
      }
    }
    return REGISTERED.contains(id) ? null : builtIn(Type.getType(id));
  }

  @Override
  public Datatype getTypeByQualifiedName(QName qname) {
    synchronized (types) {
      Held held = active(qname);
      if (held != null) {
        return copy(held.datatype);
      }
      Type<?> type = Type.getType(qname);
      return type == null || REGISTERED.contains(type.getTypeId()) ? null : builtIn(type);
    }
  }

  @Override
  public Datatype[] getTypeByQualifiedNames(QName[] qnames) {
    return Arrays.stream(qnames).map(this::getTypeByQualifiedName).toArray(Datatype[]::new);
  }

  @Override
  public Datatype[] deactivateTypes(Long[] ids) throws PrivilegeException {
    if (!admin && !currentUser().isSysAdmin()) {
      throw new PrivilegeException(currentUser().getName(), Arrays.toString(ids),
        ErrorCode.APP_DESIGNER_ACTION_PERMISSION_DENIED);
    }
    List<Datatype> deactivated = new ArrayList<>();
    synchronized (types) {
      for (Long id : ids) {
        Held held = types.get(id);
        if (held != null && held.active) {
          deactivate(held);
          deactivated.add(copy(held.datatype));
        }
      }
    }
    LOG.debug("Deactivated data types " + deactivated);
    return deactivated.toArray(new Datatype[0]);
  }

  @Override
  public Long createType(Datatype datatype) throws InvalidTypeException, InvalidNamespaceException {
    QName qname = datatype.getQualifiedName();
    if (qname == null || Strings.isNullOrEmpty(qname.getLocalPart())) {
      throw new InvalidTypeException("A data type needs a qualified name");
    }
    if (Strings.isNullOrEmpty(qname.getNamespaceURI())) {
      throw new InvalidNamespaceException("The data type " + qname.getLocalPart() + " needs a namespace");
    }
    checkFields(datatype);
    synchronized (types) {
      Type<?> registered = Type.getType(qname);
      if (active(qname) != null || registered != null && !REGISTERED.contains(registered.getTypeId())) {
        throw new InvalidTypeException("A data type named " + qname + " exists");
      }
      Datatype created = copy(datatype);
      created.setId(nextId());
      created.setName(Strings.isNullOrEmpty(datatype.getName()) ? qname.getLocalPart() : datatype.getName());
      if (datatype.getList() == null || Datatype.AUTO_GENERATE_LIST.equals(datatype.getList())) {
        created.setList(created.getId() + AppianTypeLong.LIST_OFFSET);
      }
      hold(created, null);
      return created.getId();
    }
  }

  /**
   * Stores the description, hidden flag, fields and JPA annotations of the active type with the
   * datatype's id. A new version's id is set on the datatype.
   */
  @Override
  public void updateType(Datatype datatype) throws InvalidTypeException {
    checkFields(datatype);
    synchronized (types) {
      Held held = types.get(datatype.getId());
      if (held == null || !held.active) {
        throw new InvalidTypeException("No active data type has the id " + datatype.getId());
      }
      Datatype current = held.datatype;
      boolean newVersion = current.getInstanceProperties().length > 0 && !fieldsOf(current).equals(fieldsOf(datatype));
      Datatype target = newVersion ? copy(current) : current;
      target.setDescription(datatype.getDescription());
      if (datatype.isHidden()) {
        target.addFlag(Datatype.FLAG_HIDDEN);
      } else {
        target.removeFlag(Datatype.FLAG_HIDDEN);
      }
      target.setInstanceProperties(copy(datatype).getInstanceProperties());
      target.getJpaAnnotations().clear();
      target.getJpaAnnotations().putAll(datatype.getJpaAnnotations());
      if (newVersion) {
        target.setId(nextId());
        target.setList(target.getId() + AppianTypeLong.LIST_OFFSET);
        deactivate(held);
        hold(target, held);
        datatype.setId(target.getId());
      } else {
        held.modifier = currentUser().getName();
        held.modifiedAt = System.currentTimeMillis();
        register(target);
      }
    }
  }

  @Override
  public Datatype[] getDatatypeVersions(Long id) {
    synchronized (types) {
      Held held = types.get(id);
      if (held == null) {
        Datatype builtIn = getType(id);
        return builtIn == null ? new Datatype[0] : new Datatype[] {builtIn};
      }
      return versions(held).stream().map(h -> copy(h.datatype)).toArray(Datatype[]::new);
    }
  }

  /**
   * The rows of the data types that the type ids and uuids (qualified names, "" for all active
   * types) or the ids (each of the type at the same place of versionIds) select, that meet the
   * criteria, sorted and paged; transforms do not apply to data types.
   */
  @Override
  public DictionarySubset getAppianObjects(Long[] typeIds, String[] uuids, Long[] versionIds, Long[] objectIds,
    Transform[] transforms, PagingInfo pagingInfo, Value value, Criteria criteria, String... properties) {
    SecurityContext user = currentUser();
    List<Function<String, ?>> rows = new ArrayList<>();
    synchronized (types) {
      Set<Held> selected = new HashSet<>();
      for (Held held : types.values()) {
        boolean picked = false;
        for (int i = 0; uuids != null && i < uuids.length; i++) {
          picked |= isDatatype(typeIds, i) && held.active
            && (uuids[i].isEmpty() || uuids[i].equals(held.datatype.getQualifiedName().toString()));
        }
        for (int i = 0; objectIds != null && i < objectIds.length; i++) {
          picked |= isDatatype(versionIds, i) && held.datatype.getId().equals(objectIds[i]);
        }
        if (picked && selected.add(held)) {
          Map<String, Object> row = new LinkedHashMap<>();
          for (ObjectPropertyName p : ObjectPropertyName.values()) {
            row.put(p.getParameterName(), property(held, p, user));
          }
          rows.add(row::get);
        }
      }
    }
    return ROWS.select(rows, criteria, pagingInfo, properties);
  }

  private static boolean isDatatype(Long[] typeIds, int i) {
    return typeIds == null || i >= typeIds.length || typeIds[i] == null || AppianTypeLong.DATATYPE.equals(typeIds[i]);
  }

  private Value<?> property(Held held, ObjectPropertyName p, SecurityContext user) {
    Datatype dt = held.datatype;
    boolean editor = user.isSysAdmin() || user.getName().equals(held.creator);
    switch (p) {
      case ID:
        return Type.VARIANT.valueOf(new Variant(Type.DATATYPE.valueOf(dt.getId().intValue())));
      case VERSION_ID:
        return Type.DATATYPE.valueOf(dt.getId().intValue());
      case UUID:
        return Type.STRING.valueOf((held.active ? dt.getQualifiedName() : new QName(dt.getNamespace(), dt.getName())).toString());
      case NAME:
      case ANNOTATED_NAME:
      case NAME_LOCALE_STRING:
        return Type.STRING.valueOf(dt.getName());
      case DESCRIPTION:
        return Type.STRING.valueOf(dt.getDescription());
      case TYPE:
        return Type.TYPE.valueOf(Type.DATATYPE);
      case TYPE_ID:
        return Type.INTEGER.valueOf(AppianTypeLong.DATATYPE.intValue());
      case OBJECT_TYPE_FILTER:
        return Type.STRING.valueOf("datatype");
      case CREATOR:
        return Type.USERNAME.valueOf(held.creator);
      case MODIFIER:
        return Type.USERNAME.valueOf(held.modifier);
      case CREATED_AT:
        return Type.TIMESTAMP.valueOf(Cast.toKTimestamp(held.createdAt));
      case MODIFIED_AT:
        return Type.TIMESTAMP.valueOf(Cast.toKTimestamp(held.modifiedAt));
      case HIDDEN:
        return bool(dt.isHidden());
      case IS_CURRENT_VERSION:
        return bool(held.active);
      case SYSTEM:
        return bool(false);
      case NUMBER_OF_VERSIONS:
        return Type.INTEGER.valueOf(versions(held).size());
      case VERSION_NUMBER:
        return Type.INTEGER.valueOf(versions(held).indexOf(held) + 1);
      case CAN_ADMIN:
      case CAN_EDIT:
        return bool(editor);
      case CAN_AUDIT:
      case CAN_VIEW:
        return bool(true);
      default:
        return p.getType().nullValue();
    }
  }

  private static Value<Integer> bool(boolean b) {
    return Type.BOOLEAN.valueOf(b ? Type.BOOLEAN_TRUE : Type.BOOLEAN_FALSE);
  }

  private static SecurityContext currentUser() {
    return SpringSecurityContextHelper.getCurrentSecurityContext();
  }

  private Held active(QName qname) {
    return types.values().stream().filter(h -> h.active && h.datatype.getQualifiedName().equals(qname))
      .findFirst().orElse(null);
  }

  private List<Held> versions(Held held) {
    return types.values().stream().filter(h -> h.datatype.getQualifiedName().equals(held.datatype.getQualifiedName()))
      .collect(Collectors.toList());
  }

  private Long nextId() throws InvalidTypeException {
    long id = FIRST_ID;
    while (types.containsKey(id) || Type.getType(id) != null) {
      id++;
    }
    if (id >= AppianTypeLong.LIST_OFFSET) {
      throw new InvalidTypeException("No data type ids are left");
    }
    return id;
  }

  /**
   * Holds a new type or version (of the previous one, if any) and registers it.
   */
  private void hold(Datatype datatype, Held previous) {
    Held held = new Held(datatype);
    held.modifier = currentUser().getName();
    held.creator = previous == null ? held.modifier : previous.creator;
    held.modifiedAt = System.currentTimeMillis();
    held.createdAt = previous == null ? held.modifiedAt : previous.createdAt;
    types.put(datatype.getId(), held);
    register(datatype);
    LOG.debug("Holding data type " + datatype);
  }

  private void deactivate(Held held) {
    held.active = false;
    held.datatype.setName(held.datatype.getQualifiedName().getLocalPart() + "^"
      + versions(held).stream().filter(h -> !h.active).count());
    held.modifier = currentUser().getName();
    held.modifiedAt = System.currentTimeMillis();
  }

  private static void register(Datatype datatype) {
    REGISTERED.add(datatype.getId());
    NamedTypedValue[] fields = datatype.getInstanceProperties();
    Type.registerRecordType(datatype.getId(), datatype.getQualifiedName(),
      Arrays.stream(fields).map(NamedTypedValue::getName).toArray(String[]::new),
      Arrays.stream(fields).map(f -> Type.getType(f.getInstanceType())).toArray(Type<?>[]::new));
  }

  private void checkFields(Datatype datatype) throws InvalidTypeException {
    Set<String> names = new HashSet<>();
    for (NamedTypedValue field : datatype.getInstanceProperties()) {
      if (Strings.isNullOrEmpty(field.getName()) || !names.add(field.getName())) {
        throw new InvalidTypeException("The data type " + datatype.getName() + " has a field without a name or a "
          + "repeated field name: " + field.getName());
      }
      if (Type.getType(field.getInstanceType()) == null) {
        throw new InvalidTypeException("The field " + field.getName() + " has the unknown type " + field.getInstanceType());
      }
    }
  }

  private static List<String> fieldsOf(Datatype datatype) {
    return Arrays.stream(datatype.getInstanceProperties()).map(f -> f.getName() + ":" + f.getInstanceType())
      .collect(Collectors.toList());
  }

  private static Datatype copy(Datatype source) {
    Datatype copy = new Datatype();
    copy.setId(source.getId());
    copy.setName(source.getName());
    copy.setQualifiedName(source.getQualifiedName());
    copy.setBase(source.getBase());
    copy.setFoundation(source.getBase());
    copy.setDescription(source.getDescription());
    copy.setList(source.getList());
    if (source.isHidden()) {
      copy.addFlag(Datatype.FLAG_HIDDEN);
    }
    copy.setInstanceProperties(Arrays.stream(source.getInstanceProperties())
      .map(f -> new NamedTypedValue(f.getName(), f.getInstanceType())).toArray(NamedTypedValue[]::new));
    copy.getJpaAnnotations().putAll(source.getJpaAnnotations());
    return copy;
  }

  private static Datatype builtIn(Type<?> type) {
    if (type == null) {
      return null;
    }
    Datatype datatype = new Datatype();
    datatype.setId(type.getTypeId());
    datatype.setName(type.getName());
    datatype.setQualifiedName(type.getQName());
    datatype.setBase(type.isRecordType() ? AppianTypeLong.RECORD : null);
    if (!type.isListType()) {
      datatype.setList(type.getTypeId() + AppianTypeLong.LIST_OFFSET);
    }
    String[] keys = type.isRecordType() ? type.getKeys() : new String[0];
    NamedTypedValue[] fields = new NamedTypedValue[keys.length];
    for (int i = 0; i < keys.length; i++) {
      fields[i] = new NamedTypedValue(keys[i], type.getFieldTypes()[i].getTypeId());
    }
    datatype.setInstanceProperties(fields);
    return datatype;
  }

  /**
   * A created type or version with its state and audit data.
   */
  private static final class Held {
    private final Datatype datatype;
    private boolean active = true;
    private String creator;
    private long createdAt;
    private String modifier;
    private long modifiedAt;

    Held(Datatype datatype) {
      this.datatype = datatype;
    }
  }
}
