/*
 * Stand-in for the import/export engine's access to the other engines: for each type of object
 * that import and export move, how to find, read, create and update its objects through the engine
 * (or entity service) that holds them.
 */
package com.torneno.standin.ix;

import com.torneno.ag.ExtendedGroupService;
import com.torneno.ag.GroupAndDirectReferences;
import com.torneno.applications.ExtendedApplicationService;
import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.common.paging.DictionarySubset;
import com.torneno.common.service.EntityService;
import com.torneno.content.ContentType;
import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.portable.Value;
import com.torneno.ix.CoreTypeIxTypeMapping;
import com.torneno.ix.Type;
import com.torneno.ix.analysis.index.IaType;
import com.torneno.ix.analysis.index.TypedUuid;
import com.torneno.object.selector.Transform;
import com.torneno.object.service.AppianObjectServiceSupport;
import com.torneno.record.service.RecordTypeService;
import com.torneno.services.ServiceContext;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.sites.backend.SiteTemplateService;
import com.torneno.suiteapi.applications.Application;
import com.torneno.suiteapi.applications.ApplicationNotFoundException;
import com.torneno.suiteapi.common.LocaleString;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.common.paging.PagingInfo;
import com.torneno.suiteapi.content.Content;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.knowledge.Document;
import com.torneno.suiteapi.personalization.Group;
import com.torneno.suiteapi.process.ProcessDesignService;
import com.torneno.suiteapi.process.ProcessModel;
import com.torneno.suiteapi.process.ProcessModelFolder;
import com.torneno.suiteapi.type.Datatype;
import com.torneno.suiteapi.type.NamedTypedValue;
import com.torneno.tempo.rdbms.FeedService;
import com.torneno.type.AppianTypeLong;
import com.torneno.type.ExtendedTypeService;
import com.torneno.type.external.config.DataStoreConfigNotFoundException;
import com.torneno.type.external.config.DataStoreConfigRepository;
import com.torneno.type.external.config.PersistedDataStoreConfig;
import com.torneno.uicontainer.service.TaskReportService;
import com.torneno.uicontainer.service.TempoReportService;
import com.torneno.webapi.WebApiService;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.log4j.Logger;
import org.springframework.beans.BeansException;

/**
 * The engines behind each object type, asked for the current user.
 */
class IxEngines {
  private static final Logger LOG = Logger.getLogger(IxEngines.class);
  private static final String CONTENT_SERVICE = "extended-content-service";
  private static final String DESIGN_SERVICE = "extended-process-design-service";

  private final ServiceContextProvider serviceContextProvider;
  private final CoreTypeIxTypeMapping mapping = new CoreTypeIxTypeMapping();
  private final Map<Type<?, ?>, Kind> kinds = new LinkedHashMap<>();

