package com.torneno.object;

import com.torneno.common.query.Criteria;
import com.torneno.content.ContentType;
import com.torneno.core.data.Dictionary;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.server.fn.object.AppianObjectRuntimeException;
import com.torneno.core.expr.server.fn.object.ObjectPropertyName;
import com.torneno.ix.CoreTypeIxTypeMapping;
import com.torneno.ix.LocalIdMap;
import com.torneno.object.query.ObjectQuerySupport;
import com.torneno.object.query.ObjectQuerySupportProvider;
import com.torneno.object.query.QuerySelection;
import com.torneno.object.query.SearchRelevance;
import com.torneno.object.selector.Select;
import com.torneno.object.selector.SelectContext;
import com.torneno.object.selector.SelectUnion;
import com.torneno.object.selector.Transform;
import com.torneno.suiteapi.common.ResultPage;
import com.torneno.suiteapi.common.paging.PagingInfo;
import com.torneno.suiteapi.common.paging.SortInfo;
import com.torneno.tempo.util.FeatureContext;
import com.torneno.tempo.util.PerformanceLogFilter;
import com.torneno.type.AppianTypeLong;
import com.torneno.type.refs.Ref;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/**
 * Exposes a union of Select implementations as an AppianObjectSelection; each query support runs
 * its query on a shared pool and the results are merged and paged together.
 */
public class AppianObjectSelectionSelectorImpl implements AppianObjectSelection {

  /**
   * Fallback sort used when paging info is null or has an empty sort list: ascending by "id".
   */
  public static final List<SortInfo> DEFAULT_SORT_INFO = ImmutableList.<SortInfo>builder().add(new SortInfo("id", true)).build();
  private static final Class LOG_CLASS = AppianObjectSelectionSelectorImpl.class;
  static final Long[] contentTypeIds     = ContentType.getContentDatatypeIds().toArray(new Long[0]);
  static final Long[] designTypeIds      = new Long[] { AppianTypeLong.PROCESS_MODEL, AppianTypeLong.PROCESS_MODEL_FOLDER, AppianTypeLong.DATATYPE };
  static final Long[] portalTypeIds      = new Long[] { AppianTypeLong.PAGE};
  static final Long[] groupTypeIds       = new Long[] { AppianTypeLong.GROUP, AppianTypeLong.GROUP_TYPE};
  static final Long[] execTypeIds        = new Long[] { AppianTypeLong.PROCESS};

  public static final Set<Long> setContentTypeIds = ImmutableSet.copyOf(contentTypeIds);
  public static final Set<Long> setDesignTypeIds  = ImmutableSet.copyOf(designTypeIds);
  public static final Set<Long> setPortalTypeIds  = ImmutableSet.copyOf(portalTypeIds);
  public static final Set<Long> setGroupTypeIds   = ImmutableSet.copyOf(groupTypeIds);
  public static final Set<Long> setExecTypeIds    = ImmutableSet.copyOf(execTypeIds);

  private final SelectUnion selector;
  private final SelectContext selectContext;
  /**
   * Set before null selectors are replaced with an empty array, so it is false for both null and
   * zero selectors.
   */
  private final boolean selectorPresent;
  private final Criteria criteria;
  private final ObjectQuerySupportProvider provider;

  /**
   * Construct a new {@link AppianObjectSelection} instance.
   *
   * @param selectContext - the {@link SelectContext} for this selector.
   * @param selectors - the {@link Select} implementations to use in the selector.
   */
  public AppianObjectSelectionSelectorImpl(SelectContext selectContext, Select... selectors) {
    this((Criteria)null, selectContext, selectors);
  }

  /**
   * Construct a new {@link AppianObjectSelection} instance.
   *
   * @param criteria - the {@link Criteria} to use in the selector.
   * @param selectContext - the {@link SelectContext} for this selector.
   * @param selectors - the {@link Select} implementations to use in the selector.
   */
  public AppianObjectSelectionSelectorImpl(Criteria criteria,
                                           SelectContext selectContext,
                                           Select... selectors) {
    selectorPresent = selectors != null && selectors.length > 0;

    this.criteria = criteria;

    if (selectors == null) {
      selectors = new Select[0];
    }

    this.selector = new SelectUnion(selectors);
    this.selectContext = selectContext;
    // Looked up once; every later query uses this provider's supports and its count for the pool
    // size.
    this.provider = selectContext.findServiceMatch(ObjectQuerySupportProvider.class);
  }

