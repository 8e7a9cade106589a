/*
 * Supplies the naming and storage details used to generate a quick app's types and objects,
 * reading most values straight from the wrapped QuickApp. Derived spellings of the record name are
 * computed on first request and cached in fields, so later changes to the QuickApp's record names
 * are not reflected. The rules folder and data store config are filled in by setters and stay null
 * until set. The data source key is read from permissions configuration on first use.
 */
package com.torneno.object.quickapps;

import com.torneno.ix.binding.UnresolvedException;
import com.torneno.object.quickapps.backend.QuickApp;
import com.torneno.object.quickapps.backend.QuickAppFieldFacade;
import com.torneno.object.quickapps.cdt.CdtContext;
import com.torneno.security.authz.SystemRole;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.suite.cfg.PermissionsConfiguration;
import com.torneno.type.external.config.DataStoreConfig;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.WordUtils;

public class QuickAppContext implements CdtContext {
    private final QuickApp quickApp;
    private Long rulesFolderId;
    private DataStoreConfig dataStoreConfig;
    private String dataSourceKey;
    private String titleCasedRecordName; //recordName without spaces
    private String titleCasedPluralRecordName; //recordPluralName without spaces
    private String camelCasedRecordName;
    private String lowerCasedRecordName;
    private Long kGroupId;
    private Long qacGroupId;

    public QuickAppContext(final QuickApp quickApp, Long kGroupId) throws UnresolvedException {
        this.quickApp = quickApp;
        this.kGroupId = kGroupId;
        // The creator group ID is resolved at construction, so a role that cannot be resolved
        // fails here with UnresolvedException rather than later.
        qacGroupId = SystemRole.QUICK_APP_CREATOR.getGroupId();
    }

    @Override
    public String getNamespace() {
        return "urn:com:appian:types:" + getPrefix();
    }

    @Override
    public String getTitleCasedRecordName() {
        if (titleCasedRecordName == null) {
            // Capitalizes each word, then strips all whitespace, so "purchase order" becomes
            // "Purchase Order" and then "PurchaseOrder".
            titleCasedRecordName = WordUtils.capitalize(getRecordName()).replaceAll("\\s", ""); // removing white space
        }
        return titleCasedRecordName;
    }

    @Override
    public String getTitleCasedPluralRecordName() {
        if (titleCasedPluralRecordName == null) {
            titleCasedPluralRecordName = WordUtils.capitalize(getRecordPluralName()).replaceAll("\\s", ""); // removing white space
        }
        return titleCasedPluralRecordName;
    }

    @Override
    public String getCamelCasedRecordName() {
        if (camelCasedRecordName == null) {
            // Builds on the cached title-cased form, so "purchase order" yields "purchaseOrder".
            camelCasedRecordName = StringUtils.uncapitalize(getTitleCasedRecordName());
        }
        return camelCasedRecordName;
    }

    @Override
    public String getLowerCasedRecordName() {
        if (lowerCasedRecordName == null) {
            // Unlike the other forms, spaces are kept here, so "Purchase Order" becomes "purchase
            // order".
            lowerCasedRecordName = StringUtils.lowerCase(getRecordName());
        }
        return lowerCasedRecordName;
    }

    @Override
    public String getConstantCaseRecordName() {
        // This form is not cached but recomputed on every call; "purchase order" gives
        // "PURCHASE_ORDER", with each whitespace character replaced by an underscore.
        return StringUtils.upperCase(getRecordName()).replaceAll("\\s", "_");
    }

    @Override
    public String getAppName() {
        return quickApp.getName();
    }

    @Override
    public String getAppNameSanitized() {
        return null;
    }

    @Override
    public String getRecordName() {
        return quickApp.getRecordName();
    }

    @Override
    public String getRecordNameSanitized() {
        return null;
    }

    @Override
    public String getRecordPluralName() {
        return quickApp.getRecordPluralName();
    }

    @Override
    public String getPrefix() {
        return quickApp.getPrefix();
    }

    @Override
    public String getDbNamespaceAndPrefix() {
        // Prepends a fixed "qckapp_" marker to the database prefix, so a prefix of "po" gives
        // "qckapp_po".
        return "qckapp_" + quickApp.getDatabasePrefix();
    }

    @Override
    public String getMainTableName() {
        return quickApp.getMainTableName();
    }

    @Override
    public String getChangeTableName() {
        return quickApp.getChangeTableName();
    }

    @Override
    public List<QuickAppFieldFacade> getFieldFacades() {
        // Builds a new facade list on each call from the app's fields and its database prefix.
        return QuickAppFieldFacade.facades(quickApp.getFields(), quickApp.getDatabasePrefix());
    }

    public Long getRulesFolderId() {
        return rulesFolderId;
    }

    public void setRulesFolderId(Long rulesFolderId) {
        this.rulesFolderId = rulesFolderId;
    }

    public DataStoreConfig getDataStoreConfig() {
        return dataStoreConfig;
    }

    public void setDataStoreConfig(DataStoreConfig dataStoreConfig) {
        this.dataStoreConfig = dataStoreConfig;
    }

    public String getQuickAppDataSourceKey() {
        // The key is looked up on first call only; if configuration returns null, the lookup
        // repeats on the next call.
        if (dataSourceKey == null) {
            PermissionsConfiguration configuration = ConfigurationFactory.getConfiguration(PermissionsConfiguration.class);
            dataSourceKey = configuration.getQuickAppsDataSourceKey();
        }
        return dataSourceKey;
    }

    public Long getGroupId() {
        return kGroupId;
    }

    public Long getQACGroupId() {
        return qacGroupId;
    }
}
