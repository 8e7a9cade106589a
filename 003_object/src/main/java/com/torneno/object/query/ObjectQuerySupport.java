/*
 * Contract for one query back end: from ref selections, paging, criteria, transforms and group-by
 * fields it returns an Optional Callable producing ObjectQueryResults, and it reports the Ref
 * classes it handles.
 */
package com.torneno.object.query;

import com.torneno.common.query.Criteria;
import com.torneno.object.ObjectQueryResults;
import com.torneno.object.selector.Transform;
import com.torneno.object.type.HasTypeIds;
import com.torneno.suiteapi.common.paging.PagingInfo;
import com.torneno.type.refs.Ref;
import com.google.common.base.Optional;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;

public interface ObjectQuerySupport extends HasTypeIds {

  Optional<Callable<ObjectQueryResults>> getObjectQueryCallable(List<QuerySelection> refs, PagingInfo pi,
    Criteria criteria, List<Transform> transforms, List<String> groupBys);

  Collection<Class<? extends Ref<?, ?>>> getRefClasses();
}
