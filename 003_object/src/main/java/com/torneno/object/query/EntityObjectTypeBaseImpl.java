/*
 * Base object type that builds a property retriever either from references alone or, when criteria
 * are given, through a query. On the query path the references become uuid and id filters
 * restricted to this type's type ids, and these are ANDed with the caller's criteria. The result
 * is passed with the valid type filters and the sanitizing visitor to EntityPropertyCriteria. Type
 * ids combine the ids given directly with ids looked up from qualified names, computed on first
 * use and cached.
 */
package com.torneno.object.query;

import com.torneno.common.query.Criteria;
import com.torneno.common.query.TypedValueQuery;
import com.torneno.object.AppianObjectEntityService;
import com.torneno.object.EntityPropertyCriteria;
import com.torneno.object.EntityPropertyRetriever;
import com.torneno.object.EntityPropertyRetrieverCriteriaImpl;
import com.torneno.object.EntityPropertyRetrieverRefImpl;
import com.torneno.object.IdsAndUuids;
import com.torneno.object.transform.PropertiesToDictionaryTransformer;
import com.torneno.security.user.service.UserService;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.AppianTypeLong;
import com.torneno.type.refs.Ref;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.xml.namespace.QName;

public class EntityObjectTypeBaseImpl implements EntityObjectType {

    protected final AppianObjectEntityService appianObjectEntityService;
    protected final Collection<Class<? extends Ref<?, ?>>> refClasses;
    protected final PropertiesToDictionaryTransformer propertiesToDictionaryTransformer;
    protected final TypeService typeService;
    /**
     * Type ids supplied directly; selectionCriteria uses only these to type the id filters, while
     * its typeId filter uses the combined set.
     */
    private final Set<Long> typeIds;
    /**
     * Qualified type names, resolved to ids through typeService the first time getTypeIds0 runs.
     */
    private final Set<QName> typeQNames;
    private final Set<String> validObjectTypeFilters;
    protected final UserService userService;
    protected final EntityFilterSanitizingVisitor sanitizingVisitor;
    /**
     * Cache of typeIds plus the ids resolved from typeQNames; it stays null until the first
     * getTypeIds0 call.
     */
    private Set<Long> calculatedTypeIds;

    public EntityObjectTypeBaseImpl(AppianObjectEntityService appianObjectEntityService, Collection<Class<? extends Ref<?, ?>>> refClasses,
                                    PropertiesToDictionaryTransformer propertiesToDictionaryTransformer, TypeService typeService,
                                    UserService userService, Set<String> validObjectTypeFilters, Set<Long> typeIds, Set<QName> typeQNames,
                                    EntityFilterSanitizingVisitor sanitizingVisitor)
    {
        this.appianObjectEntityService = appianObjectEntityService;
        this.refClasses = refClasses;
        this.propertiesToDictionaryTransformer = propertiesToDictionaryTransformer;
        this.typeService = typeService;
        this.userService = userService;
        this.validObjectTypeFilters = validObjectTypeFilters;
        this.typeIds = typeIds;
        this.typeQNames = typeQNames;
        this.sanitizingVisitor = sanitizingVisitor;
    }

    @Override
    public Collection<Long> getTypeIds()
    {
        return getTypeIds0();
    }

    /**
     * Builds into a temporary set and assigns the field only at the end, so a failed lookup leaves
     * the cache null and the next call tries again.
     */
    private Set<Long> getTypeIds0()
    {
        // Lazily combines the given type ids with the ids resolved from the qualified names
        if (calculatedTypeIds == null)
        {
            Set<Long> tempCalculatedTypeIds = Sets.newHashSet(typeIds);
            for (QName qName : typeQNames) {
                Long id = typeService.getTypeByQualifiedName(qName).getId();
                tempCalculatedTypeIds.add(id);
            }
            calculatedTypeIds = tempCalculatedTypeIds;
        }
        return calculatedTypeIds;
    }

    @Override
    public EntityPropertyRetriever getEntityPropertyRetriever(List<? extends Ref<?, ?>> references, Criteria criteria) {
        EntityPropertyRetriever retriever;
        // A null criteria means a plain lookup of the given references; any criteria, even with an
        // empty reference list, goes through the query path.
        if (criteria == null) {
            retriever = getEntityPropertyRetrieverRef(references);
        } else {
            retriever = getEntityPropertyRetrieverCriteria(references, criteria);
        }
        return retriever;
    }

    protected EntityPropertyRetrieverRefImpl getEntityPropertyRetrieverRef(List<? extends Ref<?, ?>> references) {
        return new EntityPropertyRetrieverRefImpl("baseRetriever", appianObjectEntityService, propertiesToDictionaryTransformer, references, typeService);
    }

