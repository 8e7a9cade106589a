/*
 * Lists the children of a content container through ContentService, filtered by a type mask fixed
 * per instance. The children's ids, plus the container's own id, are resolved to UUIDs and stored
 * under the CONTENT type of a new GlobalIdMap. The constructor is private, so the RULE_HANDLER and
 * KNOWLEDGE_HANDLER constants are the only instances. Neither holds mutable state, so they can be
 * reused across calls.
 */
package com.torneno.object.action.contents;

import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.server.fn.object.AppianObjectRuntimeException;
import com.torneno.ix.GlobalIdMap;
import com.torneno.ix.Type;
import com.torneno.ix.binding.BinderFacade;
import com.torneno.object.exceptions.AppianObjectActionException;
import com.torneno.object.selector.SelectContext;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.content.ContentFilter;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.content.exceptions.InvalidContentException;
import com.torneno.suiteapi.content.exceptions.InvalidTypeMaskException;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Set;

/**
 * {@link GetContentsHandler} to retrieve children of a Knowledge Center, Community, Folder or Rule Folder
 */
public class ContentFolderGetContentsHandler implements GetContentsHandler {
    /**
     * Type mask passed unchanged to every getAllChildrenIds call.
     */
    private final ContentFilter contentFilter;
    /**
     * Modifier value passed with the filter on every call; it is always 0 here.
     */
    private final Integer contentModifiers = 0;

    private ContentFolderGetContentsHandler(ContentFilter contentFilter) {
        this.contentFilter = contentFilter;
    }

    @Override
    public GlobalIdMap getContentsAsGlobalIdMap(Value<?> value, SelectContext selectContext) throws AppianObjectActionException {
        ContentService contentService = selectContext.findServiceMatch(ContentService.class);

        // The container id is read from the value as a long.
        Long contentId = value.longValue();
        Long[] ids;
        try {
            ids = contentService.getAllChildrenIds(contentId, contentFilter, contentModifiers);
        } catch (InvalidContentException e) {
            // An unknown container becomes a folder-not-found action error, while a rejected mask
            // is thrown as an unchecked runtime error.
            throw new AppianObjectActionException(ErrorCode.APP_DESIGNER_FOLDER_NOT_FOUND, e);
        } catch (InvalidTypeMaskException e) {
            throw new AppianObjectRuntimeException("Invalid Type Mask Specified");
        }

        // Resolve the UUIDs of the children together with the container itself
        BinderFacade binderFacade = selectContext.findServiceMatch(BinderFacade.class);
        // Children come first and the container id is appended last; for example, children [5, 9]
        // of container 2 give [5, 9, 2]. The Guava builder rejects null elements.
        List<Long> idsList = ImmutableList.<Long> builder().add(ids).add(contentId).build();
        // The UUIDs come back as a Set, so any duplicate entries collapse.
        Set<String> uuids = binderFacade.getUuidsFromIds(Type.CONTENT, idsList);

        GlobalIdMap globalIdMap = new GlobalIdMap();
        // Only the CONTENT entry is filled; every other type is left as the new GlobalIdMap
        // created it.
        globalIdMap.get(Type.CONTENT).addAll(uuids);
        return globalIdMap;
    }

    // Content type masks for rule folders and knowledge containers
    public static final ContentFolderGetContentsHandler RULE_HANDLER = 
            new ContentFolderGetContentsHandler(new ContentFilter(34));

    /**
     * Shared by folders, knowledge centers and communities in the add-contents handler map.
     */
    public static final ContentFolderGetContentsHandler KNOWLEDGE_HANDLER = 
            new ContentFolderGetContentsHandler(new ContentFilter(31));
}
