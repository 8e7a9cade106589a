package com.torneno.ix;

import com.torneno.applications.adapter.ApplicationAssociatedObject;
import com.torneno.applications.adapter.ApplicationPagingConfig;
import com.torneno.applications.adapter.ApplicationPagingResult;
import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.ix.binding.BinderFacade;
import com.torneno.ix.binding.LocalBindingMap;
import com.torneno.services.ServiceContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Lists the objects an application references but does not hold.
 */
public class MissingReferencesFacade {
  /** The types that count as missing references: those with numeric ids, but applications. */
  public Set<Type<?, ?>> getMissingReferencesTypes() {
    return Type.ALL_TYPES.stream().filter(t -> t.getIdClass() == Long.class && t != Type.APPLICATION)
      .collect(Collectors.toSet());
  }

  /** A page of the objects of these types among the ids, as application object rows. */
  public ApplicationPagingResult<ApplicationAssociatedObject> getAppianObjectsPage(LocalIdMap ids,
    Set<Type<?, ?>> types, ApplicationPagingConfig pagingConfig, ServiceContext serviceContext) {
    LocalBindingMap bound = ApplicationContextHolder.getBean(BinderFacade.class).bind(ids);
    List<ApplicationAssociatedObject> rows = new ArrayList<>();
    for (Type<?, ?> type : types) {
      bound.get(type).forEach((uuid, typeId) -> rows.add(new ApplicationAssociatedObject(typeId,
        ((Long) bound.getLocalIds(type).get(uuid)).intValue(), uuid.toString())));
    }
    return pagingConfig.page(rows);
  }
}
