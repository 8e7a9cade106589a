/*
 * Holds the state that Quick App operations hand from one step to the next: the incoming DTO, the
 * stored QuickApp, the created application, group and folder ids, template values, the object map
 * and field and CDT data. Instances are made only through Builder, either seeded from a DTO or
 * copied from an earlier context, so a step returns a new context instead of changing the one it
 * got. The data source key and template folder are read from suite configuration on first use when
 * the builder did not set them, and are then kept on the instance. Both maps are exposed
 * read-only.
 */
package com.torneno.object.quickapps.operations;

import com.torneno.object.quickapps.TemplateKeys;
import com.torneno.object.quickapps.backend.QuickApp;
import com.torneno.object.quickapps.backend.QuickAppFieldFacade;
import com.torneno.object.quickapps.cdt.CdtData;
import com.torneno.object.quickapps.operations.shared.CdtAndLookupRuleContext;
import com.torneno.suite.SuiteConfiguration;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.suite.cfg.PermissionsConfiguration;
import com.torneno.suiteapi.applications.Application;
import com.torneno.type.cdt.QuickAppsDtoQuickApp;
import com.torneno.type.external.config.PersistedDataStoreConfig;
import com.google.common.base.Preconditions;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Immutable class to keep the context.
 */
public final class OperationContext {
	
	/**
	 * Subfolder of the configured Quick Apps path, used as the default template folder.
	 */
	private static final String STANDARD_TEMPLATE_FOLDER = "standard-template";

	private final Application application;
	private final boolean applicationPersistNeeded;
	private final Long administratorsGroupId;
	private final String administratorsGroupUuid;
	private final Long collaboratorsGroupId;
	private final Map<String, String> objectMap;
	private final QuickApp quickApp;
	private final QuickAppsDtoQuickApp quickAppDto;
	private final boolean quickAppPersistNeeded;
	private final Long rulesFolderId;
	private final Map<String, String> templateKeys;
	private final PersistedDataStoreConfig dataStoreConfig;
	private final List<QuickAppFieldFacade> facadeList;
	private final List<CdtAndLookupRuleContext> cdtAndLookupRuleContextList;
	private final CdtData mainCdtData;
	private final CdtData changeCdtData;
	private final boolean wasCreatedInDesigner;
	
	/**
	 * Not final so that the getters below can fill these in lazily from configuration and keep the
	 * result.
	 */
	private String dataSourceKey;
	private File templateFolder;
	private boolean isCreateContext = true;

	private OperationContext(Builder builder) {
		this.application = builder.application;
		// A null map from the builder becomes an empty one, so getTemplateValues and getObjectMap
		// never return null; the map is wrapped, not copied, so the read-only view sits over the
		// builder's own map.
		this.templateKeys = Collections.unmodifiableMap(builder.templateKeys == null ? new HashMap<>() : builder.templateKeys);
		this.objectMap = Collections.unmodifiableMap(builder.objectMap == null ? new HashMap<>() : builder.objectMap);
		this.quickApp = builder.quickApp;
		this.quickAppDto = builder.quickAppDto;
		this.applicationPersistNeeded = builder.applicationPersistNeeded;
		this.quickAppPersistNeeded = builder.quickAppPersistNeeded;
		this.rulesFolderId = builder.rulesFolderId;
		this.collaboratorsGroupId = builder.collaboratorsGroupId;
		this.administratorsGroupId = builder.administratorGroupId;
		this.administratorsGroupUuid = builder.administratorsGroupUuid;
		this.templateFolder = builder.templateFolder;
		this.dataStoreConfig = builder.dataStoreConfig;
		this.dataSourceKey = builder.dataSourceKey;
		// Lists and CdtData are kept by reference, so a context copied through builder(context)
		// shares the same list objects.
		this.facadeList = builder.facadeList;
		this.cdtAndLookupRuleContextList = builder.cdtAndLookupRuleContextList;
		this.mainCdtData = builder.mainCdtData;
		this.changeCdtData = builder.changeCdtData;
		this.isCreateContext = builder.isCreateContext;
		// isHidden is a Boolean that may be null; a null value or a missing QuickApp gives false,
		// and only an explicit TRUE gives true.
		if (quickApp != null && quickApp.isHidden() != null) {
			this.wasCreatedInDesigner = quickApp.isHidden();
		} else {
			this.wasCreatedInDesigner = false;
		}
	}

	public Application getApplication() {
		return this.application;
	}

	public Long getCollaboratorsGroupId() {
		return this.collaboratorsGroupId;
	}

	public Map<String, String> getObjectMap() {
		return this.objectMap;
	}

	public QuickApp getQuickApp() {
		return quickApp;
	}

