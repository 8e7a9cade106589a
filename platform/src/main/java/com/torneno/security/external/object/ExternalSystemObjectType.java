/*
 * Registers external systems as an entity-backed object type in the object query layer. The
 * constructor hands the base class the external system service, the one reference class this type
 * answers to, a shared transformer, the key "externalSystem" and the type id that picks out the
 * type. The class adds no behaviour of its own beyond these settings.
 */
package com.torneno.security.external.object;

import com.torneno.core.expr.portable.Type;
import com.torneno.object.query.EntityObjectTypeBaseImpl;
import com.torneno.object.query.ObjectQuerySpringConfig;
import com.torneno.object.transform.EntityRoleHelper;
import com.torneno.object.transform.PropertiesToDictionaryTransformer;
import com.torneno.security.external.ExternalSystemRefImpl;
import com.torneno.security.external.service.ExternalSystemService;
import com.torneno.security.user.service.UserService;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.type.AppianTypeLong;
import com.torneno.type.refs.Ref;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.LinkedHashSet;

/**
 * The entity-backed object type of external systems. External systems have no roles, so every
 * CAN_* property is false.
 */
public class ExternalSystemObjectType extends EntityObjectTypeBaseImpl {
  /**
   * Shared by every instance. It turns properties into dictionaries using the external system type
   * id, the 40px icon, edit links under "/design" and the key "externalSystem". Its role helper
   * gets an empty role set, matching the empty roles of ExternalSystem.
   */
  private static final PropertiesToDictionaryTransformer TRANSFORMER = new PropertiesToDictionaryTransformer(
      Type.EXTERNAL_SYSTEM_ID, "/applications/img/obj_external_system40px.png",
      new PropertiesToDictionaryTransformer.DefaultEditLinkBuilder("/design"), "externalSystem",
      new EntityRoleHelper(new LinkedHashSet<>(), null, null, null, null)) {
  };

  /**
   * The service context provider is not needed: the retrievers run in the caller's context.
   */
  public ExternalSystemObjectType(ExternalSystemService externalSystemService, TypeService typeService,
      UserService userService, ServiceContextProvider serviceContextProvider) {
    // The service context provider is not passed on. The empty set and the common filter visitor
    // go to the base unchanged.
    super(externalSystemService, ImmutableList.<Class<? extends Ref<?, ?>>> of(ExternalSystemRefImpl.class), TRANSFORMER,
        typeService, userService, ImmutableSet.of("externalSystem"), ImmutableSet.of(AppianTypeLong.EXTERNAL_SYSTEM_ID),
        ImmutableSet.of(), ObjectQuerySpringConfig.FILTER_VISITOR_COMMON);
  }
}
