/*
 * Creates or updates content objects and groups, retrying with a numbered suffix whenever the
 * platform reports that the name is already taken. The suffix starts at 2 and grows by one per
 * retry, and each attempt appends it to the original name rather than to the last name tried. The
 * passed object is renamed in place, so after a successful call it carries the name that worked.
 */
package com.torneno.object.quickapps.operations;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.server.fn.object.AppianObjectRuntimeException;
import com.torneno.suiteapi.common.exceptions.DuplicateNameException;
import com.torneno.suiteapi.content.Content;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.content.exceptions.InsufficientNameUniquenessException;
import com.torneno.suiteapi.personalization.Group;
import com.torneno.suiteapi.personalization.GroupService;
import com.google.common.base.Preconditions;

public final class QuickAppUniqueNameUtils {

	private QuickAppUniqueNameUtils() {
		/*
		 * Prevent instantiation
		 */
	}
	
	/**
	 * Rule folders get " n" and other content gets "_n"; for example, a taken name "Cases" is
	 * tried next as "Cases_2" and then "Cases_3". Any other exception ends the loop as an
	 * AppianObjectRuntimeException naming the last name tried, and a null name fails at once with
	 * a NullPointerException.
	 */
	public static Content createUniquelyNamedContentObject(ContentService contentService, Content contentObject, Type type) {
		Preconditions.checkNotNull(contentObject.getName(), "Content Object should exist!");
		Content createdContent = null;
		String objectName = contentObject.getName();
		String uniqueName = objectName;
		boolean unique = false;
		int uniqueSuffix = 2;
		while (!unique) {
			try {
				Long objectId = contentService.create(contentObject, ContentConstants.UNIQUE_FOR_ALL);
				unique = true;
				// Reads back the current version by the new id, so the result is the stored object
				// rather than the argument.
				createdContent = contentService.getVersion(objectId, ContentConstants.VERSION_CURRENT);
			} catch (InsufficientNameUniquenessException e) {
				if (Type.RULE_FOLDER.equals(type)) {
					uniqueName = objectName.concat(" " + uniqueSuffix);
				} else {
					uniqueName = objectName.concat("_" + uniqueSuffix);
				}
				uniqueSuffix++;
				contentObject.setName(uniqueName);
			} catch (Exception e) {
				throw new AppianObjectRuntimeException("Problem creating Quick App content object by name: " + uniqueName, e);
			}
		}
		return createdContent;
	}

	/**
	 * Uses the same retry with " n" for every group, so "Admins" becomes "Admins 2" after the
	 * first DuplicateNameException. Returns the id of the new group.
	 */
	public static Long createUniquelyNamedGroup(GroupService gs, Group pGroup) throws Exception {
		Long groupId = null;
		String objectName = pGroup.getGroupName();
		boolean unique = false;
		int uniqueSuffix = 2;
		while (!unique) {
			try {
				groupId = gs.createGroup(pGroup);
				unique = true;
			} catch (DuplicateNameException e) {
				String uniqueName = objectName.concat(" " + uniqueSuffix);
				uniqueSuffix++;
				pGroup.setGroupName(uniqueName);
			} catch (Exception e) {
				throw new AppianObjectRuntimeException("Quick App group by name " + objectName + " could not be created.\n", e);
			}
		}
		return groupId;
	}

	/**
	 * Uses the same suffix scheme for updates, and the loop ends as soon as updateGroup succeeds.
	 */
	public static void updateGroupWithUniqueName(GroupService gs, Group pGroup) throws Exception {
		String objectName = pGroup.getGroupName();
		boolean unique = false;
		int uniqueSuffix = 2;
		while (!unique) {
			try {
				gs.updateGroup(pGroup);
				unique = true;
			} catch (DuplicateNameException e) {
				String uniqueName = objectName.concat(" " + uniqueSuffix);
				uniqueSuffix++;
				pGroup.setGroupName(uniqueName);
			} catch (Exception e) {
				throw new AppianObjectRuntimeException("Quick App group by name " + objectName + " could not be created.\n", e);
			}
		}
	}
}