    protected EntityPropertyRetrieverCriteriaImpl getEntityPropertyRetrieverCriteria(List<? extends Ref<?, ?>> references,
                                                                                     Criteria criteria) {
        // With no references the caller's criteria is used alone, so every object of these types
        // that it matches is eligible; otherwise the reference selection is ANDed with it.
        // getEntityPropertyRetriever never passes null criteria here, so the middle branch serves
        // direct callers.
        Criteria selectionCriteria =
                references.isEmpty() ? criteria : criteria == null ? selectionCriteria(references) : TypedValueQuery.TypedValueBuilder.LogicalOp
                        .and(selectionCriteria(references), criteria);
        EntityPropertyCriteria entityPropertyCriteria =
                new EntityPropertyCriteria(selectionCriteria, propertiesToDictionaryTransformer, validObjectTypeFilters, sanitizingVisitor);
        // Receives the combined type ids, including those resolved from qualified names.
        return new EntityPropertyRetrieverCriteriaImpl(appianObjectEntityService, userService, getTypeIds0(), typeService, entityPropertyCriteria);
    }

    @VisibleForTesting
    protected Criteria selectionCriteria(List<? extends Ref<?, ?>> references) {
        // The retriever path in this class checks isEmpty before calling, so this guard covers
        // direct calls.
        if(references.isEmpty()) {
            throw new IllegalArgumentException("References must be non-empty");
        }

        IdsAndUuids idsAndUuids = new IdsAndUuids(references);
        Set<Long> ids = idsAndUuids.getIds();
        Set<String> uuids = idsAndUuids.getUuids();

        Criteria uuidCriteria = null;
        Criteria idCriteria = null;
        Criteria selector = null;

        // UUIDs are matched with a single in-filter typed as a list of strings, whatever their
        // object type.
        if (uuids != null && uuids.size() > 0) {
            selector = uuidCriteria = TypedValueQuery.TypedValueBuilder.FilterOpLiteral.in("uuid",
                    new TypedValue(AppianTypeLong.LIST_OF_STRING, uuids.toArray(new String[uuids.size()])));
        }

        if (ids != null && ids.size() > 0) {
            // Counts only the directly supplied type ids; types given by qualified name get no id
            // filter of their own.
            int typeIdCount = typeIds.size();
            int numIds = ids.size();
            Long[] idsArray = ids.toArray(new Long[numIds]);

            // With one type, the ids carry that type. Several ids give an in-filter with the
            // type's list type, and one non-null id gives an equality filter. For example, ids {5,
            // 7} with type 12 give id in [5, 7] typed as the list type of 12.
            if (typeIdCount == 1) {
                Long typeId = typeIds.iterator().next();
                if (numIds > 1) {
                    idCriteria = TypedValueQuery.TypedValueBuilder.FilterOpLiteral.in("id",
                            new TypedValue(typeService.getType(typeId).getList(), idsArray));
                } else if (numIds == 1 && idsArray[0] != null) {
                    idCriteria = TypedValueQuery.TypedValueBuilder.FilterOpLiteral.equal("id", new TypedValue(typeId,
                            idsArray[0]));
                }
            } else {
                // Otherwise each type gets an in-filter over the same id array, typed as that
                // type's list, and the filters are ORed.
                List<Criteria> idCriterias = Lists.newArrayListWithCapacity(typeIdCount);
                for (Long typeId : typeIds) {
                    idCriterias.add(TypedValueQuery.TypedValueBuilder.FilterOpLiteral.in("id",
                            new TypedValue(typeService.getType(typeId).getList(), idsArray)));
                }
                idCriteria = TypedValueQuery.TypedValueBuilder.LogicalOp.or(idCriterias);
            }

            // An object is selected if either its uuid or its id is listed.
            if (selector != null) {
                selector = TypedValueQuery.TypedValueBuilder.LogicalOp.or(uuidCriteria, idCriteria);
            } else {
                selector = idCriteria;
            }
        }
        // This local shadows the field, so from here on typeIds is the combined set and the typeId
        // filter also admits the types given by qualified name.
        Set<Long> typeIds = getTypeIds0();
        Criteria typeCriteria = TypedValueQuery.TypedValueBuilder.FilterOpLiteral.in("typeId", new TypedValue(AppianTypeLong.LIST_OF_INTEGER, typeIds.toArray(new Long[typeIds.size()])));
        // The typeId filter always applies. For example, ids {5, 7} and uuid u give and(typeId in
        // the combined ids, or(uuid in [u], id in [5, 7])).
        return selector != null ? TypedValueQuery.TypedValueBuilder.LogicalOp.and(typeCriteria, selector) : typeCriteria;
    }

    @Override
    public Collection<Class<? extends Ref<?, ?>>> getSupportedRefClasses()
    {
        return refClasses;
    }
}