	public QuickAppsDtoQuickApp getQuickAppDto() {
		return this.quickAppDto;
	}

	public String getQuickAppDataSourceKey() {
		// When the builder set no key, the first call reads the Quick Apps data source key from
		// PermissionsConfiguration and stores it; later calls, and contexts copied after that
		// point, reuse the stored value.
		if (dataSourceKey == null) {
			PermissionsConfiguration configuration = ConfigurationFactory.getConfiguration(PermissionsConfiguration.class);
			dataSourceKey = configuration.getQuickAppsDataSourceKey();
		}
		return dataSourceKey;
	}

	public Long getRulesFolderId() {
		return rulesFolderId;
	}

	public File getTemplateFolder() {
		// Without an explicit folder, falls back to the standard-template subfolder of the
		// SuiteConfiguration Quick Apps path and keeps it; for example, a path of /data/qa gives
		// /data/qa/standard-template.
		if (templateFolder == null) {
			SuiteConfiguration config = ConfigurationFactory.getConfiguration(SuiteConfiguration.class);
			templateFolder = new File(config.getQuickAppsPath(), STANDARD_TEMPLATE_FOLDER);
		}
		return templateFolder;
	}

	/**
	 * Keys are the strings from TemplateKeys.GenericKey.getKeyValue, as set through
	 * Builder.templateValue, plus any keys passed to Builder.templateValues.
	 */
	public Map<String, String> getTemplateValues() {
		return templateKeys;
	}

	public boolean isApplicationPersistNeeded() {
		return this.applicationPersistNeeded;
	}

	public boolean isQuickAppPersistNeeded() {
		return this.quickAppPersistNeeded;
	}

	public PersistedDataStoreConfig getDataStoreConfig() {
		return dataStoreConfig;
	}

	public Long getAdministratorsGroupId() {
		return this.administratorsGroupId;
	}

	public String getAdministratorsGroupUuid() {
		return this.administratorsGroupUuid;
	}

	public List<QuickAppFieldFacade> getFacadeList() {
		return this.facadeList;
	}

	public List<CdtAndLookupRuleContext> getCdtAndLookupRuleContextList() {
		return cdtAndLookupRuleContextList;
	}

	public CdtData getMainCdtData() {
		return mainCdtData;
	}

	public CdtData getChangeCdtData() {
		return changeCdtData;
	}

	public boolean isCreateContext() {
		return isCreateContext;
	}
	
	public boolean wasCreatedInDesigner() {
		return wasCreatedInDesigner;
	}

	/**
	 * Starts a builder that holds every value of an existing context, so a step can change a few
	 * fields and build the context that follows.
	 */
	public static Builder builder(OperationContext context) {
		return new Builder(context);
	}

	/**
	 * Starts a builder for a fresh run; every value other than the DTO starts as null, empty or
	 * false, except isCreateContext, which starts as true.
	 */
	public static Builder builder(QuickAppsDtoQuickApp quickAppDto) {
		return new Builder(quickAppDto);
	}

	/**
	 * Collects the values for one OperationContext; each setter returns the builder for chaining,
	 * and build makes a context from the values held at that moment.
	 */
	public static class Builder {

		private Application application = null;
		private boolean applicationPersistNeeded = false;
		private Long collaboratorsGroupId = null;
		private QuickAppsDtoQuickApp quickAppDto = null;
		private boolean quickAppPersistNeeded = false;
		private QuickApp quickApp = null;
		private Map<String, String> objectMap = null;
		private Long rulesFolderId = null;
		private File templateFolder = null;
		private Map<String, String> templateKeys = null;
		private PersistedDataStoreConfig dataStoreConfig = null;
		private String dataSourceKey = null;
		private List<QuickAppFieldFacade> facadeList;
		private List<CdtAndLookupRuleContext> cdtAndLookupRuleContextList;
		private CdtData mainCdtData;
		private CdtData changeCdtData;
		private boolean isCreateContext = true;
		private Long administratorGroupId;
		private String administratorsGroupUuid;

		Builder(OperationContext existingContext) {
			this.application = existingContext.application;
			this.applicationPersistNeeded = existingContext.applicationPersistNeeded;
			this.collaboratorsGroupId = existingContext.collaboratorsGroupId;
			this.quickAppDto = existingContext.quickAppDto;
			this.quickAppPersistNeeded = existingContext.quickAppPersistNeeded;
			this.quickApp = existingContext.quickApp;
			this.rulesFolderId = existingContext.rulesFolderId;
			// Copies the raw fields rather than calling the getters, so a lazily resolved folder
			// or key carries over only if the source context had already resolved it.
			this.templateFolder = existingContext.templateFolder;
			this.dataStoreConfig = existingContext.dataStoreConfig;
			this.dataSourceKey = existingContext.dataSourceKey;
			this.facadeList = existingContext.facadeList;
			this.cdtAndLookupRuleContextList = existingContext.cdtAndLookupRuleContextList;
			this.mainCdtData = existingContext.mainCdtData;
			this.changeCdtData = existingContext.changeCdtData;
			// The maps are copied so that edits made through this builder do not reach the
			// read-only maps of the source context.
			this.templateKeys = new HashMap<>(existingContext.templateKeys);
			this.objectMap = new HashMap<>(existingContext.objectMap);
			this.isCreateContext = existingContext.isCreateContext;
			this.administratorGroupId = existingContext.administratorsGroupId;
			this.administratorsGroupUuid = existingContext.administratorsGroupUuid;
		}