  /**
   * Get a {@link LocalIdMap} representing the results.
   *
   * @return a {@link LocalIdMap}
   * @throws AppianObjectRuntimeException if a local id is not an Integer or String, or if the resulting
   *          <code>ixType</code> id class is not a {@link Long} or {@link String}
   */
  @Override
  public LocalIdMap getLocalIdMap() {
    FeatureContext.beginMethod(LOG_CLASS, "getLocalIdMap");
    try {
      LocalIdMap localIdMap = new LocalIdMap();

      // Only TYPE and ID are requested, and null paging reads every result with batch size
      // Integer.MAX_VALUE.
      for (Dictionary dictionary : (Dictionary[])this.getDictionaries(null, ObjectPropertyName.TYPE, ObjectPropertyName.ID).getResults()) {

        Type type = (Type)((Variant)dictionary.get(ObjectPropertyName.TYPE.getParameterName())).getValue();
        // The id may be wrapped in several Variant layers, which are removed before its foundation
        // type is checked.
        Value<?> idValue = devariant(dictionary.getValue(ObjectPropertyName.ID.getParameterName()));
        Type idFoundationType = idValue.getType().getFoundation();

        Object id = null;

        // Every id ends up as a Long or a String: a dictionary id uses its "id" field cast to
        // Integer, and integer keys are widened to Long.
        if (Type.DICTIONARY.equals(idFoundationType)) {
          Dictionary idDictionary = (Dictionary)idValue.getValue();
          id = Type.INTEGER.cast(idDictionary.getValue("id"), null).longValue();

        } else if (Type.INTEGER.equals(idFoundationType) || Type.INTEGER_KEY.equals(idFoundationType)) {
            id = ((Integer)idValue.getValue()).longValue();
        } else if (Type.STRING.equals(idFoundationType) || Type.STRING_KEY.equals(idFoundationType)) {
            id = idValue.getValue();
        } else {
          throw new AppianObjectRuntimeException("Expected Integer or String local id");
        }

        CoreTypeIxTypeMapping mapping = selectContext.findServiceMatch(CoreTypeIxTypeMapping.class);
        com.torneno.ix.Type ixType = mapping.getIxType(type, id);

        // Only ix types whose id class matches one of the two id forms produced above are
        // accepted.
        if (Long.class != ixType.getIdClass() && String.class != ixType.getIdClass()) {
          throw new AppianObjectRuntimeException("Unable to use ixType with id of type: " + ixType);
        }

        localIdMap.get(ixType).add(id);
      }
      return localIdMap;
    } finally {
      FeatureContext.endMethod();
    }
  }

  /**
   * Unwraps nested Variant values until the value is no longer a Variant; a non-variant value is
   * returned as is.
   */
  private Value<?> devariant(Value<?> value) {
    while (Type.VARIANT.equals(value.getType())) {
      value = (Value<?>)value.getValue();
    }
    return value;
  }

  /**
   * Get a {@link ResultPage} of {@link Dictionary}s with the requested properties.
   *
   * @param pagingInfo - {@link PagingInfo} to select the results
   * @param properties - properties to retrieve in the dictionary.
   * @return a {@link ResultPage} populated with {@link Dictionary} results.
   */
  @Override
  public ResultPage getDictionaries(PagingInfo pagingInfo, ObjectPropertyName... properties) {
    FeatureContext.beginMethod(LOG_CLASS, "getDictionaries");
    try {
      return getDictionariesInner(pagingInfo, properties);
    } finally {
      FeatureContext.endMethod();
    }
  }

  public ResultPage getDictionariesInner(PagingInfo pagingInfo, ObjectPropertyName... properties) {
    return getSelectionResult(pagingInfo, properties).getResultPage();
  }

  /**
   * Groups references by concrete runtime class, and each list keeps the iteration order of the
   * input set.
   */
  private Map<Class<Ref<?, ?>>, List<Ref<?, ?>>> getClassToRefSetMap(Set<Ref<?, ?>> unpagedReferences) {
    Map<Class<Ref<?, ?>>, List<Ref<?, ?>>> classToRefSetMap = Maps.newHashMap();
    for (Ref<?, ?> ref : unpagedReferences) {
      @SuppressWarnings("unchecked")
      Class<Ref<?, ?>> refClass = (Class<Ref<?, ?>>) ref.getClass();
      List<Ref<?, ?>> refList = classToRefSetMap.get(refClass);
      if (refList == null) {
        refList = Lists.newArrayList();
        classToRefSetMap.put(refClass, refList);
      }
      refList.add(ref);
    }
    return classToRefSetMap;
  }

