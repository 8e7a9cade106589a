/*
 * Answers the dependents action for a selection of objects by reading each selected object's id,
 * uuid and type and asking the relationships service which objects depend on them, optionally
 * filtered by type. The graph calculator turns those impacts into edges, and the source vertex of
 * each edge is mapped from typed uuid to id. Only dependents found in that mapping are listed. For
 * those dependents the handler also fetches their own dependent counts and, when the facade names
 * an application, the service's existsDependency answer for that application. The result is one
 * parent dictionary per impacts entry, each carrying at most a batch of child dictionaries.
 */
package com.torneno.object.action;

import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.server.fn.object.ObjectActionName;
import com.torneno.core.expr.server.fn.object.ObjectPropertyName;
import com.torneno.ix.analysis.index.IaType;
import com.torneno.ix.analysis.index.ObjectImpacts;
import com.torneno.ix.analysis.index.ObjectRelationshipsService;
import com.torneno.ix.analysis.index.Relationship;
import com.torneno.ix.analysis.index.TypedUuid;
import com.torneno.ix.graph.Edge;
import com.torneno.ix.graph.GraphCalculator;
import com.torneno.ix.graph.Vertex;
import com.torneno.object.AppianObjectSelection;
import com.torneno.object.selector.SelectContext;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class DependentsActionHandler implements ActionHandlerWithName {
	protected static String BATCH_SIZE = "batchSize";
	protected static String TYPE_FILTER = "typeFilters";

	private final ObjectRelationshipsService ors;
	private final GraphCalculator graphCalculator;
    
	public DependentsActionHandler(ObjectRelationshipsService ors, GraphCalculator graphCalculator) {
		this.ors = ors;
		this.graphCalculator = graphCalculator;
	}

	@Override
	public ObjectActionName getActionName() {
		return ObjectActionName.DEPENDENTS;
	}

	@Override
	public Value<?> handle(AppianObjectSelection selection, ActionHelper helper, SelectContext selectContext) {
        // The first argument is passed as null, and only id, uuid and type are requested, which is
        // all the facade needs.
        Object[] selectionDictionaries = selection.getDictionaries(null, ObjectPropertyName.ID, ObjectPropertyName.UUID, ObjectPropertyName.TYPE).getResults();
        // An empty selection returns an empty list before the facade is built or any service is
        // queried.
        if(selectionDictionaries.length == 0) {
            return Type.LIST_OF_DICTIONARY.valueOf(new Dictionary[0]);
        }

        // The facade supplies everything used below: the typed uuids and their ids, the type
        // filters, the batch size and the optional application uuid.
        ImpactAnalysisFacade iaFacade = ImpactAnalysisFacade.builder().build(selectionDictionaries, helper);

		Map<TypedUuid, ObjectImpacts> impacts = getFilteredImpacts(iaFacade.getObjectTus(), iaFacade.getIaTypeFilters());
		Set<Edge> impactsEdges = graphCalculator.getImpactEdges(impacts);
		// Only ids for the from side of each impact edge are collected. A dependent missing here
		// is skipped in getDependentsList.
		Map<TypedUuid, Value> impactsUuidToId = getImpactsUuidToIdMapping(impactsEdges);
		
		// If no dependent resolved to an id, the relationships service is not queried, and each
		// parent still gets an entry with no dependents.
		// The counts are queried with exactly the id-mapped uuids, because the dependents loop
		// looks up a count for each of those uuids and unboxes it.
		Map<TypedUuid, Long> impactImpactsCount = impactsUuidToId.isEmpty()
				? Maps.<TypedUuid, Long>newHashMap()
				: ors.getCountOfImpacts(impactsUuidToId.keySet());

        TypedUuid applicationTu = iaFacade.getApplicationTu();
		// When this stays null, every listed dependent is reported as not in the application.
		Map<TypedUuid, Boolean> inAppMapping = null;
		// The lookup runs only when an application was given and at least one dependent has an id.
		if(applicationTu != null && !impactsUuidToId.isEmpty()) {
			inAppMapping = ors.existsDependency(applicationTu, impactsUuidToId.keySet());
		}
        
		Locale locale = selectContext.getServiceContext().getLocale();
        
		Map<TypedUuid, Value> objectTusToIds = iaFacade.getObjectTusToIds();
		List<Dictionary> parentsList = Lists.newArrayListWithExpectedSize(impacts.size());
		// One parent is produced per key of the impacts map, following that map's iteration order.
		for(Map.Entry<TypedUuid, ObjectImpacts> impactsEntry : impacts.entrySet()) {
			ObjectImpacts oi = impactsEntry.getValue();
			List<Dictionary> dependentsList = getDependentsList(locale, oi, impactsUuidToId, impactImpactsCount, iaFacade.getBatchSize(), inAppMapping);
			
			int numChildren = dependentsList.size();
			boolean parentHasDependents = numChildren > 0;
			// The parent's flag and count come from the listed dependents, after the batch cap and
			// id filtering, not from the full impact set.
			Dictionary parent = ImpactAnalysisFacade.buildParentDictionary(objectTusToIds.get(impactsEntry.getKey()),
                    oi.getUuid(), parentHasDependents, numChildren, dependentsList.toArray(new Dictionary[dependentsList.size()]));
			parentsList.add(parent);
		}
        return Type.LIST_OF_DICTIONARY.valueOf(parentsList.toArray(new Dictionary[parentsList.size()]));
	}

    private static Map<TypedUuid, Value> getImpactsUuidToIdMapping(Set<Edge> impacts) {
        Map<TypedUuid, Value> impactsUuidToId = Maps.newHashMap();
		for(Edge impactEdge : impacts) {
			Vertex impactVertex = impactEdge.getFrom();
            ImpactAnalysisFacade.addObjectToMap(impactsUuidToId, impactVertex);
		}
        return impactsUuidToId;
    }

    /**
     * An empty filter set means no filtering, so the unfiltered query is used.
     */
    private Map<TypedUuid, ObjectImpacts> getFilteredImpacts(Set<TypedUuid> objectTus, Set<IaType> typeFilters) {
        if(typeFilters.isEmpty()) {
        	return ors.getImpacts(objectTus);
        }
        return ors.getImpactsFiltered(objectTus, typeFilters);
    }

    /**
     * Builds child dictionaries for one parent's dependents in the order getAllTypedUuids returns
     * them. The batch counter also counts uuids that are later skipped for having no id. For
     * example, with batchSize 2, the third uuid finds objectCount 3 > 2 and stops, so at most two
     * uuids are examined and fewer than two may be listed.
     */
    private List<Dictionary> getDependentsList(Locale locale, ObjectImpacts oi, Map<TypedUuid, Value> impactsUuidToId,
			Map<TypedUuid, Long> impactImpactsCount, Integer batchSize, Map<TypedUuid, Boolean> inAppMapping) {
		List<Dictionary> dependentsList = Lists.newArrayList();
		int objectCount = 1;
		for(TypedUuid impactUuid : oi.getAllTypedUuids()) {
			// -1 is unlimited
			if(objectCount > batchSize && batchSize != -1) {
				break;
			}
			objectCount++;
			Value impactId = impactsUuidToId.get(impactUuid);
			if(impactId == null) {
                continue;
            }
			// A count exists for every uuid that has an id, because the counts were queried with
			// exactly those keys.
			int numImpactChildren = impactImpactsCount.get(impactUuid).intValue();
			boolean hasDependents = numImpactChildren > 0;
			Set<Relationship> relationships = oi.getRelationshipsForTypedUuid(impactUuid);
			// The tree set sorts the localized breadcrumb texts and drops duplicates across
			// relationships.
			Set<String> breadcrumbs = Sets.newTreeSet();
			for(Relationship relationship : relationships) {
				breadcrumbs.add(relationship.getBreadcrumbs().getText(locale));
			}
			boolean inApp = (inAppMapping != null) ? inAppMapping.get(impactUuid) : false;
            Dictionary impactDic = ImpactAnalysisFacade.buildChildDictionary(impactId, impactUuid.getUuid(),
					hasDependents, numImpactChildren, breadcrumbs, inApp);
			dependentsList.add(impactDic);
		}
		return dependentsList;
	}
}
