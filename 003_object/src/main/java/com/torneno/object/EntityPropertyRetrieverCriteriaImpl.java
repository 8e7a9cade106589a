/*
 * Runs a criteria query for object properties. The criteria passes through four visitor passes,
 * each of which can cut the result down to the shared empty result. The first keeps only
 * type-specific filters for the configured type ids. The second collects user names so they can be
 * resolved in one batch, and the third swaps those names for user ids. The last sanitizes the
 * filters. The final criteria, the requested backend columns and the paging go into a single
 * service query. The returned rows are then paired with the current user's role name for each row,
 * in row order, before being wrapped together with the transformer.
 */
package com.torneno.object;

import com.torneno.common.persistence.PropertiesSubset;
import com.torneno.common.query.Criteria;
import com.torneno.common.query.Query;
import com.torneno.common.query.TypedValueFilter;
import com.torneno.common.query.TypedValueQuery;
import com.torneno.core.expr.server.fn.object.ObjectPropertyName;
import com.torneno.object.query.ComposableCriteriaVisitor;
import com.torneno.object.query.EntityFilterSanitizingVisitor;
import com.torneno.object.query.UserNameCollectorVisitor;
import com.torneno.object.query.UserNameReplacerVisitor;
import com.torneno.object.query.UserNameToUserIdConverter;
import com.torneno.security.user.service.UserService;
import com.torneno.suiteapi.common.paging.PagingInfo;
import com.torneno.suiteapi.type.TypeService;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class EntityPropertyRetrieverCriteriaImpl implements EntityPropertyRetriever {

  private final AppianObjectEntityService service;
  private final UserService userService;
  private final Set<Long> typeIds;
  private final TypeService typeService;
  private final EntityPropertyCriteria entityPropertyCriteria;

  public EntityPropertyRetrieverCriteriaImpl(AppianObjectEntityService service, UserService userService, Set<Long> typeIds,
      TypeService typeService,
      EntityPropertyCriteria entityPropertyCriteria) {
    this.service = service;
    this.userService = userService;
    this.typeIds = typeIds;
    this.typeService = typeService;
    this.entityPropertyCriteria = entityPropertyCriteria;
  }

  @Override
  public RetrievedProperties retrieveProperties(PagingInfo pagingInfo, EntityProperties entityProperties) {
    // The visitor also records which type ids it met, and the check below reads that record after
    // the reduce.
    TypeSpecificFilterVisitor typeVisitor = new TypeSpecificFilterVisitor(typeIds, entityPropertyCriteria.getValidObjectTypeFilters());
    CriteriaReducer typeReducer = new CriteriaReducer(typeVisitor, false);

    Criteria criteria = entityPropertyCriteria.getCriteria();
    boolean hadCriteria = criteria != null;
    if (criteria == null) {
      return RetrievedPropertiesEmptyImpl.getInstance();
    }

    Criteria typeReducedCriteria = typeReducer.reduce(criteria);
    // The reducer returns null when no branch of the criteria applies to these types.
    if (hadCriteria && typeReducedCriteria == null) {
        return RetrievedPropertiesEmptyImpl.getInstance();
    }

    // If the criteria referenced none of the configured types, there is nothing to query.
    if (!typeVisitor.getVisitedTypeIds().isEmpty()) {
      UserNameToUserIdConverter converter = new UserNameToUserIdConverter(userService, null, null);
      ComposableCriteriaVisitor.FilterVisitor<TypedValueFilter> collector = new UserNameCollectorVisitor(converter);
      ComposableCriteriaVisitor.FilterVisitor<TypedValueFilter> replacer = new UserNameReplacerVisitor(converter);

      CriteriaVisitor<TypedValueFilter> criteriaVisitor = ComposableCriteriaVisitor.<TypedValueFilter>tvBuilder().filterVisitor(collector).build();
      CriteriaVisitorRunner<TypedValueFilter> runner = new CriteriaVisitorRunner(criteriaVisitor);
      // The rebuilt criteria from this pass is thrown away; the pass is run only so the collector
      // can record each user name in the shared converter.
      runner.run(typeReducedCriteria);
  
      // Must run after collection and before replacement: the replacer reads the ids that this
      // batch lookup resolved.
      converter.convert();
  
      criteriaVisitor = ComposableCriteriaVisitor.<TypedValueFilter>tvBuilder().filterVisitor(replacer).build();
      runner = new CriteriaVisitorRunner(criteriaVisitor);
      // Replacement starts again from the type-reduced criteria, not from the collector's output.
      Criteria usernameReplacedCriteria = runner.run(typeReducedCriteria);

      EntityFilterSanitizingVisitor entityFilterSanitizingVisitor = this.entityPropertyCriteria.getEntityFilterSanitizingVisitor();
      // The sanitizer serves both as list builder and filter visitor, so it controls how lists of
      // conditions are combined as well as how single filters are checked.
      criteriaVisitor = ComposableCriteriaVisitor.<TypedValueFilter>tvBuilder().listBuilder(entityFilterSanitizingVisitor)
          .filterVisitor(entityFilterSanitizingVisitor).build();
      runner = new CriteriaVisitorRunner(criteriaVisitor);
      Criteria sanitizedCriteria = runner.run(usernameReplacedCriteria);
      if (sanitizedCriteria == null) {
        return RetrievedPropertiesEmptyImpl.getInstance();
      }

      List<String> entityColumnNames = entityProperties.getEntityColumnNameList();
      // Columns are selected in the order of the entity column list, and extractUserRoleNames
      // relies on that order to find column indexes.
      Query query = TypedValueQuery.builder().select(entityColumnNames.toArray(new String[entityColumnNames.size()])).criteria(sanitizedCriteria)
          .page(pagingInfo)
          .build();

      PropertiesSubset propertiesSubset = service.query(query);
      List<String> roles = extractUserRoleNames(propertiesSubset, entityColumnNames);

      // The roles list has one entry per returned row, in row order.
      return new RetrievedPropertiesNonEmptyImpl(entityPropertyCriteria.getTransformer(), propertiesSubset, roles, entityProperties, typeService);
    } else {
      return RetrievedPropertiesEmptyImpl.getInstance();
    }
  }

  /**
   * Returns one role name per row, or an empty list if neither the ID nor the UUID column was
   * selected. The ID column is used when present; otherwise UUIDs are first turned into ids. Ids
   * are de-duplicated for the single service call, but the per-row list keeps repeats. A row whose
   * id has no entry in the map gets null.
   */
  private List<String> extractUserRoleNames(PropertiesSubset propertiesSubset, List<String> entityColumnNames) {
    List<String> roles = Lists.newArrayList();
    int idPropertyIndex = entityColumnNames.indexOf(ObjectPropertyName.ID.getBackendPropertyName());
    int uuidPropertyIndex = entityColumnNames.indexOf(ObjectPropertyName.UUID.getBackendPropertyName());

    if (idPropertyIndex < 0 && uuidPropertyIndex < 0) {
      return roles;
    }
    List<Long> returnedIds;
    if (idPropertyIndex >= 0) {
      returnedIds = propertiesSubset.getColumnValuesByIndex(idPropertyIndex);
    } else {
      returnedIds = getIdsFromSubsetWithUuids(propertiesSubset, uuidPropertyIndex);
    }
    Map<Long, String> mapOfRoles = service.getUserRoleNames(Sets.newHashSet(returnedIds));
    for (Long id : returnedIds) {
      roles.add(mapOfRoles.get(id));
    }
    return roles;
  }

  /**
   * Keeps row order. A UUID missing from the service's map yields a null id at that position.
   */
  private List<Long> getIdsFromSubsetWithUuids(PropertiesSubset propertiesSubset, int uuidPropertyIndex) {
    List<Long> ids = Lists.newArrayList();
    List<String> returnedUuids = propertiesSubset.getColumnValuesByIndex(uuidPropertyIndex);
    Map<String, Long> uuidsToIds = service.getIdsFromUuids(returnedUuids.toArray(new String[returnedUuids.size()]));
    for (String uuid : returnedUuids) {
      ids.add(uuidsToIds.get(uuid));
    }
    return ids;
  }

  /**
   * userService and typeService are left out of both hashCode and equals, so two retrievers that
   * differ only in those services count as equal.
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((service == null) ? 0 : service.hashCode());
    result = prime * result + ((typeIds == null) ? 0 : typeIds.hashCode());
    result = prime * result + ((entityPropertyCriteria == null) ? 0 : entityPropertyCriteria.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null || getClass() != obj.getClass())
      return false;
    EntityPropertyRetrieverCriteriaImpl other = (EntityPropertyRetrieverCriteriaImpl) obj;
    return Objects.equals(entityPropertyCriteria, other.entityPropertyCriteria) &&
        Objects.equals(service, other.service) &&
        Objects.equals(typeIds, other.typeIds);
  }

  @Override
  public String toString() {
    return "EntityPropertyRetrieverCriteriaImpl [typeIds=" + typeIds + ", entityPropertyCriteria=" + entityPropertyCriteria + "]";
  }
}
