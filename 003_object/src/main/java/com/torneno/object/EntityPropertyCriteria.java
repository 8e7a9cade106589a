/*
 * Bundles what a criteria-based property lookup needs: the query criteria, the transformer that
 * turns fetched properties into dictionaries, the set of object-type filter names that are
 * allowed, and the visitor that sanitizes entity filters. The retriever reads all four through the
 * getters: the criteria is reduced by type, the sanitizer rewrites the filters, and the
 * transformer shapes the results. The class is an immutable holder with value equality over all
 * four fields, so two holders built from equal parts are equal and hash the same. Any field may be
 * null, since equals and hashCode handle null.
 */
package com.torneno.object;

import com.torneno.common.query.Criteria;
import com.torneno.object.query.EntityFilterSanitizingVisitor;
import com.torneno.object.transform.PropertiesToDictionaryTransformer;

import java.util.Objects;
import java.util.Set;

public class EntityPropertyCriteria {

  private final Criteria criteria;
  private final PropertiesToDictionaryTransformer transformer;
  private final Set<String> validObjectTypeFilters;
  private final EntityFilterSanitizingVisitor entityFilterSanitizingVisitor;

  public EntityPropertyCriteria(Criteria criteria, PropertiesToDictionaryTransformer transformer, Set<String> validObjectTypeFilters,
      EntityFilterSanitizingVisitor entityFilterSanitizingVisitor) {
    this.criteria = criteria;
    this.transformer = transformer;
    this.validObjectTypeFilters = validObjectTypeFilters;
    this.entityFilterSanitizingVisitor = entityFilterSanitizingVisitor;
  }

  public Criteria getCriteria() {
    return criteria;
  }

  public PropertiesToDictionaryTransformer getTransformer() {
    return transformer;
  }

  public Set<String> getValidObjectTypeFilters() {
    return validObjectTypeFilters;
  }

  public EntityFilterSanitizingVisitor getEntityFilterSanitizingVisitor() {
    return entityFilterSanitizingVisitor;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((criteria == null) ? 0 : criteria.hashCode());
    result = prime * result + ((transformer == null) ? 0 : transformer.hashCode());
    result = prime * result + ((validObjectTypeFilters == null) ? 0 : validObjectTypeFilters.hashCode());
    result = prime * result + ((entityFilterSanitizingVisitor == null) ? 0 : entityFilterSanitizingVisitor.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null || getClass() != obj.getClass())
      return false;
    EntityPropertyCriteria other = (EntityPropertyCriteria) obj;
    return Objects.equals(criteria, other.criteria) &&
        Objects.equals(transformer, other.transformer) &&
        Objects.equals(validObjectTypeFilters, other.validObjectTypeFilters) &&
        Objects.equals(entityFilterSanitizingVisitor, other.entityFilterSanitizingVisitor);
  }

  @Override
  public String toString() {
    return "EntityPropertyCriteria [criteria=" + criteria + ", transformer=" + transformer + ", validObjectTypeFilters=" + validObjectTypeFilters
        + ", entityFilterSanitizingVisitor=" + entityFilterSanitizingVisitor + "]";
  }
}