  IxEngines(ServiceContextProvider serviceContextProvider) {
    this.serviceContextProvider = serviceContextProvider;
    kinds.put(Type.APPLICATION, new Kind() {
      Long id(Object uuid) throws Exception {
        try {
          return apps().getApplicationByUuid((String) uuid).getId();
        } catch (ApplicationNotFoundException e) {
          return null;
        }
      }

      Object read(Long id) throws Exception {
        return apps().getApplication(id);
      }

      Long write(Object o, Long id) throws Exception {
        Application a = (Application) o;
        a.setId(id);
        if (id == null) {
          return apps().create(a);
        }
        apps().save(a);
        return id;
      }

      List<Long> all() throws Exception {
        return ids(CONTENT_SERVICE, AppianTypeLong.APPLICATION);
      }
    });
    kinds.put(Type.CONTENT, new Kind() {
      Long id(Object uuid) {
        try {
          return content().getIdByUuid((String) uuid);
        } catch (RuntimeException e) {
          return null;
        }
      }

      Object read(Long id) throws Exception {
        return content().getVersion(id, ContentConstants.VERSION_CURRENT);
      }

      Long write(Object o, Long id) throws Exception {
        Content c = (Content) o;
        c.setId(id);
        Integer unique = c instanceof Document ? Content.UNIQUE_NONE
          : c.getClass().getSimpleName().contains("Folder") ? Content.UNIQUE_FOR_PARENT : Content.UNIQUE_FOR_TYPE;
        if (id == null) {
          return content().create(c, unique);
        }
        content().createVersion(c, unique);
        return id;
      }

      List<Long> all() throws Exception {
        return ids(CONTENT_SERVICE, ContentType.getContentDatatypeIds().toArray(new Long[0]));
      }
    });
    kinds.put(Type.DATATYPE, new Kind() {
      Long id(Object uuid) {
        QName qname = uuid instanceof QName ? (QName) uuid : QName.valueOf((String) uuid);
        Datatype d = types().getTypeByQualifiedName(new QName(qname.getNamespaceURI(), qname.getLocalPart().split("\\^")[0]));
        return d == null ? null : Arrays.stream(types().getDatatypeVersions(d.getId())).filter(v -> qname.equals(uuid(v)))
          .map(Datatype::getId).findFirst().orElse(null);
      }

      Object read(Long id) {
        return types().getType(id);
      }

      Long write(Object o, Long id) throws Exception {
        Datatype d = (Datatype) o;
        d.setId(id);
        for (NamedTypedValue field : d.getInstanceProperties()) {
          field.setInstanceType(current(field.getInstanceType()));
        }
        if (id == null) {
          return types().createType(d);
        }
        types().updateType(d);
        return d.getId();
      }

      List<Long> all() throws Exception {
        return ids(DESIGN_SERVICE, AppianTypeLong.DATATYPE);
      }
    });
    kinds.put(Type.GROUP, new Kind() {
      Long id(Object uuid) {
        GroupAndDirectReferences[] found = groups().getValidGroupsAndDirectReferencesForUuids(new String[] {(String) uuid});
        return found == null || found.length == 0 || found[0] == null ? null : found[0].getGroup().getId();
      }

      Object read(Long id) throws Exception {
        return groups().getGroup(id);
      }

      Long write(Object o, Long id) throws Exception {
        Group g = (Group) o;
        g.setId(id);
        if (id == null) {
          return groups().createGroup(g);
        }
        groups().updateGroup(g);
        return id;
      }
    });
    kinds.put(Type.DATA_STORE, new Kind() {
      Long id(Object uuid) throws Exception {
        try {
          return stores().getVersion((String) uuid, ContentConstants.VERSION_CURRENT).getId();
        } catch (DataStoreConfigNotFoundException e) {
          return null;
        }
      }

      Object read(Long id) throws Exception {
        return stores().getVersion(id, ContentConstants.VERSION_CURRENT);
      }

      Long write(Object o, Long id) throws Exception {
        PersistedDataStoreConfig d = (PersistedDataStoreConfig) o;
        d.setId(id == null ? stores().createDraft(d) : id);
        stores().createVersion(d, true);
        return d.getId();
      }
    });
    kinds.put(Type.PROCESS_MODEL_FOLDER, new Kind() {
      Long id(Object uuid) throws Exception {
        List<Object[]> rows = rows(DESIGN_SERVICE, new Long[] {AppianTypeLong.PROCESS_MODEL_FOLDER},
          new String[] {(String) uuid}, new Long[0], new Long[0]);
        return rows.isEmpty() ? null : (Long) rows.get(0)[0];
      }

      Object read(Long id) throws Exception {
        return design().getFolder(id);
      }

      Long write(Object o, Long id) throws Exception {
        return id != null ? id : design().createFolder((ProcessModelFolder) o).getId();
      }
    });
    kinds.put(Type.PROCESS_MODEL, new Kind() {
      Long id(Object uuid) throws Exception {
        Long[] ids = design().getProcessModelIdsByUuids(new String[] {(String) uuid});
        return ids == null || ids.length == 0 ? null : ids[0];
      }

      Object read(Long id) throws Exception {
        List<Object[]> rows = rows(DESIGN_SERVICE, new Long[0], new String[0],
          new Long[] {AppianTypeLong.PROCESS_MODEL}, new Long[] {id});
        return rows.isEmpty() ? null : design().getProcessModelByUuid((String) rows.get(0)[1]);
      }

      Long write(Object o, Long id) throws Exception {
        ProcessModel pm = (ProcessModel) o;
        pm.setId(id);
        return id == null ? design().createProcessModel(pm).getId() : design().publishProcessModel(pm).getId();
      }

      List<Long> all() throws Exception {
        return ids(DESIGN_SERVICE, AppianTypeLong.PROCESS_MODEL);
      }
    });
    entity(Type.TEMPO_FEED, FeedService.class);
    entity(Type.RECORD_TYPE, RecordTypeService.class);
    entity(Type.TEMPO_REPORT, TempoReportService.class);
    entity(Type.TASK_REPORT, TaskReportService.class);
    entity(Type.WEB_API, WebApiService.class);
    entity(Type.SITE, SiteTemplateService.class);
  }

