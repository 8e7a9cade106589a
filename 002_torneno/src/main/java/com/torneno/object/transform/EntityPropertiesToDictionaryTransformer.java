/*
 * Turns one requested object property into a key/value pair for a dictionary. Each key and its
 * value are appended to the parallel keys and values lists, so the two lists stay aligned by
 * index. Permission flags, the edit link and the image URL are built here, and every other
 * property goes to the base class's default handling. Permission flags come from EntityRoleHelper,
 * using the caller's role name. The edit link uses a row-specific version only when VERSION_NUMBER
 * was among the requested properties.
 */
package com.torneno.object.transform;

import com.torneno.core.Constants;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.environment.SettingsProvider;
import com.torneno.core.expr.server.fn.object.ObjectPropertyName;
import com.torneno.suiteapi.content.ContentConstants;

import java.util.List;
import java.util.Optional;

/**
 * This class does some entity specific translations to the property data.
 * Some translate to Type.BOOLEAN. Some translate to Type.SAFE_URI
 *
 */
public class EntityPropertiesToDictionaryTransformer extends AbstractPropertiesToDictionaryTransformer {
    private final EntityRoleHelper entityRoleHelper;
    /**
     * Produces the EDIT_LINK value from the current row's results and a version number.
     */
    private final EditLinkFactory editLinkBuilder;
    private final SettingsProvider settingsProvider;

    protected EntityPropertiesToDictionaryTransformer(Type objectType, String objectImagePath,
                                                      EditLinkFactory editLinkBuilder,
                                                      String resourceType, EntityRoleHelper entityRoleHelper,
                                                      SettingsProvider settingsProvider) {
        super(objectType, objectImagePath, resourceType);
        this.entityRoleHelper = entityRoleHelper;
        this.editLinkBuilder = editLinkBuilder;
        this.settingsProvider = settingsProvider;
    }

    @Override
    protected void sourceSpecificTransformations(ObjectPropertiesData objectPropertiesData, ResultsHelper resultsHelper,
                                                 java.util.List<String> keys, java.util.List<Value> values, String userRoleName, int numOfVersions) {
        // Exactly one key/value pair is added per call in every branch, which keeps the two lists
        // the same length.
        switch (objectPropertiesData.objectPropertyName()) {
            case CAN_ADMIN:
                keys.add(ObjectPropertyName.CAN_ADMIN.getParameterName());
                boolean canAdmin = entityRoleHelper.isAdminRole(userRoleName);
                // The role check's boolean is mapped to the matching constant before being wrapped
                // as a BOOLEAN value.
                values.add(Type.BOOLEAN.valueOf(canAdmin ? Constants.BOOLEAN_TRUE : Constants.BOOLEAN_FALSE));
                break;
            case CAN_EDIT:
                keys.add(ObjectPropertyName.CAN_EDIT.getParameterName());
                boolean canEdit = entityRoleHelper.isEditorRole(userRoleName);
                values.add(Type.BOOLEAN.valueOf(canEdit ? Constants.BOOLEAN_TRUE : Constants.BOOLEAN_FALSE));
                break;
            case CAN_AUDIT:
                keys.add(ObjectPropertyName.CAN_AUDIT.getParameterName());
                boolean canAudit = entityRoleHelper.isViewerRole(userRoleName);
                values.add(Type.BOOLEAN.valueOf(canAudit ? Constants.BOOLEAN_TRUE : Constants.BOOLEAN_FALSE));
                break;
            case CAN_VIEW:
                keys.add(ObjectPropertyName.CAN_VIEW.getParameterName());
                boolean canView = entityRoleHelper.isViewerRole(userRoleName);
                values.add(Type.BOOLEAN.valueOf(canView ? Constants.BOOLEAN_TRUE : Constants.BOOLEAN_FALSE));
                break;
            case EDIT_LINK:
                // Left empty when no version is looked up, so the link falls back to
                // VERSION_CURRENT.
                Optional<Integer> version = Optional.empty();
                // A versioned subclass reads a preprocessed mapping that it stores only when
                // VERSION_NUMBER was requested, so the lookup is gated on the same condition.
                if (objectPropertiesData.objectPropertyNames().contains(ObjectPropertyName.VERSION_NUMBER)){
                    version = getForVersionNumber(objectPropertiesData.propertiesDataMapping(), resultsHelper);
                }
                keys.add(ObjectPropertyName.EDIT_LINK.getParameterName());
                values.add(editLinkBuilder.get(resultsHelper, version.orElse(ContentConstants.VERSION_CURRENT)));
                break;
            case IMAGE_URL:
                keys.add(ObjectPropertyName.IMAGE_URL.getParameterName());
                // The link root and the image path are joined with no separator added, so any
                // separator must already be present on one side.
                values.add(Type.SAFE_URI.valueOf(settingsProvider.getLinkRoot() + objectImagePath));
                break;
            default:
                // Properties with no entity-specific rule are delegated together with the same
                // lists, so alignment is kept there too.
                toDictionaryDefault(objectPropertiesData.objectPropertyName(), objectPropertiesData.propertiesDataMapping(), resultsHelper, keys, values);
                break;
        }
    }
}
