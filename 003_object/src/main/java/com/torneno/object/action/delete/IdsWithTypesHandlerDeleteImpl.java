/*
 * Deletes a mixed list of typed ids and returns a Dictionary value that sums up the outcome. For
 * each index, a registered ObjectDeleteSupport is tried first, then the static map from type to
 * handler. Datatypes without support are collected and deleted in one batch at the end. All
 * results, plus the codes from getCodesForFailedIds, go into a ConsolidatedDeleteResult, whose
 * failure lists follow processing order rather than input order.
 */
package com.torneno.object.action.delete;

import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.object.action.ActionHelper;
import com.torneno.object.action.IdsWithTypes;
import com.torneno.object.action.IdsWithTypesHandler;
import com.torneno.object.selector.SelectContext;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.tempo.rdbms.Feed;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

public class IdsWithTypesHandlerDeleteImpl implements IdsWithTypesHandler {
  /**
   * One instance of each of these handlers is shared by several map entries and by every call.
   */
  private static final DeleteHandler CONTENT_DELETE_HANDLER = new ContentDeleteHandler();
  private static final DeleteHandler UI_CONTAINER_DELETE_HANDLER = new UiContainerDeleteHandler();

  /**
   * Lookup falls back to this map only when no ObjectDeleteSupport exists for the type. Group
   * types and pages are wrapped so that their successful deletes are logged.
   */
  private static final Map<Type, DeleteHandler> deleteHandlers = ImmutableMap.<Type, DeleteHandler>builder()
      .put(Type.APPLICATION, new ApplicationDeleteHandler())
      .put(Type.COMMUNITY, CONTENT_DELETE_HANDLER)
      .put(Type.CONTENT_CONSTANT, CONTENT_DELETE_HANDLER)
      .put(Type.CONTENT_FREEFORM_RULE, CONTENT_DELETE_HANDLER)
      .put(Type.DATA_STORE, new DatastoreDeleteHandler())
      .put(Type.DATATYPE, new DatatypeDeleteHandler())
      .put(Type.DOCUMENT, CONTENT_DELETE_HANDLER)
      .put(Type.getType(Feed.QNAME), new FeedDeleteHandler())
      .put(Type.FOLDER, CONTENT_DELETE_HANDLER)
      .put(Type.GROUP_TYPE, LoggingDeleteHandler.wrap(new GroupTypeDeleteHandler(), Type.GROUP_TYPE))
      .put(Type.KNOWLEDGE_CENTER, CONTENT_DELETE_HANDLER)
      .put(Type.QUERY_RULE, CONTENT_DELETE_HANDLER)
      .put(Type.PAGE, LoggingDeleteHandler.wrap(new PageDeleteHandler(), Type.PAGE))    
      .put(Type.PROCESS_MODEL, new ProcessModelDeleteHandler())
      .put(Type.PROCESS_MODEL_FOLDER, new ProcessModelFolderDeleteHandler())
      .put(Type.RECORD_TYPE_ID, new RecordTypeDeleteHandler())
      .put(Type.RULE_FOLDER, CONTENT_DELETE_HANDLER)
      .put(Type.TEMPO_REPORT, UI_CONTAINER_DELETE_HANDLER)
      .put(Type.TASK_REPORT, UI_CONTAINER_DELETE_HANDLER).build();

  @Override
  public Value<?> handle(final IdsWithTypes idsWithTypes, final ActionHelper actionHelper, final SelectContext selectContext) {
    final List<Integer> codesForFailedIds = idsWithTypes.getCodesForFailedIds();
    final List<Long> ids = idsWithTypes.getIds();
    final List<Type> types = idsWithTypes.getTypes();
    final List<Long> datatypeIds = Lists.newArrayList();
    // The ids and types lists are read in parallel by index, so types must have at least as many
    // entries as ids.
    final int size = ids.size();
    final ConsolidatedDeleteResult consolidatedDeleteResult = ConsolidatedDeleteResult.getWithExpectedSize(size);
    final ObjectDeleteSupportProvider provider = selectContext.findServiceMatch(ObjectDeleteSupportProvider.class);

    for (int i = 0; i < size; i++) {
      Type type = types.get(i);
      Long id = ids.get(i);

      final Optional<ObjectDeleteSupport> optionalSupport = provider.get(type.getTypeId());

      final DeleteResult result;
      if (optionalSupport.isPresent()) {
        final ObjectDeleteSupport support = optionalSupport.get();
        final TypedValue idToDelete = new TypedValue(type.getTypeId(), id);
        result = support.delete(idToDelete);
      } else {
        // This datatype check sits in the fallback branch, so a datatype that has an
        // ObjectDeleteSupport is deleted one at a time through it and does not join the batch.
        if (Type.DATATYPE.equals(type)) {
          datatypeIds.add(id);
          continue;
        }
        // A type missing from the map gives a null handler, and the next call throws
        // NullPointerException.
        DeleteHandler handler = deleteHandlers.get(type);
        result = handler.delete(id, selectContext);
      }

      consolidatedDeleteResult.addResult(result);
    }

    // Batch delete datatypes
    if (!datatypeIds.isEmpty()) {
      // Batch results are added after all the others. With ids [5 folder, 8 datatype, 9 datatype],
      // the folder result is recorded first and the two datatype results follow.
      DeleteHandler handler = deleteHandlers.get(Type.DATATYPE);
      List<DeleteResult> resultList = handler.delete(datatypeIds, selectContext);
      consolidatedDeleteResult.addResults(resultList);
    }

    consolidatedDeleteResult.addCodesForFailedIds(codesForFailedIds);

    Dictionary resultDictionary = consolidatedDeleteResult.toDictionary();

    return Type.DICTIONARY.valueOf(resultDictionary);
  }
}