  /** The objects of one type, or null if import and export can't move it. */
  Kind kind(Type<?, ?> type) {
    return kinds.get(type);
  }

  /** Every object of the engines that can refer to others, by uuid. */
  Map<String, Held> all() {
    Map<String, Held> all = new LinkedHashMap<>();
    kinds.forEach((type, kind) -> {
      try {
        for (Long id : kind.all()) {
          Object o = kind.read(id);
          if (o != null) {
            all.putIfAbsent(uuid(o).toString(), new Held(type, id, o));
          }
        }
      } catch (Exception | LinkageError e) {
        LOG.warn("Could not list the objects of type " + type + ": " + e);
      }
    });
    return all;
  }

  ServiceContext serviceContext() {
    return serviceContextProvider.get();
  }

  /** The core type id an object is known by: for content, its content class's. */
  Long typeId(Type<?, ?> type, Object o) {
    return type == Type.CONTENT ? mapping.getContentCoreType(o.getClass()).getTypeId() : type.getCoreTypeId();
  }

  /** A data type's uuid is its qualified name; a deactivated version's carries its name "name^n". */
  static Object uuid(Object o) {
    if (o instanceof Datatype && ((Datatype) o).getName().contains("^")) {
      return new QName(((Datatype) o).getNamespace(), ((Datatype) o).getName());
    }
    return o instanceof Datatype ? ((Datatype) o).getQualifiedName() : call(o, "getUuid");
  }

  static String name(Object o) {
    Object name = o instanceof Group ? ((Group) o).getGroupName() : call(o, "getName");
    return name instanceof LocaleString ? ((LocaleString) name).get(Locale.getDefault()) : String.valueOf(name);
  }

