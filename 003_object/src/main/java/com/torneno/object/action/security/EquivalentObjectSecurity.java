/*
 * Groups a selection of objects by the role map that actually governs them, so that objects with
 * identical security can be treated as one. getEquivalentRoleMapSets reads the maps held by the
 * RoleMapResult and merges inherited permissions into an object's role map where that applies. It
 * then buckets ids under the resulting role map and counts object types per bucket with a
 * TypeCounter. The buckets come back as EquivalentRoleMapSets in their natural order. The facades
 * inside the RoleMapResult are changed in place, both when a missing inherit flag is defaulted and
 * by the merge. Instances come only from the package-private get factory.
 */
package com.torneno.object.action.security;

import com.torneno.core.data.Dictionary;
import com.torneno.suiteapi.applications.Application;
import com.torneno.suiteapi.applications.ApplicationNotFoundException;
import com.torneno.suiteapi.applications.ApplicationService;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.AppianTypeLong;
import com.google.common.collect.ImmutableSortedSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedSet;

public final class EquivalentObjectSecurity {
  private final RoleMapResult roleMapResult;

  private EquivalentObjectSecurity(RoleMapResult roleMapResult) {
    this.roleMapResult = Objects.requireNonNull(roleMapResult);
  }

  public SortedSet<EquivalentRoleMapSet> getEquivalentRoleMapSets(ApplicationService appService) {
    Map<TypedValue, RoleMapDefinitionFacade> idToRoleMap = roleMapResult.getIdToFacadeMap();
    Map<TypedValue, RoleMapDefinitionFacade> inheritedIdToRoleMap = roleMapResult.getInheritedIdToFacadeMap();
    Map<TypedValue, String> idToPreferredEditorMap  = roleMapResult.getIdToPreferredEditor();
    Map<TypedValue, String> idToExtensionMap = roleMapResult.getIdToExtension();
    // Both maps are keyed by the facade itself, so grouping relies on the facade's equals and
    // hashCode: facades that compare equal after merging share one id set and one counter.
    Map<RoleMapDefinitionFacade, Set<TypedValue>> roleMapToIdSetMap = Maps.newHashMap();
    Map<RoleMapDefinitionFacade, TypeCounter> roleMapToTypeCounterMap = Maps.newHashMap();
    // For each object, we:
    // (1) possibly merge with any inherited role map (if doesInherit or it's a community or knowledge center),
    // (2) group ids by role map,
    // (3) keep track of type counts
    for (Map.Entry<TypedValue, RoleMapDefinitionFacade> entry : idToRoleMap.entrySet()) {
      boolean isAppPublished = false;
      TypedValue id = entry.getKey();
      Long type = id.getInstanceType();
      RoleMapDefinitionFacade roleMap = entry.getValue();
      Boolean doesInherit = roleMap.getInherit();
      // Communities and knowledge centers take the inherited role map even when their own inherit
      // flag is false.
      boolean isCommunity = Objects.equals(AppianTypeLong.COMMUNITY, type) ||
                            Objects.equals(AppianTypeLong.CONTENT_COMMUNITY, type);
      boolean isKnowledgeCenter = Objects.equals(AppianTypeLong.KNOWLEDGE_CENTER, type) ||
                                  Objects.equals(AppianTypeLong.CONTENT_KNOWLEDGE_CENTER, type);
      // Assume doesInherit = false if not yet set
      if (Objects.isNull(doesInherit)) {
        // Writing FALSE back stores the default on the facade itself, so anything that later reads
        // this facade sees an explicit value instead of null.
        roleMap.setInherit(Boolean.FALSE);
        doesInherit = Boolean.FALSE;
      }
      // The second merge argument is true only for objects that are neither communities nor
      // knowledge centers. For example, a document with inherit true passes true, while a
      // community passes false whatever its flag.
      if (doesInherit || isCommunity || isKnowledgeCenter) {
        RoleMapDefinitionFacade inheritedRoleMap = inheritedIdToRoleMap.get(id);
        // An inherited role map may not be present
        if (inheritedRoleMap != null) {
          // Warning!! roleMap "roleMap" gets modified here!
          roleMap.mergeWithInheritedRoleMap(inheritedRoleMap, !isKnowledgeCenter && !isCommunity);
        }
      }

      // The lookup has to follow the merge because the merged map is the grouping key. The outer
      // map has one entry per id, so each id is added to exactly one set.
      Set<TypedValue> idSet = roleMapToIdSetMap.get(roleMap);
      if (idSet == null) {
        idSet = Sets.newHashSet(id);
        roleMapToIdSetMap.put(roleMap, idSet);
      }
      else {
        idSet.add(id);
      }
      if (Objects.equals(AppianTypeLong.APPLICATION, type)) {
        // Only applications query the ApplicationService, and every other type records false as
        // its published flag.
        isAppPublished = isApplicationPublished((Long) id.getValue(), appService);
      }
      // The counter receives a preferred editor only for freeform rules and an extension only for
      // documents. For every other type both are null.
      getTypeCounter(roleMapToTypeCounterMap, roleMap)
          .incrementTypeCount(type,
              getPreferredEditorIfFreeformRule(idToPreferredEditorMap, id, type),
              getExtensionIfDocumentType(idToExtensionMap, id, type), isAppPublished);
    }

    // Natural order means EquivalentRoleMapSet.compareTo, and ImmutableSortedSet keeps just one of
    // any elements that compareTo treats as equal.
    ImmutableSortedSet.Builder<EquivalentRoleMapSet> sortedSetBuilder = ImmutableSortedSet.naturalOrder();
    for (Map.Entry<RoleMapDefinitionFacade, Set<TypedValue>> entry : roleMapToIdSetMap.entrySet()) {
      RoleMapDefinitionFacade facade = entry.getKey();
      Set<TypedValue> idSet = entry.getValue();
      // This is never null, because every role map put into roleMapToIdSetMap was given its
      // TypeCounter in the same loop iteration.
      Dictionary[] sortedTypeCount = roleMapToTypeCounterMap.get(facade)
          .getSortedDictionary();
      sortedSetBuilder.add(EquivalentRoleMapSet.get(facade, idSet, sortedTypeCount));
    }
    return sortedSetBuilder.build();
  }

