/*
 * Handles role maps for types served by an ObjectSecuritySupport by handing the whole gathered
 * identifier set straight to it. There is no separate transform step: the support builds the
 * RoleMapResult itself and takes the facade as is when writing. One instance can be registered
 * under several type ids, so the set may mix identifiers of different types.
 */
package com.torneno.object.action.security;

import com.torneno.object.exceptions.AppianObjectActionException;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.TypeRef;
import com.google.common.collect.Sets;

import java.util.HashSet;
import java.util.Set;

public class RoleMapCollectorAndTransformerSupportImpl implements RoleMapCollectorAndTransformer {

    private final ObjectSecuritySupport objectSecuritySupport;

    /**
     * A hash set, so duplicate identifiers collapse before they reach the support.
     */
    private final Set<TypedValue> identifiers = Sets.newHashSet();

    public RoleMapCollectorAndTransformerSupportImpl(ObjectSecuritySupport objectSecuritySupport) {
        this.objectSecuritySupport = objectSecuritySupport;
    }

    @Override
    public void addIdentifier(TypedValue identifier) {
        this.identifiers.add(identifier);
    }

    @Override
    public boolean hasIdentifiers() {
        return !this.identifiers.isEmpty();
    }

    @Override
    public RoleMapWriteResult reverseTransformAndSave(RoleMapDefinitionFacade facade) throws AppianObjectActionException {
        // One facade is written for all gathered identifiers in a single support call.
        return objectSecuritySupport.setRoleMap(this.identifiers, facade);
    }

    @Override
    public RoleMapResult collectAndTransform() {
        return objectSecuritySupport.getRoleMaps(this.identifiers);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Same format as the other implementation: the count, then each distinct TypeRef once,
        // comma separated.
        sb.append("[RoleMapCollectorAndTransformerSupportImpl #" + this.identifiers.size() + " for ");
        Set<TypeRef> types = new HashSet<>();
        boolean init = true;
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
