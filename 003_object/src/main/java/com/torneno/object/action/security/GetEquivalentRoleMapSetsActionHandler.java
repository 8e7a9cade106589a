/*
 * Serves the action that reports which selected objects share identical security. handle loads the
 * ids of every selected object and asks ConsolidatedSecurityService for their
 * EquivalentObjectSecurity. It then groups them through the ApplicationService supplied by
 * LegacyServiceProvider. The sorted groups are flattened into a dictionary of three parallel
 * lists: role maps, id sets and type counts.
 */
package com.torneno.object.action.security;

import com.torneno.common.config.LegacyServiceProvider;
import com.torneno.core.API;
import com.torneno.core.data.Dictionary;
import com.torneno.core.data.DictionaryBuilder;
import com.torneno.core.data.Record;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.server.fn.object.ObjectActionName;
import com.torneno.core.expr.server.fn.object.ObjectPropertyName;
import com.torneno.object.AppianObjectListFacade;
import com.torneno.object.AppianObjectSelection;
import com.torneno.object.action.ActionHandlerWithName;
import com.torneno.object.action.ActionHelper;
import com.torneno.object.selector.SelectContext;
import com.torneno.suiteapi.common.ResultPage;
import com.torneno.suiteapi.common.paging.PagingInfo;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.cdt.RoleMapDefinition;

import java.util.List;
import java.util.Set;
import java.util.SortedSet;

public final class GetEquivalentRoleMapSetsActionHandler implements ActionHandlerWithName {
  private static final String ID_SET_KEY = "idSet";
  private static final String ROLE_MAP_KEY = "roleMap";
  private static final String COUNTER_KEY = "count";
  private static PagingInfo PAGING_INFO_ALL = new PagingInfo(1,-1);
  /**
   * Resolved on the first call to handle and then reused by later calls.
   */
  private static Type RoleMapDefinitionListType = null;
  private final ConsolidatedSecurityService consolidatedSecurityService;
  private final LegacyServiceProvider legacyServiceProvider;

  public GetEquivalentRoleMapSetsActionHandler(ConsolidatedSecurityService consolidatedSecurityService,
      LegacyServiceProvider legaServiceProvider) {
    this.consolidatedSecurityService = consolidatedSecurityService;
    this.legacyServiceProvider = legaServiceProvider;
  }

  @Override
  public Value<?> handle(AppianObjectSelection selection, ActionHelper actionHelper, SelectContext selectContext) {
    ResultPage resultPage = selection.getDictionaries(PAGING_INFO_ALL, ObjectPropertyName.ID);
    // The page results are cast to Dictionary[] so the facade can extract each object's identifier
    // as a TypedValue.
    AppianObjectListFacade objectList = AppianObjectListFacade.wrap((Dictionary[]) resultPage.getResults());
    List<TypedValue> identifiers = objectList.getIdentifierTvs();
    SortedSet<EquivalentRoleMapSet> equivalentSets =
        consolidatedSecurityService.getEquivalentObjectSecurity(identifiers).getEquivalentRoleMapSets(
            legacyServiceProvider.getApplicationService());
    // The three arrays are parallel: index i in each describes the same group, filled in the
    // sorted set's order, so larger groups come first. An empty selection produces three empty
    // lists.
    int size = equivalentSets.size();
    Record[] roleMaps = new Record[size];
    Variant[] idSets = new Variant[size];
    Variant[] counterSets = new Variant[size];
    int idSetsIndex = 0;
    for (EquivalentRoleMapSet equivalentSet : equivalentSets) {
      // The role map record is taken by unwrapping the facade's value twice.
      roleMaps[idSetsIndex] = (Record)equivalentSet.getFacade().getValue().getValue();
      Set<TypedValue> equivalentSetIdentifiers = equivalentSet.getIdentifiers();
      Variant[] variantList = new Variant[equivalentSetIdentifiers.size()];
      int index = 0;
      for (TypedValue tv : equivalentSetIdentifiers) {
        variantList[index++] = new Variant(API.typedValueToValue(tv));
      }
      // Each group's ids become a list of variants, and each variant holds one id converted by
      // API.typedValueToValue.
      idSets[idSetsIndex] = new Variant(Type.LIST_OF_VARIANT.valueOf(variantList));
      counterSets[idSetsIndex] = new Variant(Type.LIST_OF_DICTIONARY.valueOf(equivalentSet.getSortedTypeCounts()));
      idSetsIndex++;
    }
    if (RoleMapDefinitionListType == null) {
      RoleMapDefinitionListType = Type.getType(RoleMapDefinition.QNAME).listOf();
    }
    // The output keys roleMap, idSet and count line up by index.
    return DictionaryBuilder.builder().put(ROLE_MAP_KEY,RoleMapDefinitionListType.valueOf(roleMaps))
        .put(ID_SET_KEY, Type.LIST_OF_VARIANT.valueOf(idSets))
        .put(COUNTER_KEY,Type.LIST_OF_VARIANT.valueOf(counterSets)).buildValue();
  }

  @Override
  public ObjectActionName getActionName() {
    return ObjectActionName.GET_EQUIVALENT_ROLE_MAP_SETS;
  }
}
