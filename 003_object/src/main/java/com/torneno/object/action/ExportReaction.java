/*
 * Implements the "aos_export" reaction. It takes a selection value, a package name and a maximum
 * number of problems to report, exports the selected objects into the configured folder through
 * the export facade, and returns a dictionary describing the produced documents, the counts and
 * the first problems. After the export it records an activity entry and then product metrics, in
 * that order. A metrics failure is only logged. Any exception from the export, the activity record
 * or the conversion is rethrown as a runtime exception carrying the original exception's text.
 * ExportResultFacade reads the documents and counts from the result once, so the activity entry
 * and the return value share them.
 */
package com.torneno.object.action;

import com.torneno.common.config.LegacyServiceProvider;
import com.torneno.common.monitoring.ProductMetricsAggregatedDataCollector;
import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.exceptions.ParameterCountException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.reaction.ReactionFunction;
import com.torneno.core.expr.server.fn.object.AppianObjectRuntimeException;
import com.torneno.core.util.FluentDictionary;
import com.torneno.ix.CoreTypeIxTypeMapping;
import com.torneno.ix.ExportDriver;
import com.torneno.ix.ExportFacade;
import com.torneno.ix.ExportResult;
import com.torneno.ix.LocalIdMap;
import com.torneno.ix.activity.IxActivityAction;
import com.torneno.ix.activity.IxActivityInfoBuilder;
import com.torneno.ix.activity.IxActivityService;
import com.torneno.ix.diagnostics.Diagnostics;
import com.torneno.ix.diagnostics.PackageObjectDiagnostic;
import com.torneno.ix.diagnostics.PackageObjectIdentifier;
import com.torneno.object.AppianObjectSelection;
import com.torneno.object.AppianObjectServiceSelectionFacade;
import com.torneno.security.changelog.AuditLocation;
import com.torneno.security.changelog.AuditLogLocationService;
import com.torneno.services.ServiceContext;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.knowledge.Document;
import com.torneno.type.ExtendedDataTypeProvider;
import com.torneno.type.cdt.IxActivityInfo;

