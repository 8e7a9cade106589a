/*
 * Builds a new map from type id to the handler that reads and writes role maps for objects of that
 * type. get registers the built-in handlers first: process models, process model folders, feeds,
 * record types and UI containers. It then adds one handler per ObjectSecuritySupport. Later puts
 * replace earlier ones for the same key, so a support that lists a built-in type id overrides it,
 * and a later support overrides an earlier one. Each call creates fresh handler instances, so
 * identifiers gathered in one returned map never show up in another.
 */
package com.torneno.object.action.security;

import com.torneno.common.config.LegacyServiceProvider;
import com.torneno.record.service.RecordTypeService;
import com.torneno.suiteapi.common.Provider;
import com.torneno.suiteapi.process.ProcessDesignService;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.tempo.rdbms.FeedService;
import com.torneno.type.AppianTypeLong;
import com.torneno.uicontainer.service.UiContainerService;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

/**
 * Provider of a map with TypeRef Long keys and value of the {@link RoleMapCollectorAndTransformer} that knows how to collect
 * and transform all the {@link RoleMapDefinition}s of the {@link TypedValue}s for a given type.
 */
public class RoleMapCollectorAndTransformerMapProvider implements Provider<Map<Long, RoleMapCollectorAndTransformer>> {

    private final ProcessDesignService processDesignService;

    private final LegacyServiceProvider legacyServiceProvider;

    private final TypeService typeService;

    private final FeedService feedService;

    private final RecordTypeService recordTypeService;

    private final UiContainerService uiContainerService;

    private final List<ObjectSecuritySupport> objectSecuritySupportList;

    public RoleMapCollectorAndTransformerMapProvider(LegacyServiceProvider legacyServiceProvider,
            ProcessDesignService processDesignService,
            FeedService feedService,
            RecordTypeService recordTypeService,
            UiContainerService uiContainerService,
            TypeService typeService,
            List<ObjectSecuritySupport> objectSecuritySupportList) {
        this.processDesignService = processDesignService;
        this.legacyServiceProvider = legacyServiceProvider;
        this.feedService = feedService;
        this.uiContainerService = uiContainerService;
        this.recordTypeService = recordTypeService;
        this.typeService = typeService;
        this.objectSecuritySupportList = objectSecuritySupportList;
    }

    @Override
    public Map<Long, RoleMapCollectorAndTransformer> get() {
        // A new map and new handlers on every call, because the handlers hold gathered identifiers
        // as mutable state.
        Map<Long, RoleMapCollectorAndTransformer> collectorAndTransformerMap = Maps.newHashMap();
        addProcessModelCollectorAndTransformer(collectorAndTransformerMap);
        addProcessModelFolderCollectorAndTransformer(collectorAndTransformerMap);
        addFeedCollectorAndTransformer(collectorAndTransformerMap);
        addRecordTypeCollectorAndTransformer(collectorAndTransformerMap);
        addUiContainerCollectorAndTransformer(collectorAndTransformerMap);
        // Runs last, so a support's handler wins over any built-in handler registered under the
        // same type id.
        addSecuritySupportCollectorAndTransformers(collectorAndTransformerMap);
        return collectorAndTransformerMap;
    }

    private void addSecuritySupportCollectorAndTransformers(Map<Long, RoleMapCollectorAndTransformer> transformerMap) {
        for (ObjectSecuritySupport securitySupport : objectSecuritySupportList) {
            // One handler is shared by all type ids a support declares. Identifiers of those types
            // therefore land in one set and reach the support in a single read or write.
            RoleMapCollectorAndTransformer transformer = new RoleMapCollectorAndTransformerSupportImpl(securitySupport);
            for (Long typeId : securitySupport.getTypeIds()) {
                transformerMap.put(typeId, transformer);
            }
        }
    }

    private void addProcessModelCollectorAndTransformer(Map<Long, RoleMapCollectorAndTransformer> transformerMap) {
        // Each built-in handler pairs a service-specific collector with a generic transformer. The
        // transformer is given the role key conversion map for that object kind.
        RoleMapCollectorAndTransformer processModelTransformer = new RoleMapCollectorAndTransformerImpl<>(new ProcessModelRoleMapCollector(
                processDesignService), new GenericRoleMapTransformer(typeService, RoleKeyToRoleConversionMap.PROCESS_MODEL_ROLE_KEY_TO_ROLE));
        transformerMap.put(AppianTypeLong.PROCESS_MODEL, processModelTransformer);
    }

    private void addProcessModelFolderCollectorAndTransformer(Map<Long, RoleMapCollectorAndTransformer> transformerMap) {
        RoleMapCollectorAndTransformer processModelFolderTransformer = new RoleMapCollectorAndTransformerImpl<>(
                new ProcessModelFolderRoleMapCollector(processDesignService), new GenericRoleMapTransformer(typeService,
                        RoleKeyToRoleConversionMap.PROCESS_MODEL_FOLDER_ROLE_KEY_TO_ROLE));
        transformerMap.put(AppianTypeLong.PROCESS_MODEL_FOLDER, processModelFolderTransformer);
    }

    private void addFeedCollectorAndTransformer(Map<Long, RoleMapCollectorAndTransformer> transformerMap) {
        RoleMapCollectorAndTransformer feedTransformer = new RoleMapCollectorAndTransformerImpl<>(
                new FeedRoleMapCollector(feedService), new GenericRoleMapTransformer(typeService, RoleKeyToRoleConversionMap.TEMPO_FEED_ROLE_KEY_TO_ROLE));
        transformerMap.put(AppianTypeLong.TEMPO_FEED, feedTransformer);
    }

    private void addRecordTypeCollectorAndTransformer(Map<Long, RoleMapCollectorAndTransformer> transformerMap) {
        // Only record types wrap the generic transformer in an ExtendedRoleMapTransformer.
        RoleMapCollectorAndTransformer recordTypeTransformer = new RoleMapCollectorAndTransformerImpl<>(
                new RecordTypeRoleMapCollector(recordTypeService), new ExtendedRoleMapTransformer(new GenericRoleMapTransformer(typeService,
                        RoleKeyToRoleConversionMap.RECORD_TYPE_ROLE_KEY_TO_ROLE)));
        transformerMap.put(AppianTypeLong.RECORD_TYPE_ID, recordTypeTransformer);
    }

    private void addUiContainerCollectorAndTransformer(Map<Long, RoleMapCollectorAndTransformer> transformerMap) {
        // The same instance is stored under three type ids. Tempo report, task report and UI
        // container identifiers are collected together and handled by one EntityRoleMapCollector
        // call.
        RoleMapCollectorAndTransformer uiContainerTransformer = new RoleMapCollectorAndTransformerImpl<>(
                new EntityRoleMapCollector(uiContainerService), new GenericRoleMapTransformer(typeService, RoleKeyToRoleConversionMap.REPORT_ROLE_KEY_TO_ROLE));
        transformerMap.put(AppianTypeLong.TEMPO_REPORT, uiContainerTransformer);
        transformerMap.put(AppianTypeLong.TASK_REPORT, uiContainerTransformer);
        transformerMap.put(AppianTypeLong.UI_CONTAINER, uiContainerTransformer);
    }
}