  /**
   * Gives each reference class to every query support that lists it, so a class shared by two
   * supports is queried by both. Supports with no matching class are left out of the map and are
   * not queried. Throws IllegalArgumentException naming any reference class that no support
   * covers.
   */
  private Map<ObjectQuerySupport, List<QuerySelection>> getQuerySupportToQuerySelectionMapping(Map<Class<Ref<?, ?>>, List<Ref<?, ?>>> classToRefSetMap) {
    Set<Class<?>> collectedRefClasses = Sets.newHashSet();
    Map<ObjectQuerySupport, List<QuerySelection>> querySupportToQuerySelectionMapping = Maps.newHashMap();
    for (ObjectQuerySupport support : provider.getQuerySupports()) {
      List<QuerySelection> selectionList = null;
      for (Class<? extends Ref<?, ?>> supportedClass : support.getRefClasses()) {
        List<Ref<?, ?>> references = classToRefSetMap.get(supportedClass);
        if (references != null) {
          if (selectionList == null) {
            selectionList = Lists.newArrayList();
          }
          selectionList.add(new QuerySelection(supportedClass, references));
          collectedRefClasses.add(supportedClass);
        }
      }
      if (selectionList != null) {
        querySupportToQuerySelectionMapping.put(support, selectionList);
      }
    }

    Set<Class<Ref<?, ?>>> keyClassesSet = classToRefSetMap.keySet();
    if (!collectedRefClasses.containsAll(keyClassesSet)) {
      Set<Class<Ref<?, ?>>> difference = Sets.difference(keyClassesSet, collectedRefClasses);
      throw new IllegalArgumentException("Unable to query for objects in set: " + difference);
    }

    return querySupportToQuerySelectionMapping;
  }