import java.sql.Timestamp;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class ExportReaction implements ReactionFunction {
    private static final Logger LOG = Logger.getLogger(ExportReaction.class);

    private final AppianObjectServiceSelectionFacade appianObjectServiceSelectionFacade;
    private final LegacyServiceProvider legacyServiceProvider;
    private final ServiceContextProvider serviceContextProvider;
    private final CoreTypeIxTypeMapping coreTypeIxTypeMapping;
    private final ExportFacade exportFacade;
    /**
     * Folder passed to every export as the destination for the produced documents.
     */
    private final Long exportFolderId;
    private final IxActivityService ixActivityService;
    private final ExtendedDataTypeProvider extendedDataProvider;

    public ExportReaction(
            AppianObjectServiceSelectionFacade appianObjectServiceSelectionFacade,
            LegacyServiceProvider legacyServiceProvider,
            ServiceContextProvider serviceContextProvider,
            CoreTypeIxTypeMapping coreTypeIxTypeMapping,
            ExportFacade exportFacade,
            Long exportFolderId,
            IxActivityService ixActivityService,
            ExtendedDataTypeProvider extendedDataProvider
    ) {
        this.appianObjectServiceSelectionFacade = appianObjectServiceSelectionFacade;
        this.legacyServiceProvider = legacyServiceProvider;
        this.serviceContextProvider = serviceContextProvider;
        this.coreTypeIxTypeMapping = coreTypeIxTypeMapping;
        this.exportFacade = exportFacade;
        this.exportFolderId = exportFolderId;
        this.ixActivityService = ixActivityService;
        this.extendedDataProvider = extendedDataProvider;
    }

    @Override
    public String getKey() {
        return "aos_export";
    }

    @Override
    public Value activate(Value[] args) {
        // Taken before the arguments are checked, so the reported total time covers unwrapping,
        // selection, export and activity recording.
        long startTime = System.nanoTime();
        // Exactly three arguments are accepted: the minimum and maximum counts are both 3.
        ParameterCountException.checkBackwardsCompatible(args, 3, 3);

        // Unwrap the parameters
        com.torneno.core.expr.portable.Value<?> selectionValue = args[0];
        String packageName = Type.STRING.cast(args[1], null).getValue();
        Integer numberProblemsToReport = Type.INTEGER.cast(args[2], null).getValue();
        ContentService contentService = legacyServiceProvider.getContentService();
        ServiceContext serviceContext = serviceContextProvider.get();

        // Perform the export
        AppianObjectSelection selection =  appianObjectServiceSelectionFacade.select(selectionValue);
        try {
            ExportResult exportResult = exportFacade.export(
                selection.getLocalIdMap(), contentService, serviceContext, exportFolderId, packageName);
            ExportResultFacade exportResultFacade = ExportResultFacade.wrap(exportResult);
            // Activity is recorded before the statistics and before the return value is built. If
            // recording fails, the catch below turns it into an export failure.
            recordActivity(exportResultFacade, serviceContext);
            recordExportStatistics(startTime, exportResult.getDriver());

            // Convert the export result to a return value
            return exportResultFacade.toValue(coreTypeIxTypeMapping, serviceContext, numberProblemsToReport);
        } catch(Exception e) {
            // Only the exception's text is kept in the message; the exception object itself is not
            // passed along.
            throw new AppianObjectRuntimeException("Unable to export: " + e);
        }
    }

    /**
     * Records timing, exported and failed counts, a package category and per-type object counts
     * under a key prefix chosen by audit location. Any Throwable is caught, so metrics can never
     * fail an export that already succeeded.
     */
    private void recordExportStatistics(Long startTime, ExportDriver exportDriver) {
        try {
            // Nanoseconds are converted to whole milliseconds with truncation: 2,500,000 ns
            // becomes 2 ms.
            long totalTime = TimeUnit.MILLISECONDS.convert(System.nanoTime() -startTime, TimeUnit.NANOSECONDS);
            String exportKey = "export.appDesigner.";
            Optional<AuditLocation> auditLocation = AuditLogLocationService.getCurrentLocation();
            // Only an audit location equal to the admin console switches the prefix. An absent
            // location keeps the app designer prefix.
            if (auditLocation.isPresent() && auditLocation.get() == AuditLogLocationService.Location.ADMIN_CONSOLE) {
                exportKey = "export.adminConsole.";
            }
            ProductMetricsAggregatedDataCollector.recordData(exportKey + "totalTimeMs", totalTime);
            ProductMetricsAggregatedDataCollector.recordData(exportKey + "export.exportedCount", exportDriver.getTransported().size());
            ProductMetricsAggregatedDataCollector.recordData(exportKey + "export.failedCount", exportDriver.getFailed().size());

            LocalIdMap objects = exportDriver.getTransported().getLocalIdMap();
            // Categorization works as follows. Any exported application gives
            // "package.application". Otherwise, no data sources, administered properties or third
            // party credentials gives "package.patch", and at least one of them gives
            // "package.settings".
            if (objects.get(com.torneno.ix.Type.APPLICATION).isEmpty()) {
              if (objects.get(com.torneno.ix.Type.DATA_SOURCE).isEmpty() &&
                objects.get(com.torneno.ix.Type.ADMINISTERED_PROPERTY).isEmpty() &&
                objects.get(com.torneno.ix.Type.THIRD_PARTY_CREDENTIALS).isEmpty())
                ProductMetricsAggregatedDataCollector.recordData(exportKey + "package.patch");
              else {
                ProductMetricsAggregatedDataCollector.recordData(exportKey + "package.settings");
              }
            } else {
              ProductMetricsAggregatedDataCollector.recordData(exportKey + "package.application");
            }

            // get the details of what objects were exported
            for (com.torneno.ix.Type ixType : com.torneno.ix.Type.ALL_TYPES) {
                ProductMetricsAggregatedDataCollector.recordData(exportKey + "objectCounts." + ixType.getKey(), objects.get(ixType).size());
            }
        } catch (Throwable t) {
            LOG.error("Error measuring export: " + t, t);
        }
    }

    /**
     * The activity's expected count is success plus failed. The package name is the zip document's
     * name, the log id is the log document's id, and the timestamp is taken at recording time,
     * after the export has finished.
     */
    private void recordActivity(ExportResultFacade exportResultFacade, ServiceContext serviceContext) {
        IxActivityInfo info = IxActivityInfoBuilder.builder(extendedDataProvider)
                .timestamp(new Timestamp(System.currentTimeMillis()))
                .username(serviceContext.getName())
                .action(IxActivityAction.EXPORT)
                .numExpected(exportResultFacade.numExpected.longValue())
                .numSuccess(exportResultFacade.numSuccess.longValue())
                .packageName(exportResultFacade.zipDocument.getName())
                .logId(exportResultFacade.logDocument.getId())
                .build();
        ixActivityService.recordActivity(info);
    }

    /**
     * Immutable snapshot of one export result, holding its documents, diagnostics and the counts
     * derived from the driver.
     */
    private static final class ExportResultFacade {

        @SuppressWarnings("unused")
        private final Document zipDocument;
        private final Document logDocument;
        @SuppressWarnings("unused")
        private final Optional<Document> parametersDocument;
        private final Diagnostics diagnostics;
        private final Integer numExpected;
        @SuppressWarnings("unused")
        private final Integer numFailed;
        private final Integer numSuccess;

        private ExportResultFacade(Document zipDocument, Document logDocument,
                Optional<Document> parametersDocument, Diagnostics diagnostics,
                int numExpected, int numFailed, int numSuccess) {
            this.zipDocument = zipDocument;
            this.logDocument = logDocument;
            this.parametersDocument = parametersDocument;
            this.diagnostics = diagnostics;
            this.numExpected = numExpected;
            this.numFailed = numFailed;
            this.numSuccess = numSuccess;
        }

        /**
         * Builds the return dictionary. Document ids are narrowed to int for the document values,
         * and an absent parameters document yields null id and name values.
         */
        @SuppressWarnings({ "unchecked", "cast" })
        private Value<Dictionary> toValue(CoreTypeIxTypeMapping coreTypeIxTypeMapping, ServiceContext serviceContext, int numberProblemsToReport) {
            Value exportZipId = Type.DOCUMENT.valueOf(zipDocument.getId().intValue());
            Value exportZipName = Type.STRING.valueOf(zipDocument.getName());
            Value exportLogId = Type.DOCUMENT.valueOf(logDocument.getId().intValue());
            Value exportLogName = Type.STRING.valueOf(logDocument.getName());
            Value parametersDocumentId = Type.DOCUMENT.valueOf(parametersDocument.isPresent() ? parametersDocument.get().getId().intValue() : null);
            Value parametersDocumentName = Type.STRING.valueOf(parametersDocument.isPresent() ? parametersDocument.get().getName() : null);
            // numberOfProblems is the count of failed objects, so it can exceed the length of
            // problemsList, which is capped by the caller's limit.
            Value numberOfProblemsValue = Type.INTEGER.valueOf(numFailed);
            Locale locale = serviceContext.getLocale();

            List<PackageObjectDiagnostic> objectDiagnostics = diagnostics.getErrors().getPrimary();
            // Sized to the smaller of the primary error count and the limit. For example, 7 errors
            // with a limit of 5 gives 5 entries, and a limit of 0 gives an empty list.
            Dictionary[] problemList = new Dictionary[Math.min(objectDiagnostics.size(), numberProblemsToReport)];
            int index = 0;
            for (PackageObjectDiagnostic objectDiagnostic : objectDiagnostics) {
                if (index >= problemList.length) {
                    break;
                }
                // Each diagnostic's object is treated as a PackageObjectIdentifier through an
                // Object cast. Its source id is either a Long or a String.
                PackageObjectIdentifier obj = (PackageObjectIdentifier) (Object) objectDiagnostic.getObject();
                Object id = obj.getSrcId();
                Dictionary problem = ((FluentDictionary) FluentDictionary.create()
                        .put("type", Type.TYPE.valueOf(coreTypeIxTypeMapping.getCoreType(obj)))
                        .put("id", id instanceof Long ? Type.INTEGER.valueOf(((Long) id).intValue()) : Type.STRING.valueOf((String) id))
                        .put("name", Type.STRING.valueOf(diagnostics.getObjectName(obj.getType(), id, locale)))
                        .put("error", Type.STRING.valueOf(objectDiagnostic.getLocalizedMessage(locale)))).toValue().getValue();
                problemList[index++] = problem;
            }

            Value numberOfExportedValue = Type.INTEGER.valueOf(numSuccess);
            Value totalItemsValue = Type.INTEGER.valueOf(numExpected);
            Value<Dictionary[]> problemListValue = Type.LIST_OF_DICTIONARY.valueOf(problemList);

            Value<Dictionary> exportResultDictionary = FluentDictionary.create()
                    .put("exportZipId", exportZipId)
                    .put("exportZipName", exportZipName)
                    .put("exportLogId", exportLogId)
                    .put("exportLogName", exportLogName)
                    .put("parametersDocumentId", parametersDocumentId)
                    .put("parametersDocumentName", parametersDocumentName)
                    .put("numberOfProblems", numberOfProblemsValue)
                    .put("problemsList", problemListValue)
                    .put("totalItems", totalItemsValue)
                    .put("numberOfExported", numberOfExportedValue)
                    .toValue();
            return exportResultDictionary;
        }

        /**
         * numExpected is derived rather than read: 8 transported plus 2 failed gives 10 expected.
         */
        private static ExportResultFacade wrap(ExportResult exportResult) {
            Document zipDocument = exportResult.getZipDocument();
            Document logDocument = exportResult.getLogDocument();
            Optional<Document> parametersDocument = exportResult.getParametersDocument();
            ExportDriver exportDriver = exportResult.getDriver();
            Diagnostics diagnostics = exportDriver.getDiagnostics();
            int numSuccess = exportDriver.getTransported().size();
            int numFailed = exportDriver.getFailed().size();
            int numExpected = numSuccess + numFailed;
            return new ExportResultFacade(zipDocument, logDocument, parametersDocument, diagnostics, numExpected, numFailed, numSuccess);
        }
    }
}
