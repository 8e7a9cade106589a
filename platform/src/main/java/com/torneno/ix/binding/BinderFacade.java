package com.torneno.ix.binding;

import com.torneno.ix.GlobalIdMap;
import com.torneno.ix.LocalIdMap;
import com.torneno.ix.Type;
import com.torneno.ix.TypeIxTypeResolver;
import com.torneno.ix.analysis.index.TypedUuid;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Binds objects of this system between their local ids and their uuids. Objects that are not on
 * the system are left out of each answer.
 */
public interface BinderFacade {
  /** Binds each uuid to its object's local id and core type id. */
  LocalBindingMap bind(GlobalIdMap uuids);

  /** Binds each local id to its object's uuid and core type id. */
  LocalBindingMap bind(LocalIdMap ids);

  default Set<String> getUuidsFromIds(Type<Long, ?> type, List<Long> ids) {
    LocalIdMap localIds = new LocalIdMap();
    localIds.get(type).addAll(ids);
    return bind(localIds).get(type).keySet().stream().map(Object::toString).collect(Collectors.toSet());
  }

  /** The local id of each object of the object-relationship index. */
  default Map<TypedUuid, Object> bindTypedUuids(Collection<TypedUuid> objects) {
    GlobalIdMap uuids = new GlobalIdMap();
    for (TypedUuid tu : objects) {
      Type<Object, Object> type = TypeIxTypeResolver.getIxType(tu.getIaType().getTypeId());
      if (type != null) {
        uuids.get(type).add(tu.getUuid());
      }
    }
    LocalBindingMap bound = bind(uuids);
    Map<TypedUuid, Object> ids = new HashMap<>();
    for (TypedUuid tu : objects) {
      Type<?, ?> type = TypeIxTypeResolver.getIxType(tu.getIaType().getTypeId());
      Object id = type == null ? null : bound.getLocalIds(type).get(tu.getUuid());
      if (id != null) {
        ids.put(tu, id);
      }
    }
    return ids;
  }
}
