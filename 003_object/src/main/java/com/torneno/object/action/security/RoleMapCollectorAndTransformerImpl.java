/*
 * Adapts a typed pair of role map collector and transformer to the untyped
 * RoleMapCollectorAndTransformer interface. Identifiers are gathered into a set by addIdentifier,
 * and that set is the state both main operations read, so identifiers must be added before either
 * is called. collectAndTransform fetches role maps for all gathered identifiers in one collector
 * call, then turns each into a facade. reverseTransformAndSave goes the other way: it converts one
 * facade back to the collector's type and writes it for every gathered identifier.
 */
package com.torneno.object.action.security;

import com.torneno.object.exceptions.AppianObjectActionException;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.TypeRef;
import com.google.common.collect.Sets;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Wraps a {@link RoleMapCollector} and {@link RoleMapTransformer}
 */
@Deprecated
public class RoleMapCollectorAndTransformerImpl<T> implements RoleMapCollectorAndTransformer {

    private final RoleMapCollector<T> collector;

    private final RoleMapTransformer<T> transformer;

    /**
     * A hash set, so adding the same identifier twice keeps one copy, and it is never read or
     * written twice.
     */
    private final Set<TypedValue> identifiers = Sets.newHashSet();

    public RoleMapCollectorAndTransformerImpl(RoleMapCollector<T> collector, RoleMapTransformer<T> transformer) {
        this.collector = collector;
        this.transformer = transformer;
    }

    @Override
    public void addIdentifier(TypedValue identifier) {
        this.identifiers.add(identifier);
    }

    @Override
    public boolean hasIdentifiers() {
        return this.identifiers != null && this.identifiers.size() > 0;
    }

    @Override
    public RoleMapResult collectAndTransform() {
        RoleMapResult result = new RoleMapResult();
        // One collector call covers every gathered identifier. The same result object is handed
        // in, and transformed definitions are then added to it under the identifier each map came
        // back for.
        Map<TypedValue, T> collected = collector.getRoleMaps(this.identifiers, result);
        for (Map.Entry<TypedValue, T> entry : collected.entrySet()) {
            TypedValue identifierTv = entry.getKey();
            RoleMapDefinitionFacade transformed = transformer.toRoleMapDefinition(entry.getValue());
            result.addRoleMapDefinitionFacade(identifierTv, transformed);
        }
        return result;
    }

    @Override
    public RoleMapWriteResult reverseTransformAndSave(RoleMapDefinitionFacade facade) throws AppianObjectActionException {
        T roleMap = transformer.toRoleMap(facade);
        // A single role map is built from the facade and written to every gathered identifier
        // alike.
        return collector.setRoleMaps(this.identifiers, roleMap);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("[RoleMapCollectorAndTransformerImpl #" + this.identifiers.size() + " for ");
        Set<TypeRef> types = new HashSet<>();
        boolean init = true;
        // Lists each distinct TypeRef once, separated by commas. For example, three identifiers of
        // two types give "#3 for A,B]". The order follows hash set iteration.
        for (TypedValue id : this.identifiers) {
            TypeRef typeRef = id.getTypeRef();
            if (types.add(typeRef)) {
                if (init) {
                    init = false;
                } else {
                    sb.append(',');
                }
                sb.append(typeRef.toString());
            }
        }
        sb.append("]");
        return sb.toString();
    }

}
