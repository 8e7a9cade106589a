package com.torneno.suiteapi.collaboration;

import com.torneno.suiteapi.common.exceptions.InvalidKnowledgeCenterException;
import com.torneno.suiteapi.common.exceptions.InvalidUserException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;

/**
 * The knowledge centers of the content engine and their subscriptions.
 */
public interface KnowledgeCenterService {
  void subscribeKnowledgeCenter(Long knowledgeCenterId) throws PrivilegeException, InvalidUserException,
      InvalidKnowledgeCenterException;
}
