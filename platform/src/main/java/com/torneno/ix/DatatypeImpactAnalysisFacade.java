/*
 * Works out what references the versions of a datatype, and which applications hold those objects.
 * Version ids are bound to typed uuids, and the relationship index gives their direct referrers.
 * Referrers that are themselves datatypes pass the reference on to their own referrers, one level
 * further. Every referrer is then bound to an id, its applications are looked up and bound, and
 * the results are keyed as typed values.
 */
package com.torneno.ix;

import com.torneno.ix.analysis.index.IaType;
import com.torneno.ix.analysis.index.ObjectImpacts;
import com.torneno.ix.analysis.index.ObjectRelationshipsService;
import com.torneno.ix.analysis.index.TypedUuid;
import com.torneno.ix.binding.BinderFacade;
import com.torneno.ix.binding.LocalBindingMap;
import com.torneno.suiteapi.type.Datatype;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.AppianTypeLong;
import com.torneno.type.ExtendedTypeService;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Finds what depends on the versions of a datatype, directly or through another datatype, and
 * the applications that hold those objects.
 */
public class DatatypeImpactAnalysisFacade {
  private final ObjectRelationshipsService objectRelationshipsService;
  private final BinderFacade binderFacade;
  private final ExtendedTypeService extendedTypeService;

  public DatatypeImpactAnalysisFacade(ObjectRelationshipsService objectRelationshipsService,
    BinderFacade binderFacade, ExtendedTypeService extendedTypeService) {
    this.objectRelationshipsService = objectRelationshipsService;
    this.binderFacade = binderFacade;
    this.extendedTypeService = extendedTypeService;
  }

  /**
   * @param datatypeId a version of the datatype
   * @param datatypeName the name of its current version; references to other versions are outdated
   */
  public DatatypeImpactAnalysisDetails calculateDatatypeImpacts(Long datatypeId, String datatypeName) {
    Map<Long, String> versionNames = new HashMap<>();
    for (Datatype version : extendedTypeService.getDatatypeVersions(datatypeId)) {
      versionNames.put(version.getId(), version.getName());
    }
    LocalIdMap versionIds = new LocalIdMap();
    versionIds.get(Type.DATATYPE).addAll(versionNames.keySet());
    LocalBindingMap bound = binderFacade.bind(versionIds);
    Map<TypedUuid, Long> versions = new HashMap<>();
    // Maps each version's typed uuid back to its local id, so that references can be recorded as
    // version ids.
    bound.get(Type.DATATYPE).forEach((uuid, typeId) -> versions.put(
      new TypedUuid(new IaType(typeId), uuid.toString()), (Long) bound.getLocalIds(Type.DATATYPE).get(uuid)));

    Map<TypedUuid, Set<Long>> references = new HashMap<>();
    // references maps each direct referrer to the ids of the versions it references.
    objectRelationshipsService.getImpacts(versions.keySet()).forEach((version, impacts) -> impacts.getAllTypedUuids()
      .forEach(tu -> references.computeIfAbsent(tu, k -> new HashSet<>()).add(versions.get(version))));
    // Datatypes among the referrers, other than the versions themselves, pass the reference on.
    Map<TypedUuid, Object> passingOn = binderFacade.bindTypedUuids(references.keySet().stream()
      .filter(tu -> ixType(tu) == Type.DATATYPE && !versions.containsKey(tu)).collect(Collectors.toSet()));
    Set<TypedUuid> needUpdate = new HashSet<>();
    objectRelationshipsService.getImpacts(passingOn.keySet()).forEach((datatype, impacts) -> {
      // The filter keeps only version ids, because a passing-on datatype can already hold another
      // passing-on datatype's id from this loop. Example: if it references versions 10 and 11 and
      // only 11 is named datatypeName, it is outdated because of 10, and all its referrers need an
      // update.
      boolean outdated = references.get(datatype).stream().filter(versionNames::containsKey)
        .anyMatch(id -> !datatypeName.equals(versionNames.get(id)));
      for (TypedUuid tu : impacts.getAllTypedUuids()) {
        // Indirect referrers record the passing-on datatype's id rather than a version id, so
        // dtNames also names the passing-on datatypes.
        references.computeIfAbsent(tu, k -> new HashSet<>()).add((Long) passingOn.get(datatype));
        if (outdated) {
          needUpdate.add(tu);
        }
      }
    });

    Map<Long, String> dtNames = new HashMap<>(versionNames);
    passingOn.values().forEach(id -> dtNames.put((Long) id, extendedTypeService.getType((Long) id).getName()));

    Map<TypedUuid, Object> impactIds = binderFacade.bindTypedUuids(references.keySet());
    // The index, filtered to applications, gives the applications linked to each referrer.
    Map<TypedUuid, ObjectImpacts> applications = objectRelationshipsService.getImpactsFiltered(impactIds.keySet(),
      Collections.singleton(IaType.APPLICATION));
    Map<TypedUuid, Object> appIds = binderFacade.bindTypedUuids(applications.values().stream()
      .flatMap(a -> a.getAllTypedUuids().stream()).collect(Collectors.toSet()));
    Set<TypedValue> directImpacts = new HashSet<>();
    Map<TypedValue, Set<TypedValue>> iaGraph = new HashMap<>();
    Set<TypedValue> indirectNeedingUpdate = new HashSet<>();
    Map<TypedValue, Set<Long>> impactVersions = new HashMap<>();
    Map<TypedValue, String> impactUuids = new HashMap<>();
    impactIds.forEach((tu, id) -> {
      TypedValue impact = new TypedValue(tu.getIaType().getTypeId(), id);
      // Content is keyed as a content item in the version mapping and in the needing-update set,
      // while directImpacts, impactUuids and iaGraph use the referrer's own type id.
      TypedValue keyed = ixType(tu) == Type.CONTENT ? new TypedValue(AppianTypeLong.CONTENT_ITEM, id) : impact;
      directImpacts.add(impact);
      impactUuids.put(impact, tu.getUuid());
      impactVersions.put(keyed, references.get(tu));
      if (needUpdate.contains(tu)) {
        indirectNeedingUpdate.add(keyed);
      }
      if (applications.containsKey(tu)) {
        // Applications whose typed uuids didn't bind are dropped from the referrer's set.
        iaGraph.put(impact, applications.get(tu).getAllTypedUuids().stream().filter(appIds::containsKey)
          .map(app -> new TypedValue(AppianTypeLong.APPLICATION, appIds.get(app))).collect(Collectors.toSet()));
      }
    });
    Set<Long> allAppIds = appIds.values().stream().map(Long.class::cast).collect(Collectors.toSet());
    // allVersionsOfDtIds is the set of version ids; directImpacts holds the indirect referrers as
    // well.
    return new DatatypeImpactAnalysisDetails(directImpacts, iaGraph, allAppIds, dtNames, versionNames.keySet(),
      indirectNeedingUpdate, impactVersions, impactUuids);
  }

  private static Type<?, ?> ixType(TypedUuid tu) {
    return TypeIxTypeResolver.getIxType(tu.getIaType().getTypeId());
  }
}
