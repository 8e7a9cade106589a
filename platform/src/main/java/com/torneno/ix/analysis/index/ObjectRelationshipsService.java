package com.torneno.ix.analysis.index;

import java.util.Map;
import java.util.Set;

/**
 * The object-relationship index: which objects depend on which.
 */
public interface ObjectRelationshipsService {
  Map<TypedUuid, ObjectImpacts> getImpacts(Set<TypedUuid> objects);

  Map<TypedUuid, ObjectImpacts> getImpactsFiltered(Set<TypedUuid> objects, Set<IaType> impactTypes);

  Map<TypedUuid, ObjectDependencies> getDependencies(Set<TypedUuid> objects);

  Map<TypedUuid, ObjectDependencies> getDependenciesFiltered(Set<TypedUuid> objects, Set<IaType> dependencyTypes);

  Map<TypedUuid, Long> getCountOfImpacts(Set<TypedUuid> objects);

  Map<TypedUuid, Long> getCountOfDependencies(Set<TypedUuid> objects);

  /** For each object, whether {@code from} depends on it directly or through others. */
  Map<TypedUuid, Boolean> existsDependency(TypedUuid from, Set<TypedUuid> objects);
}