  /** Sets a field, such as the id, on an object of any class. */
  static void set(Object o, String field, Object value) {
    for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
      try {
        Field f = c.getDeclaredField(field);
        f.setAccessible(true);
        f.set(o, value);
        return;
      } catch (NoSuchFieldException e) {
        LOG.trace(field + " is not declared by " + c);
      } catch (IllegalAccessException e) {
        throw new IllegalStateException(e);
      }
    }
  }

  private static Object call(Object o, String method) {
    try {
      Method m = o.getClass().getMethod(method);
      m.trySetAccessible();
      return m.invoke(o);
    } catch (ReflectiveOperationException e) {
      throw new IllegalArgumentException(o.getClass() + " has no " + method, e);
    }
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  private void entity(Type<?, ?> type, Class<? extends EntityService> serviceClass) {
    kinds.put(type, new Kind() {
      private EntityService<Object, Long> service() {
        return ApplicationContextHolder.getBean(serviceClass);
      }

      Long id(Object uuid) {
        return service().getIdsFromUuids((String) uuid).get(uuid);
      }

      Object read(Long id) throws Exception {
        return service().get(id);
      }

      Long write(Object o, Long id) throws Exception {
        set(o, "id", id);
        if (id == null) {
          return service().create(o);
        }
        service().update(o);
        return id;
      }

      List<Long> all() {
        List<Long> ids = new ArrayList<>();
        service().getAll().forEach(o -> ids.add(((com.torneno.type.Id<Long>) o).getId()));
        return ids;
      }
    });
  }

  private <T> T bean(Class<T> c) {
    try {
      return ApplicationContextHolder.getBean(c);
    } catch (BeansException e) {
      return ServiceLocator.getService(serviceContext(), c);
    }
  }

  ContentService content() {
    return bean(ContentService.class);
  }

  private ExtendedApplicationService apps() {
    return (ExtendedApplicationService) ServiceLocator.getService(serviceContext(), "extended-application-service");
  }

  /** The type of a field bound to the current version of its data type (a list stays a list). */
  private Long current(Long typeId) {
    com.torneno.core.expr.portable.Type<?> type = com.torneno.core.expr.portable.Type.getType(typeId);
    Datatype current = type == null ? null : types().getTypeByQualifiedName(type.typeOf().getQName());
    Long id = current == null ? null : type.isListType() ? current.getList() : current.getId();
    return id == null ? typeId : id;
  }

  /** The version of a data type that a type id names. */
  Held version(Long typeId) {
    return new Held(Type.DATATYPE, typeId, types().getType(typeId));
  }

  private ExtendedTypeService types() {
    return bean(ExtendedTypeService.class);
  }

  private ExtendedGroupService groups() {
    return (ExtendedGroupService) ServiceLocator.getService(serviceContext(), "personalization-extended-group-service");
  }

  private ProcessDesignService design() {
    return bean(ProcessDesignService.class);
  }

  private DataStoreConfigRepository stores() {
    return bean(DataStoreConfigRepository.class);
  }

  private List<Long> ids(String service, Long... typeIds) {
    String[] uuids = new String[typeIds.length];
    Arrays.fill(uuids, "");
    List<Long> ids = new ArrayList<>();
    rows(service, typeIds, uuids, new Long[0], new Long[0]).forEach(r -> ids.add((Long) r[0]));
    return ids;
  }

  /** The id and uuid of each object an engine's object query finds. */
  private List<Object[]> rows(String service, Long[] typeIds, String[] uuids, Long[] idTypeIds, Long[] ids) {
    DictionarySubset found = ((AppianObjectServiceSupport) ServiceLocator.getService(serviceContext(), service))
      .getAppianObjects(typeIds, uuids, idTypeIds, ids, new Transform[0], new PagingInfo(0, -1), null, null, "id", "uuid");
    List<Object[]> rows = new ArrayList<>();
    for (Value<Dictionary> row : found.getValue()) {
      Object id = unwrap(row.getValue().getValue("id"));
      rows.add(new Object[] {id == null ? null : ((Number) id).longValue(), unwrap(row.getValue().getValue("uuid"))});
    }
    return rows;
  }

  private static Object unwrap(Object o) {
    while (o instanceof Value) {
      o = ((Value<?>) o).getValue();
    }
    return o;
  }

  /**
   * Finds, reads, creates and updates the objects of one type.
   */
  abstract static class Kind {
    /** The local id of the object with this uuid, or null if there is none. */
    abstract Long id(Object uuid) throws Exception;

    abstract Object read(Long id) throws Exception;

    /** Creates the object (no id) or updates the one with this id; gives its id. */
    abstract Long write(Object o, Long id) throws Exception;

    List<Long> all() throws Exception {
      return Collections.emptyList();
    }
  }

  /**
   * An object held by an engine.
   */
  final class Held {
    final Type<?, ?> type;
    final Long id;
    final Object object;
    final TypedUuid typedUuid;

    Held(Type<?, ?> type, Long id, Object object) {
      this.type = type;
      this.id = id;
      this.object = object;
      this.typedUuid = new TypedUuid(new IaType(typeId(type, object)), uuid(object).toString());
    }
  }
}
