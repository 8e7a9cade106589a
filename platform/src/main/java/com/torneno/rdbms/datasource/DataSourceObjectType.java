/*
 * Registers data sources as an entity-backed object type. It wires the data source service, its
 * reference class and a shared dictionary transformer into the common entity base.
 */
package com.torneno.rdbms.datasource;

import com.torneno.core.expr.portable.Type;
import com.torneno.object.query.EntityObjectTypeBaseImpl;
import com.torneno.object.query.ObjectQuerySpringConfig;
import com.torneno.object.transform.EntityRoleHelper;
import com.torneno.object.transform.PropertiesToDictionaryTransformer;
import com.torneno.security.user.service.UserService;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.type.AppianTypeLong;
import com.torneno.type.refs.Ref;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.LinkedHashSet;

/**
 * The entity-backed object type of data sources. Data sources have no roles, so every CAN_*
 * property is false.
 */
public class DataSourceObjectType extends EntityObjectTypeBaseImpl {
  /**
   * Built once and shared by every instance. It sets the icon path, edit links under "/design" and
   * the key "dataSource". Its EntityRoleHelper gets an empty role set and null for its other four
   * arguments.
   */
  private static final PropertiesToDictionaryTransformer TRANSFORMER = new PropertiesToDictionaryTransformer(
      Type.DATA_SOURCE, "/applications/img/obj_data_source40px.png",
      new PropertiesToDictionaryTransformer.DefaultEditLinkBuilder("/design"), "dataSource",
      new EntityRoleHelper(new LinkedHashSet<>(), null, null, null, null)) {
  };

  /**
   * The service context provider is not needed: the retrievers run in the caller's context.
   */
  public DataSourceObjectType(DataSourceService dataSourceService, TypeService typeService, UserService userService,
      ServiceContextProvider serviceContextProvider) {
    // The arguments are the service, DataSourceRefImpl as the only reference class, the shared
    // transformer, the type and user services, the key "dataSource", the data source type id, an
    // empty set and the common filter visitor.
    super(dataSourceService, ImmutableList.<Class<? extends Ref<?, ?>>> of(DataSourceRefImpl.class), TRANSFORMER,
        typeService, userService, ImmutableSet.of("dataSource"), ImmutableSet.of(AppianTypeLong.DATA_SOURCE),
        ImmutableSet.of(), ObjectQuerySpringConfig.FILTER_VISITOR_COMMON);
  }
}
