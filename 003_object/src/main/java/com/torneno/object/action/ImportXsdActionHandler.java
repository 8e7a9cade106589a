/*
 * Imports an XSD from the document whose id arrives as the required "docId" action value, then
 * reports which of the imported top-level data types are new. The facade is wrapped around that
 * id, the session context, and the content and type services from the select context. Each caught
 * exception kind becomes an error dictionary instead of propagating. On success, the top-level
 * types are filtered against the new ones and their ids are returned as a list of data type
 * values.
 */
package com.torneno.object.action;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.exceptions.AppianException;
import com.torneno.ix.binding.UnresolvedError;
import com.torneno.object.AppianObjectSelection;
import com.torneno.object.selector.SelectContext;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.common.exceptions.LocaleFormatter;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.content.exceptions.HasChildrenException;
import com.torneno.suiteapi.content.exceptions.InvalidContentException;
import com.torneno.suiteapi.type.Datatype;
import com.torneno.suiteapi.type.exceptions.ImportException;
import com.torneno.type.ExtendedTypeService;
import com.torneno.type.config.xsd.facade.ImportXsdFacade;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class ImportXsdActionHandler implements ActionHandler {

  private static final String DOC_ID = "docId";

  public ImportXsdActionHandler () {}

  @Override
  public Value<?> handle(AppianObjectSelection selection, ActionHelper actionHelper, SelectContext selectContext) {
    // A value that is not an Integer fails here with a ClassCastException, before any service is
    // looked up.
    Integer docId = (Integer) actionHelper.getRequiredValue(DOC_ID).getValue();

    ContentService contentService = selectContext.findServiceMatch(ContentService.class);
    ServiceContext serviceContext = selectContext.getServiceContext();
    ExtendedTypeService ets = selectContext.findServiceMatch(ExtendedTypeService.class);
    ImportXsdFacade importXsdFacade;

    try {
      importXsdFacade = ImportXsdFacade.wrap(docId.longValue(), serviceContext, contentService, ets).importXsd();
    } catch (InvalidContentException | HasChildrenException e) {
      Locale locale = serviceContext.getLocale();
      // Content errors are wrapped in the unexpected-error message for the session locale. The
      // cast reads both exception kinds' messages through their shared base type.
      return ReturnDictionary.returnError(ErrorCode.APP_DESIGNER_ACTION_UNEXPECTED_ERROR.getMessage(new LocaleFormatter(locale), ((AppianException) e).getMessage()));
    } catch(IOException | ImportException e) {
      return ReturnDictionary.returnError(e.getMessage());
    } catch(UnresolvedError e) {
      // Reports the message of the exception the unresolved error carries, not its own message.
      return ReturnDictionary.returnError(e.getUnresolvedException().getMessage());
    }

    Datatype[] topLevelDatatypes = importXsdFacade.getTopLevelDatatypes();
    // Held as a hash set so each top-level type can be checked quickly; membership relies on
    // Datatype equality.
    Set<Datatype> newDatatypes = Sets.newHashSet(importXsdFacade.getNewDatatypes());
    // Ids keep the top-level array's order. For example, top-level [A, B, C] with new types {C, A,
    // X} yields [id of A, id of C]; X is left out because it is not top-level.
    List<Integer> newDatatypeIds = Lists.newLinkedList();
    for (Datatype dt : topLevelDatatypes) {
      if (newDatatypes.contains(dt)) {
        newDatatypeIds.add(dt.getId().intValue());
      }
    }

    // Send back list of ids of the new top-level data types
    return ReturnDictionary.returnSuccess(Type.LIST_OF_DATATYPE.valueOf(newDatatypeIds.toArray(new Integer[newDatatypeIds.size()])));
  }

}
