/*
 * Creates a knowledge center from a dictionary value and then subscribes the current user to it.
 * The value is cast to a community knowledge center, its name must be non-empty, and a missing
 * parent defaults to the knowledge root. Access approval, searchability and change approval are
 * then forced to fixed values, and a security entry is added. The center is saved without a
 * unique-name check. Only after that does subscribeToKC run with the new id, so a failed
 * subscription leaves the center created but raises a runtime exception.
 */
package com.torneno.object.action.create;

import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.server.fn.object.AppianObjectRuntimeException;
import com.torneno.object.exceptions.AppianObjectActionException;
import com.torneno.object.selector.SelectContext;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.collaboration.KnowledgeCenterService;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.common.exceptions.InvalidKnowledgeCenterException;
import com.torneno.suiteapi.common.exceptions.InvalidUserException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.knowledge.CommunityKnowledgeCenter;
import com.torneno.type.AppianTypeLong;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.beans.IntrospectionException;

public class KnowledgeCenterCreateHandler implements CreateHandler {

  @VisibleForTesting
  protected static final String NAME_CANNOT_BE_NULL_OR_EMPTY = "Knowledge Center name cannot be null or empty";

  private final ContentCreateHelper contentCreateHelper;

  public KnowledgeCenterCreateHandler(ContentCreateHelper contentCreateHelper) {
    this.contentCreateHelper = contentCreateHelper;
  }

  @Override
  public ObjectSaveResult create(Value<?> value, SelectContext selectContext) throws AppianObjectActionException {
    CommunityKnowledgeCenter newKC = null;
    try {
      // Reflection failures during the cast become an unchecked runtime exception with the same
      // message the folder handler uses.
      newKC = (CommunityKnowledgeCenter) value.cast(selectContext.getServiceContext(), CommunityKnowledgeCenter.class);
    } catch (InstantiationException | IllegalAccessException | IntrospectionException e) {
      throw new AppianObjectRuntimeException("Invalid dictionary passed in", e);
    }

    Preconditions.checkArgument(!Strings.isNullOrEmpty(newKC.getName()), NAME_CANNOT_BE_NULL_OR_EMPTY);

    // Only a null parent is replaced here; unlike the document folder handler, a community-root
    // parent is kept as given.
    if (newKC.getParent() == null) {
      newKC.setParent(ContentConstants.KNOWLEDGE_ROOT);
    }

    // These three settings overwrite whatever the input dictionary supplied, so callers cannot
    // choose them.
    newKC.setRequiresAccessApproval(true);
    newKC.setSearchable(true);
    newKC.setChangesRequireApproval(Boolean.FALSE);

    newKC.addSecurity(1);
    ContentService contentService = selectContext.findServiceMatch(ContentService.class);
    // The returned id is needed both for the subscription and for the result, so the subscription
    // must follow the save.
    Long createKcResult = contentCreateHelper.createContentWithoutUniqueNameCheck(contentService, newKC);

    subscribeToKC(selectContext.getServiceContext(), createKcResult);
    return new ObjectSaveResult(AppianTypeLong.KNOWLEDGE_CENTER, createKcResult);
  }

  /**
   * Uses the service locator with the request's service context instead of looking the service up
   * through the select context. All three subscription failures become the same runtime exception.
   */
  private void subscribeToKC(ServiceContext sc, Long id) throws AppianObjectActionException {
    KnowledgeCenterService knowledgeCenterService = ServiceLocator.getKnowledgeCenterService(sc);
    try {
      knowledgeCenterService.subscribeKnowledgeCenter(id);
    } catch (PrivilegeException | InvalidUserException | InvalidKnowledgeCenterException e) {
      throw new AppianObjectRuntimeException("An unexpected error occurred while subscribing to the knowledge center",
          e);
    }
  }
}
