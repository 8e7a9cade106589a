/*
 * Finds the objects that depend on the selected datatype and returns one dictionary for each. Each
 * dictionary holds the object's id and UUID, the ids and names of its applications, the datatype
 * version names it refers to, and whether it refers to an outdated version. handle reads the first
 * selected object's id and localized name, gets the impact details from
 * DatatypeImpactAnalysisFacade, and resolves application names through ContentService. toValue
 * then turns each direct impact into a dictionary through toDictionary. Impacts of the application
 * type and impacts with no datatype-version entry are dropped.
 */
package com.torneno.object.action;

import com.torneno.core.data.Dictionary;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.server.fn.object.AppianObjectRuntimeException;
import com.torneno.core.expr.server.fn.object.ObjectPropertyName;
import com.torneno.ix.CoreTypeIxTypeMapping;
import com.torneno.ix.DatatypeImpactAnalysisDetails;
import com.torneno.ix.DatatypeImpactAnalysisFacade;
import com.torneno.object.AppianObjectSelection;
import com.torneno.object.selector.SelectContext;
import com.torneno.record.domain.RecordType;
import com.torneno.suiteapi.applications.Application;
import com.torneno.suiteapi.common.ResultList;
import com.torneno.suiteapi.common.exceptions.InvalidVersionException;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.content.exceptions.InvalidTypeMaskException;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.AppianTypeLong;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DatatypeImpactAnalysisActionHandler implements ActionHandler {

	public static String INVALID_DATATYPE = "The selected datatype id is not valid";

	@Override
	public Value<?> handle(AppianObjectSelection selection, ActionHelper helper,
			SelectContext selectContext) {

		// Only the first resulting dictionary is used; any further selected objects are ignored.
		Object[] selectionDictionaries = selection.getDictionaries(null, ObjectPropertyName.NAME_LOCALE_STRING,
				ObjectPropertyName.ID).getResults();
		if (selectionDictionaries.length == 0) {
			// The selected datatype could not be found
			throw new AppianObjectRuntimeException(INVALID_DATATYPE);
		}
		Dictionary d = (Dictionary) selectionDictionaries[0];
		// The id is wrapped twice, an outer Variant holding an inner Variant that holds the
		// Integer.
		Integer dtId = (Integer) ((Variant) ((Variant) d.get(ObjectPropertyName.ID.getParameterName())).getValue()).getValue();
		String targetDtName = (String) ((Variant) d.get(ObjectPropertyName.NAME_LOCALE_STRING.getParameterName())).getValue();
		
		CoreTypeIxTypeMapping coreTypeIxTypeMapping = selectContext.findServiceMatch(CoreTypeIxTypeMapping.class);
		DatatypeImpactAnalysisFacade dtIaFacade = selectContext.findServiceMatch(DatatypeImpactAnalysisFacade.class);
		DatatypeImpactAnalysisDetails dtIaDetails = dtIaFacade.calculateDatatypeImpacts(dtId.longValue(), targetDtName);
		ContentService cs = selectContext.findServiceMatch(ContentService.class);
		Map<Long, String> appIdToNameMapping = getAppIdToNameMapping(cs, dtIaDetails.getAppIds());
		return ReturnDictionary.returnSuccess(toValue(coreTypeIxTypeMapping, dtIaDetails, appIdToNameMapping, targetDtName));
	}

	private Value<Dictionary[]> toValue(
			CoreTypeIxTypeMapping coreTypeIxTypeMapping,
			DatatypeImpactAnalysisDetails dtIaDetails,
			Map<Long, String> appIdToNameMapping, String targetDtName) {
		
		// Copying into a HashSet collapses duplicates, and its unspecified iteration order sets
		// the order of the returned list.
		Set<TypedValue> directImpacts = Sets.newHashSet(dtIaDetails.getDirectImpacts());
		Map<TypedValue, Set<TypedValue>> iaGraph = dtIaDetails.getIaGraph();
		Map<Long, String> dtNameToIdMapping = dtIaDetails.getDtIdToNameMapping();
		Set<Long> allDtVersionsIds = dtIaDetails.getAllVersionsOfDtIds();
		Set<TypedValue> indirectReferencesThatNeedUpdate = dtIaDetails.getIndirectReferencesThatNeedUpdate();
		Map<TypedValue, Set<Long>> impactsToDtVersionMapping = dtIaDetails.getImpactsToDtVersionMapping();
		Map<TypedValue, String> impactIdToUuidMapping = dtIaDetails.getImpactsIdToUuidMapping();
		
		List<Dictionary> impacts = Lists.newArrayList();
		
		for (TypedValue impact : directImpacts) {
			Long longTypeId = impact.getInstanceType();
			
			// Filter out dependencies on Applications.
			if (!longTypeId.equals(AppianTypeLong.APPLICATION)) {
				Type type = Type.getType(longTypeId);
				TypedValue genericTypedTv = impact;
				Long id = (Long) impact.getValue();

				// Content items are looked up under the generic content item type.
				if (com.torneno.ix.Type.CONTENT.equals(coreTypeIxTypeMapping.getIxType(type, id))) {
					genericTypedTv = new TypedValue(AppianTypeLong.CONTENT_ITEM, id);
				}

				Set<Long> dtVersions = impactsToDtVersionMapping.get(genericTypedTv);
				// The graph can contain entries for types that are not dependent on datatypes, filter those out. 
				if (dtVersions != null) {
					Set<TypedValue> appTvs = iaGraph.get(impact);
					List<Integer> appsIds = getAppsIds(appTvs);
					List<String> appNames = Lists.newArrayList();
					for(Integer appId : appsIds) {
						// An application id missing from the name mapping adds a null, which keeps
						// appNames index-aligned with appsIds.
						appNames.add(appIdToNameMapping.get(Long.valueOf(appId)));
					}
					List<String> dtVersionNames = Lists.newArrayList();
					Boolean isDirectReference = true;
					// A version outside the target's versions makes this an indirect reference
					for (Long dtVersionId : dtVersions) {
						if (!allDtVersionsIds.contains(dtVersionId)) {
							isDirectReference = false;
						}
						String dtVersionName = dtNameToIdMapping.get(dtVersionId);
						// Versions with no known name are left out of dtVersionNames but still
						// counted in the direct/indirect check above.
						if (dtVersionName != null) {
							dtVersionNames.add(dtVersionName);
						}
					}
					Collections.sort(dtVersionNames); // Sort the list for a stable order

					Boolean isReferencingDeactivatedDt = false;
					if (!isDirectReference) {
						// Indirect pass through datatypes can be identified using the indirectReferencesThatNeedUpdate entry.
						if (indirectReferencesThatNeedUpdate.contains(genericTypedTv)) {
							isReferencingDeactivatedDt = true;
						}
					} else {
						// Direct references to anything other than the target version alone are outdated
						if (dtVersionNames.size() > 1 || !dtVersionNames.contains(targetDtName)) {
							isReferencingDeactivatedDt = true;
						}
					}
					Dictionary d = toDictionary(type, id, appsIds, appNames, dtVersionNames, isReferencingDeactivatedDt, impactIdToUuidMapping.get(impact));
					impacts.add(d);
				}
			}
		}
		return Type.LIST_OF_DICTIONARY.valueOf(impacts.toArray(new Dictionary[impacts.size()]));
	}
	
	/**
	 * A null set, meaning no graph entry for the impact, yields an empty list; each Long id is
	 * narrowed to int.
	 */
	private List<Integer> getAppsIds(Set<TypedValue> appTvs) {
		if (appTvs == null) {
			return Lists.newArrayList();
		}
		TypedValue[] applications = appTvs.toArray(new TypedValue[appTvs.size()]);
		List<Integer> appsIds = Lists.newArrayList();
		for (TypedValue appTv : applications){
			Integer impactId = ((Long) appTv.getValue()).intValue(); 
			appsIds.add(impactId);
		}
		return appsIds;
	}
	
	@VisibleForTesting
	Dictionary toDictionary(Type type, Long id, List<Integer> apps, List<String> appNames, List<String> dtVersionNames, Boolean isReferencingDeactivatedDt, String uuid) {
		Value idValue;
		// Record types get a RECORD_TYPE_ID value, and other impacts are wrapped in their own
		// type; in both cases the Long id is narrowed to int.
		if (RecordType.QNAME.equals(type.getQName())) {
			idValue = com.torneno.core.expr.portable.Type.RECORD_TYPE_ID
					.valueOf(id.intValue());
		} else {
			idValue = type.valueOf(id.intValue());
		}
		return new Dictionary(
				new String[] {"id", "uuid", "apps", "appNames", "dtVersions", "isReferencingDeactivatedDt"}, 
				new Value[] {
						 idValue,
						com.torneno.core.expr.portable.Type.STRING
							.valueOf(uuid),
						com.torneno.core.expr.portable.Type.LIST_OF_APPLICATION
							.valueOf(apps.toArray(new Integer[apps.size()])),
						com.torneno.core.expr.portable.Type.LIST_OF_STRING
							.valueOf(appNames.toArray(new String[appNames.size()])),
						com.torneno.core.expr.portable.Type.LIST_OF_STRING
							.valueOf(dtVersionNames.toArray(new String[dtVersionNames.size()])),
						com.torneno.core.expr.portable.Type.BOOLEAN
							.valueOf(isReferencingDeactivatedDt ? 1 : 0)
				});
	}
	
	private Map<Long, String> getAppIdToNameMapping(ContentService cs, Set<Long> appIds) {
		ResultList contentApps;
		try {
			// Loads the current versions of all application ids in one call, and rethrows the
			// checked lookup exceptions as IllegalStateException.
			contentApps = cs.getVersionsList(
					appIds.toArray(new Long[appIds.size()]), 
					ContentConstants.VERSION_CURRENT, 255); 
		} catch (InvalidTypeMaskException | InvalidVersionException e) {
			throw new IllegalStateException(e);
		}
		Map<Long, String> appIdToNameMapping = Maps.newHashMap(); 
		// Each result is cast to Application, so any other content type in the results fails with
		// ClassCastException.
		for (Object c : contentApps.getResults()) {
			Application app = (Application) c;
			appIdToNameMapping.put(app.getId(), app.getName());
		}
		
		return appIdToNameMapping;
	}

}
