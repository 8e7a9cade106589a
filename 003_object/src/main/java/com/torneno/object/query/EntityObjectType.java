/*
 * Contract for an object type that builds property retrievers from references or criteria and
 * lists the reference classes it can serve.
 */
package com.torneno.object.query;

import com.torneno.common.query.Criteria;
import com.torneno.object.EntityPropertyRetriever;
import com.torneno.object.type.HasTypeIds;
import com.torneno.type.refs.Ref;

import java.util.Collection;
import java.util.List;

public interface EntityObjectType extends HasTypeIds {
    public EntityPropertyRetriever getEntityPropertyRetriever(List<? extends Ref<?, ?>> references, Criteria criteria);

    public Collection<Class<? extends Ref<?, ?>>> getSupportedRefClasses();
}
