/*
 * Runs a datatype reference update through the impacts facade found in the select context, using
 * the selection's local id map. The resulting counts and the log document and folder details are
 * then returned as a success dictionary. Counts become INTEGER values and the names become STRING
 * values under fixed keys.
 */
package com.torneno.object.action;

import com.torneno.applications.ImportDetails;
import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.ix.UpdateDatatypeImpactsFacade;
import com.torneno.object.AppianObjectSelection;
import com.torneno.object.selector.SelectContext;

public class UpdateDatatypeReferencesActionHandler implements ActionHandler {

    @Override
    public Value<?> handle(AppianObjectSelection selection, ActionHelper helper, SelectContext selectContext) {
        UpdateDatatypeImpactsFacade exportImportFacade = selectContext.findServiceMatch(UpdateDatatypeImpactsFacade.class);
        ImportDetails importDetails = exportImportFacade.updateDatatypeReferences(selection.getLocalIdMap());
        Value numExpected = Type.INTEGER.valueOf(importDetails.getNumExpected());
        Value numFailed = Type.INTEGER.valueOf(importDetails.getNumFailed());
        Value numImported = Type.INTEGER.valueOf(importDetails.getNumImported());
        Value numWarnings = Type.INTEGER.valueOf(importDetails.getNumWarnings());
        // The log document id and the log folder id are narrowed with intValue() so they can be
        // stored as INTEGER values.
        Value logId = Type.INTEGER.valueOf(importDetails.getLogDocumentId().intValue());
        Value logName = Type.STRING.valueOf(importDetails.getLogDocumentName());
        Value folderId = Type.INTEGER.valueOf(importDetails.getLogFolderId().intValue());
        Value folderName = Type.STRING.valueOf(importDetails.getLogFolderName());

        // Keys and values are paired by position: each key takes the value at the same index, so
        // reordering one array without the other mislabels a field.
        Dictionary dictionary = new Dictionary(
                new String[] { "numExpected", "numFailed", "numImported", "numWarnings", "logId", "logName", "folderId", "folderName" },
                new Value[]{ numExpected, numFailed, numImported, numWarnings, logId, logName, folderId, folderName });

        return ReturnDictionary.returnSuccess(Type.DICTIONARY.valueOf(dictionary));
    }
}
