/*
 * Adds the selected objects to the application given by the required "appId" parameter and reports
 * what was added. It reads the type, UUID and id of each selected object, loads the application,
 * and adds each object whose type is not restricted. If anything was added it saves the
 * application once, then returns a success dictionary with addedIds, numExpected and numReceived.
 * Privilege failures, a missing application and an unavailable application on save come back as
 * localized error dictionaries; other failures are thrown as AppianObjectRuntimeException or
 * passed on.
 */
package com.torneno.object.action;

import com.torneno.core.data.Dictionary;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.server.fn.object.AppianObjectRuntimeException;
import com.torneno.core.expr.server.fn.object.ObjectPropertyName;
import com.torneno.ix.Type;
import com.torneno.ix.TypeIxTypeResolver;
import com.torneno.object.AppianObjectSelection;
import com.torneno.object.AppianObjectSelectionResult;
import com.torneno.object.selector.SelectContext;
import com.torneno.security.authz.AuthorizationException;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.applications.Application;
import com.torneno.suiteapi.applications.ApplicationNotFoundException;
import com.torneno.suiteapi.applications.ApplicationService;
import com.torneno.suiteapi.applications.InvalidActionException;
import com.torneno.suiteapi.applications.InvalidApplicationException;
import com.torneno.suiteapi.applications.InvalidNavigationItemException;
import com.torneno.suiteapi.applications.UnavailableApplicationException;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.common.exceptions.LocaleFormatter;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.type.util.DatatypeUtils;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Locale;
import java.util.Set;

public class AddToApplicationActionHandler implements ActionHandler {
	
	/**
	 * Selected objects of these types are skipped without an error: they are neither added nor
	 * listed in addedIds.
	 */
	@VisibleForTesting
	public static final Set<Type> RESTRICTED_TYPES = Sets.newHashSet(
			Type.ADMINISTERED_PROPERTY,
			Type.APPLICATION,
			Type.DATA_SOURCE,
			Type.THIRD_PARTY_CREDENTIALS
	);


	@Override
	public Value<?> handle(AppianObjectSelection selection, ActionHelper helper,
			SelectContext selectContext) {
		// Throws if appId is missing or null; the cast expects an Integer.
		Integer appId = (Integer) helper.getRequiredValue("appId").getValue();
		ServiceContext serviceContext = selectContext.getServiceContext();
		Locale locale = serviceContext.getLocale();
		AppianObjectSelectionResult selectionResult; 
		try {
			selectionResult = selection.getSelectionResult(null, 
					ObjectPropertyName.TYPE, ObjectPropertyName.UUID, ObjectPropertyName.ID);
		} catch (AppianRuntimeException e) {
			// Only authorization or privilege failures become an error dictionary; any other
			// AppianRuntimeException from the selection is rethrown unchanged.
			if (e.isDelegateInstanceOf(AuthorizationException.class) || e.getCause() instanceof PrivilegeException) {
				return ReturnDictionary.returnError(ErrorCode.APP_DESIGNER_APPLICATION_ADD_PRIVILEGE
						.getMessage(new LocaleFormatter(locale)));
			} else {
				throw e;
			}
		}
		Object[] selectionDictionaries = selectionResult.getResultPage().getResults(); 
		
		ApplicationService appService = selectContext.findServiceMatch(ApplicationService.class);
		Application app = null;
		try {
			// Each failed lookup returns early, so app is non-null by the time the loop below uses
			// it.
			app = appService.getApplication(appId.longValue());
		} catch (PrivilegeException e) {
			return ReturnDictionary.returnError(ErrorCode.APP_DESIGNER_APPLICATION_ADD_PRIVILEGE
					.getMessage(new LocaleFormatter(locale)));
		} catch (ApplicationNotFoundException e) {
			return ReturnDictionary.returnError(ErrorCode.APP_DESIGNER_APPLICATION_NOT_FOUND
					.getMessage(new LocaleFormatter(locale), appId));
		}
		List<Variant> addedIds = Lists.newArrayList();
		for (Object o : selectionDictionaries) {
			Dictionary d = (Dictionary) o;
			
			com.torneno.core.expr.portable.Type type = (com.torneno.core.expr.portable.Type)
					((Variant) d.get(ObjectPropertyName.TYPE.getParameterName())).getValue();
			// The portable type is mapped to its ix Type by type id, so it can be checked against
			// RESTRICTED_TYPES and passed to addObjectsByType.
			Type ixType = TypeIxTypeResolver.getIxType(type.getTypeId());
			if (!RESTRICTED_TYPES.contains(ixType)) {
				String uuid = (String) ((Variant) d.get(ObjectPropertyName.UUID.getParameterName())).getValue();
				Variant id = (Variant) d.get(ObjectPropertyName.ID.getParameterName());
				try {
					// Datatypes are passed as DatatypeUtils.valueOf(uuid); every other type is
					// passed its UUID string as is.
					app.addObjectsByType(ixType, ixType == Type.DATATYPE ? DatatypeUtils.valueOf(uuid) : uuid);
				} catch (InvalidApplicationException e) {
					throw new AppianObjectRuntimeException("There was an error adding an object to application " + appId, e);
				}
				addedIds.add(id);
			}
		}

		// A selection made up only of restricted types leaves the application unsaved and still
		// returns success, with an empty addedIds.
		if (addedIds.size() > 0) {
			try {
				appService.save(app);
			} catch (PrivilegeException e) {
				return ReturnDictionary.returnError(ErrorCode.APP_DESIGNER_APPLICATION_ADD_PRIVILEGE
						.getMessage(new LocaleFormatter(locale)));
			} catch (UnavailableApplicationException e) {
				return ReturnDictionary.returnError(ErrorCode.APP_DESIGNER_APPLICATION_ADD_UNAVAILABLE
						.getMessage(new LocaleFormatter(locale)));
			} catch (InvalidApplicationException | ApplicationNotFoundException | InvalidActionException | InvalidNavigationItemException e) {
				throw new AppianObjectRuntimeException("There was an error adding an object to application "+appId, e);
			} 
		}
		
		// Example: 5 references are selected, 4 of them resolve, and 1 of those is an application;
		// this gives numExpected 5, numReceived 4 and 3 entries in addedIds.
		int originalRequest = selectionResult.getSelectedReferences().size();
		Dictionary dictionary = new Dictionary(
				new String[] {"addedIds", "numExpected", "numReceived"}, 
				new Value[] {
						com.torneno.core.expr.portable.Type.LIST_OF_VARIANT
							.valueOf(addedIds.toArray(new Variant[0])),
						com.torneno.core.expr.portable.Type.INTEGER
							.valueOf(originalRequest),
						com.torneno.core.expr.portable.Type.INTEGER
							.valueOf(selectionDictionaries.length)});
		
		return ReturnDictionary.returnSuccess(
				com.torneno.core.expr.portable.Type.DICTIONARY.valueOf(dictionary));
	}

}