  /**
   * Get a {@link AppianObjectSelectionResult} with the requested properties.
   *
   * @param pagingInfo - {@link PagingInfo} to select the results
   * @param properties - properties to retrieve in the dictionary.
   * @return a {@link AppianObjectSelectionResult} populated with {@link Dictionary} results.
   */
  @Override
  public AppianObjectSelectionResult getSelectionResult(PagingInfo pagingInfo, ObjectPropertyName... properties) {
    // The select runs against a new SelectContext built from this instance's context.
    final SelectTransform selectTransform = selector.performSelectTransform(new SelectContext(selectContext));
    SortedSet<Ref<?, ?>> unpagedReferences = selectTransform.getReferences();
    final List<Transform> transforms = selectTransform.getTransforms();
    // Convert ObjectPropertyNames to strings for service call
    String[] stringProperties = new String[properties.length];
    for (int i = 0; i < properties.length; i++) {
      stringProperties[i] = properties[i].getParameterName();
    }
    // Either initialize query selections from supplied selection, or initialize to empty
    // for every query support otherwise
    final Map<ObjectQuerySupport, List<QuerySelection>> querySupportToQuerySelectionMapping;
    // References are routed to supports only when a selector was given and it produced references
    // or no transforms. A selector that yields neither references nor transforms therefore maps to
    // no support at all. In every other case each support is queried with an empty selection list,
    // as are the supports without references when there are transforms too.
    if (selectorPresent && (!(unpagedReferences.isEmpty()) ||  transforms.isEmpty())) {
      Map<Class<Ref<?, ?>>, List<Ref<?, ?>>> classToRefSetMap = getClassToRefSetMap(unpagedReferences);
      querySupportToQuerySelectionMapping = getQuerySupportToQuerySelectionMapping(classToRefSetMap);
      for (ObjectQuerySupport support : transforms.isEmpty() ? ImmutableList.<ObjectQuerySupport>of() : provider.getQuerySupports()) {
        querySupportToQuerySelectionMapping.putIfAbsent(support, ImmutableList.of());
      }
    } else {
      querySupportToQuerySelectionMapping = Maps.newHashMap();
      for (ObjectQuerySupport support : provider.getQuerySupports()) {
        querySupportToQuerySelectionMapping.put(support, ImmutableList.of());
      }
    }

    final List<String> propertyStrings = Lists.newArrayList(ObjectPropertyName.getParameterName(properties));
    List<SortInfo> listOfSortInfo = pagingInfo != null ? pagingInfo.getSort() : null;
    if ((listOfSortInfo == null) || (listOfSortInfo.size() == 0)) {
      // Sort by ID by default.
      listOfSortInfo = DEFAULT_SORT_INFO;
    }

    // Each object service is read from the start up to the end of the requested page;
    // the combined results are sorted and paged afterwards.
    int pagingInfoBatchSize = Integer.MAX_VALUE;
    // For start 20 and batch 10, each support reads from 0 with batch 30, so the merged page can
    // be cut afterwards. A batch size of -1 is kept as -1, and null paging reads up to
    // Integer.MAX_VALUE.
    if (pagingInfo != null) {
      if (pagingInfo.getBatchSize() == -1) {
        pagingInfoBatchSize = -1;
      } else {
        pagingInfoBatchSize = pagingInfo.getStartIndex() + pagingInfo.getBatchSize();
      }
    }

    final PagingInfo enginePagingInfo = new PagingInfo(0, pagingInfoBatchSize, listOfSortInfo);
    // The caller's identity is captured here so that each pool thread runs its query as that user
    // through SpringSecurityCallable.
    String runAs = selectContext.getServiceContext().getIdentity().getIdentity();
    // The count only sizes the pool when the shared pool is first created or recreated after
    // shutdown.
    ExecutorService gaoPool = AppianObjectServiceThreadPool.getExecutorServicePool(provider.getCount());
    Map<ObjectQuerySupport, Future<ObjectQueryResults>> supportToFuturesMapping = Maps.newHashMapWithExpectedSize(querySupportToQuerySelectionMapping.size());
    for (Map.Entry<ObjectQuerySupport, List<QuerySelection>> entry : querySupportToQuerySelectionMapping.entrySet()) {
      ObjectQuerySupport support = entry.getKey();
      Optional<Callable<ObjectQueryResults>> callableOptional = support.getObjectQueryCallable(entry.getValue(), enginePagingInfo, criteria, transforms, propertyStrings);
      // A support may return no callable; it then adds nothing to the combined results.
      if (callableOptional.isPresent()) {
        Callable<ObjectQueryResults> callable = PerformanceLogFilter.linkTimingServicesInCallable(callableOptional.get());
        Future<ObjectQueryResults> future = gaoPool.submit(new SpringSecurityCallable(runAs, callable));
        supportToFuturesMapping.put(support, future);
      }
    }

    List<ObjectQueryResults> finalList = Lists.newArrayList();
    // Futures are awaited one by one, and the first failure or interruption aborts the whole
    // selection.
    for (Map.Entry<ObjectQuerySupport, Future<ObjectQueryResults>> entry : supportToFuturesMapping.entrySet()) {
      try {
        Future<ObjectQueryResults> future = entry.getValue();
        finalList.add(future.get());
      } catch (InterruptedException | ExecutionException e) {
        throw new AppianObjectRuntimeException("Failed to execute query in thread for: " + entry.getKey(), e);
      }
    }

    // The merged results are paged here with the caller's original paging info, which may be null.
    ResultPage resultPage = ObjectQueryResults.combine(finalList).getResultPage(pagingInfo, Lists.newArrayList(SearchRelevance.values()));
    return new AppianObjectSelectionResult(resultPage, unpagedReferences);
  }

  /**
   * Get all values of this selection.
   *
   * @return a {@link AppianObjectSelectionResult}
   * @param properties the properties to return in the {@link Dictionary}s
   * @throws IllegalArgumentException if the selection references a type for which no
   *           query support exists
   */
  @Override
  public AppianObjectSelectionResult getAll(ObjectPropertyName... properties) {
    // Batch size -1 makes every support return all of its results, as handled in
    // getSelectionResult.
    return getSelectionResult(new PagingInfo(1, -1), properties);
  }

  @Override
  public String toString() {
    return "[AppianObjectSelectionSelectorImpl: selector=" + selector + ", selectContext=" + selectContext + ", criteria=" + this.criteria + "]";
  }
}
