/*
 * Collects a process model folder's models and subfolders, at every depth, into a GlobalIdMap,
 * then adds the folder's own UUID. The nested ProcessModelFolderGetContents walks the tree depth
 * first. For each folder it lists the models, then visits each child folder, recording the child's
 * UUID before recursing into it. Results go into one GlobalIdMap field that each walk replaces at
 * its start. Privilege and invalid-folder errors surface as AppianObjectActionException with
 * access-denied or not-found codes.
 */
package com.torneno.object.action.contents;

import com.torneno.core.expr.portable.Value;
import com.torneno.ix.GlobalIdMap;
import com.torneno.ix.Type;
import com.torneno.object.exceptions.AppianObjectActionException;
import com.torneno.object.selector.SelectContext;
import com.torneno.suiteapi.common.Constants;
import com.torneno.suiteapi.common.ResultPage;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.common.exceptions.InvalidFolderException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.process.ProcessDesignService;
import com.torneno.suiteapi.process.ProcessModel;
import com.torneno.suiteapi.process.ProcessModelFolder;

public class ProcessModelFolderGetContentsHandler implements GetContentsHandler {

    @Override
    public GlobalIdMap getContentsAsGlobalIdMap(Value<?> value, SelectContext selectContext) throws AppianObjectActionException {
        Long folderId = value.longValue();
        ProcessDesignService processDesignService = selectContext.findServiceMatch(ProcessDesignService.class);
        ProcessModelFolder folder;
        GlobalIdMap globalIdMap;
        try {
            // The walk runs before getFolder, and the same catch blocks map failures from either.
            // The folder is fetched only for its UUID.
            globalIdMap = get(folderId, processDesignService).getContentsAsGlobalIdMap();
            folder = processDesignService.getFolder(folderId);
        } catch (PrivilegeException e) {
            throw new AppianObjectActionException(ErrorCode.APP_DESIGNER_FOLDER_ACCESS_PERMISSION_DENIED, e);
        } catch (InvalidFolderException e) {
            throw new AppianObjectActionException(ErrorCode.APP_DESIGNER_FOLDER_NOT_FOUND, e);
        }

        // The root folder's UUID is added after the walk, under PROCESS_MODEL_FOLDER, so the map
        // holds the folder itself as well as everything below it.
        globalIdMap.get(Type.PROCESS_MODEL_FOLDER).add(folder.getUuid());
        return globalIdMap;
    }
    
    public static class ProcessModelFolderGetContents {

        private final ProcessDesignService processDesignService;
        /**
         * Holds the id of the folder where the walk starts, as passed in by get.
         */
        private final Long processModelId;
        /**
         * Written by the recursive helper during a walk; one instance running two walks at once
         * would mix their results.
         */
        private GlobalIdMap globalIdMap;

        public ProcessModelFolderGetContents(ProcessDesignService processDesignService, Long processModelId) {
            this.processDesignService = processDesignService;
            this.processModelId = processModelId;
        }

        public GlobalIdMap getContentsAsGlobalIdMap() throws PrivilegeException, InvalidFolderException {
            // A fresh map per call, so repeated calls do not accumulate earlier results.
            globalIdMap = new GlobalIdMap();
            addModelsAndFoldersToGlobalIdMap(processModelId);
            return globalIdMap;
        }

        private void addModelsAndFoldersToGlobalIdMap(Long parentFolderId) throws PrivilegeException, InvalidFolderException {
            ResultPage modelPage = processDesignService.getProcessModelsForFolder(parentFolderId, 0, -1, null, Constants.SORT_ORDER_ASCENDING);
            // The page results are cast to a Descriptor array, so the service must return that
            // element type.
            ProcessModel.Descriptor[] models = (ProcessModel.Descriptor[]) modelPage.getResults();
            for (ProcessModel.Descriptor model : models) {
                addToGlobalIdMap(Type.PROCESS_MODEL, model.getUuid());
            }

            ResultPage modelFolderPage = processDesignService.getChildFolders(parentFolderId, 0, -1, null, Constants.SORT_ORDER_ASCENDING);
            // Child folders are cast the same way, to a ProcessModelFolder array.
            ProcessModelFolder[] folders = (ProcessModelFolder[]) modelFolderPage.getResults();

            for (ProcessModelFolder folder : folders) {
                addToGlobalIdMap(Type.PROCESS_MODEL_FOLDER, folder.getUuid());
                // Depth-first recursion: for a root with model A and subfolder F containing model
                // B, the order of adds is A, F, B. Depth is bounded only by the folder tree.
                addModelsAndFoldersToGlobalIdMap(folder.getId());
            }
        }

        private final void addToGlobalIdMap(Type type, String uuid) {
            // Adds to the set that the map returns for the given type.
            globalIdMap.get(type).add(uuid);
        }
    }

    /**
     * Factory whose first argument is the folder id where the walk starts, despite its parameter
     * name.
     */
    public static ProcessModelFolderGetContents get(Long processModelId, ProcessDesignService processDesignService) {
        return new ProcessModelFolderGetContents(processDesignService, processModelId);
    }
}