		Builder(QuickAppsDtoQuickApp quickAppDto) {
			// A null DTO fails here with IllegalArgumentException.
			Preconditions.checkArgument(quickAppDto != null, "Building an operation context against a DTO requires a valid DTO");
			this.quickAppDto = quickAppDto;
			// templateKeys starts non-null so that templateValue and templateValues can change it;
			// objectMap stays null until it is set and becomes an empty map in the built context.
			this.templateKeys = new HashMap<>();
		}

		public Builder application(Application application) {
			this.application = application;
			return this;
		}

		public Builder applicationPersistNeeded(boolean needed) {
			this.applicationPersistNeeded = needed;
			return this;
		}

		public Builder dataSourceKey(String dataSourceKey) {
			this.dataSourceKey = dataSourceKey;
			return this;
		}

		public Builder collaboratorsGroupId(Long collaboratorsGroupId) {
			this.collaboratorsGroupId = collaboratorsGroupId;
			return this;
		}
		
		public Builder administratorsGroupId(Long administratorsGroupId) {
			this.administratorGroupId = administratorsGroupId;
			return this;
		}
		
		public Builder administratorsGroupUuid(String administratorsGroupUuid) {
			this.administratorsGroupUuid = administratorsGroupUuid;
			return this;
		}

		/**
		 * The given map is stored as is and later only wrapped read-only, so later changes the
		 * caller makes to it show through the built context.
		 */
		public Builder objectMap(Map<String, String> objectMap) {
			this.objectMap = objectMap;
			return this;
		}

		public Builder quickApp(QuickApp quickApp) {
			this.quickApp = quickApp;
			return this;
		}

		public Builder quickAppPersistNeeded(boolean needed) {
			this.quickAppPersistNeeded = needed;
			return this;
		}

		public Builder rulesFolderId(Long folderId) {
			this.rulesFolderId = folderId;
			return this;
		}

		public Builder templateFolder(File templateFolder) {
			this.templateFolder = templateFolder;
			return this;
		}

		/**
		 * A null value removes the key instead of storing null; for example, setting a key to
		 * "Cases" and then to null leaves it absent, and a null key throws
		 * IllegalArgumentException.
		 */
		public Builder templateValue(TemplateKeys.GenericKey key, String value) {
			Preconditions.checkArgument(key != null, "Key must not be null");
			String keyString = key.getKeyValue();
			if (value == null) {
				if (templateKeys.containsKey(keyString)) {
					templateKeys.remove(keyString);
				}
			} else {
				templateKeys.put(keyString, value);
			}
			return this;
		}

		/**
		 * Merges the values over the current ones, replacing entries that have equal keys; passing
		 * null clears every template value set so far.
		 */
		public Builder templateValues(Map<String, String> values) {
			if (values == null) {
				this.templateKeys.clear();
			} else {
				templateKeys.putAll(values);
			}
			return this;
		}

		public Builder dataStoreConfig(PersistedDataStoreConfig dsConfigId) {
			this.dataStoreConfig = dsConfigId;
			return this;
		}

		public Builder facadeList(List<QuickAppFieldFacade> facadeList) {
			this.facadeList = facadeList;
			return this;
		}

		public Builder cdtAndLookupRuleList(List<CdtAndLookupRuleContext> cdtAndLookupRuleContextList) {
			this.cdtAndLookupRuleContextList = cdtAndLookupRuleContextList;
			return this;
		}

		public Builder mainCdtData(CdtData cdtData) {
			this.mainCdtData = cdtData;
			return this;
		}

		public Builder changeCdtData(CdtData cdtData) {
			this.changeCdtData = cdtData;
			return this;
		}

		public Builder isCreateContext(boolean isCreateContext) {
			this.isCreateContext = isCreateContext;
			return this;
		}

		/**
		 * Each call wraps this builder's current template and object maps, so contexts built from
		 * the same builder share those maps.
		 */
		public OperationContext build() {
			return new OperationContext(this);
		}
	}
}
