package com.torneno.ix.binding;

import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.ix.GlobalIdMap;
import com.torneno.ix.Type;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.common.ServiceLocator;

import java.util.HashMap;
import java.util.Map;

/**
 * Gives the binding service of each object type, which finds objects' ids from their uuids.
 */
public class BindingServiceManager {
  /**
   * Takes where the platform's services run; the binding itself is done by the
   * {@link BinderFacade} bean, so neither is kept.
   */
  public BindingServiceManager(ServiceLocator.ServiceManager serviceManager, ServiceContext serviceContext) {
  }

  /** The binding service of the type with this key, such as "processModelFolder". */
  public BindingService getBindingService(String typeKey) {
    @SuppressWarnings("unchecked")
    Type<Long, String> type = (Type<Long, String>) Type.ALL_TYPES.stream()
      .filter(t -> t.getKey().equals(typeKey) && t.getIdClass() == Long.class).findFirst()
      .orElseThrow(() -> new IllegalArgumentException("No object type with numeric ids " + typeKey));
    return uuidsByKey -> {
      GlobalIdMap uuids = new GlobalIdMap();
      for (String uuid : uuidsByKey.get(typeKey)) {
        uuids.get(type).add(uuid);
      }
      LocalBindingMap bound = ApplicationContextHolder.getBean(BinderFacade.class).bind(uuids);
      Map<String, Long[]> ids = new HashMap<>();
      ids.put(typeKey, bound.getLocalIds(type).values().toArray(new Long[0]));
      return ids;
    };
  }

  /**
   * Finds the ids of objects of one type.
   */
  public interface BindingService {
    /** The ids of the objects whose uuids the map holds under this service's type key. */
    Map<String, Long[]> find(Map<String, String[]> uuidsByTypeKey);
  }
}
