package com.torneno.ix;

import com.torneno.suiteapi.type.TypedValue;

import java.util.Map;
import java.util.Set;

/**
 * What depends on the versions of a datatype. Impacts are typed ids; content is keyed as a
 * content item in the version mapping and the set of indirect references.
 */
public class DatatypeImpactAnalysisDetails {
  private final Set<TypedValue> directImpacts;
  private final Map<TypedValue, Set<TypedValue>> iaGraph;
  private final Set<Long> appIds;
  private final Map<Long, String> dtIdToNameMapping;
  private final Set<Long> allVersionsOfDtIds;
  private final Set<TypedValue> indirectReferencesThatNeedUpdate;
  private final Map<TypedValue, Set<Long>> impactsToDtVersionMapping;
  private final Map<TypedValue, String> impactsIdToUuidMapping;

  public DatatypeImpactAnalysisDetails(Set<TypedValue> directImpacts, Map<TypedValue, Set<TypedValue>> iaGraph,
    Set<Long> appIds, Map<Long, String> dtIdToNameMapping, Set<Long> allVersionsOfDtIds,
    Set<TypedValue> indirectReferencesThatNeedUpdate, Map<TypedValue, Set<Long>> impactsToDtVersionMapping,
    Map<TypedValue, String> impactsIdToUuidMapping) {
    this.directImpacts = directImpacts;
    this.iaGraph = iaGraph;
    this.appIds = appIds;
    this.dtIdToNameMapping = dtIdToNameMapping;
    this.allVersionsOfDtIds = allVersionsOfDtIds;
    this.indirectReferencesThatNeedUpdate = indirectReferencesThatNeedUpdate;
    this.impactsToDtVersionMapping = impactsToDtVersionMapping;
    this.impactsIdToUuidMapping = impactsIdToUuidMapping;
  }

  /** Every object that references a version, or a datatype that references one. */
  public Set<TypedValue> getDirectImpacts() {
    return directImpacts;
  }

  /** The applications that hold each impact. */
  public Map<TypedValue, Set<TypedValue>> getIaGraph() {
    return iaGraph;
  }

  public Set<Long> getAppIds() {
    return appIds;
  }

  /** The name of each datatype an impact references, by id. */
  public Map<Long, String> getDtIdToNameMapping() {
    return dtIdToNameMapping;
  }

  public Set<Long> getAllVersionsOfDtIds() {
    return allVersionsOfDtIds;
  }

  /** The impacts that reach an outdated version through another datatype. */
  public Set<TypedValue> getIndirectReferencesThatNeedUpdate() {
    return indirectReferencesThatNeedUpdate;
  }

  /** The ids of the datatypes each impact references: versions, or datatypes passing one on. */
  public Map<TypedValue, Set<Long>> getImpactsToDtVersionMapping() {
    return impactsToDtVersionMapping;
  }

  public Map<TypedValue, String> getImpactsIdToUuidMapping() {
    return impactsIdToUuidMapping;
  }
}
