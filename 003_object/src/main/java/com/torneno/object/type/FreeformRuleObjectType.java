/*
 * Supplies a test runner for a rule identified by uuid, loaded at its current version through the
 * content service. Only a rule whose preferred editor is "legacy" gets an
 * ExpressionRuleTestRunner. Any other rule yields an empty Optional, so callers must handle both
 * outcomes.
 */
package com.torneno.object.type;

import com.torneno.common.config.LegacyServiceProvider;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.object.test.AppianTestRunner;
import com.torneno.object.test.ExpressionRuleTestRunner;
import com.torneno.object.test.TestRunSupport;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.suiteapi.common.exceptions.InvalidVersionException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.exceptions.InvalidContentException;
import com.torneno.suiteapi.rules.FreeformRule;
import com.torneno.type.AppianTypeLong;
import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.Optional;
import java.util.Set;

/**
 * Provides test runs for expression rules, which are stored as "FreeformRule" content.
 */
public class FreeformRuleObjectType implements TestRunSupport {
  private static final Set<Long> TYPE_IDS = ImmutableSet.<Long> builder().add(AppianTypeLong.CONTENT_FREEFORM_RULE).build();

  private final LegacyServiceProvider legacyServiceProvider;
  private final ServiceContextProvider serviceContextProvider;

  public FreeformRuleObjectType(LegacyServiceProvider legacyServiceProvider, ServiceContextProvider serviceContextProvider) {
    this.legacyServiceProvider = legacyServiceProvider;
    this.serviceContextProvider = serviceContextProvider;
  }

  @Override
  public Optional<AppianTestRunner> getRunner(String uuid) throws PrivilegeException, ObjectNotFoundException {
    FreeformRule rule = null;
    try {
      rule = (FreeformRule)legacyServiceProvider.getContentService().getVersion(uuid, ContentConstants.VERSION_CURRENT);
    } catch (InvalidContentException | InvalidVersionException e) {// This just means it does not exist
      throw new ObjectNotFoundException(uuid, e, e.getErrorCode());
    }
    // Putting the literal first keeps this check from throwing when the preferred editor is null.
    if (rule != null && "legacy".equals(rule.getPreferredEditor())) {
      return Optional.of((new ExpressionRuleTestRunner(rule, serviceContextProvider)));
    }
    return Optional.empty();
  }

  @Override
  public Collection<Long> getTypeIds() {
      return TYPE_IDS;  
  }

}