  private String getPreferredEditorIfFreeformRule(Map<TypedValue, String> map, TypedValue id, Long type) {
    boolean isFreeformRuleType = Objects.equals(AppianTypeLong.CONTENT_FREEFORM_RULE, type);
    return getMappedString(map, id, isFreeformRuleType);
  }

  private String getExtensionIfDocumentType(Map<TypedValue, String> map, TypedValue id, Long type) {
    boolean isDocumentType = Objects.equals(AppianTypeLong.CONTENT_DOCUMENT, type) ||
                             Objects.equals(AppianTypeLong.DOCUMENT, type);
    return getMappedString(map, id, isDocumentType);
  }

  /**
   * Returns null when the map is null, when the predicate is false, or when the id has no entry.
   */
  private static String getMappedString(Map<TypedValue, String> map, TypedValue id, boolean additionalPredicate) {
    String prop = null;
    if (!Objects.isNull(map) && additionalPredicate) {
      prop = map.get(id);
    }
    return prop;
  }
  /**
   * Creates the counter on first use for a role map and reuses it for every later id in that
   * group.
   */
  private static TypeCounter getTypeCounter(Map<RoleMapDefinitionFacade, TypeCounter> map,
      RoleMapDefinitionFacade roleMap) {
    TypeCounter typeCounter = map.get(roleMap);
    if (typeCounter == null) {
      typeCounter = new TypeCounter();
      map.put(roleMap,typeCounter);
    }
    return typeCounter;
  }

  /**
   * Returns false for a null id or service, and also when the lookup throws a privilege or
   * not-found exception. Otherwise the application's own published flag is returned.
   */
  private static boolean isApplicationPublished(Long appId, ApplicationService appService) {
    if (Objects.isNull(appId) || Objects.isNull(appService)) {
      return false;
    }
    Application application;
    try {
      application = appService.getApplication(appId);
    } catch (PrivilegeException | ApplicationNotFoundException e) {
      return false;
    }
    return application.isPublished();
  }

  /* package */ static EquivalentObjectSecurity get(RoleMapResult roleMapResult) {
    return new EquivalentObjectSecurity(roleMapResult);
  }
}
