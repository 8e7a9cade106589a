/*
 * Turns a flat list of test case results into one summary record per application, plus a catch-all
 * record when some requested objects belong to no application, and returns the records sorted.
 * build runs the application groupings first, and each one adds the requested UUIDs it finds to a
 * shared handledObjectUuids set. The catch-all grouping then takes the remaining UUIDs, so it must
 * run last. Every grouping filters the results by object UUID, loads design object metadata
 * through getObjectMetadata, and lets ApplicationTestResultPropertiesAndResults fold them into a
 * record.
 */
package com.torneno.object.test.conversion;

import com.torneno.common.config.LegacyServiceProvider;
import com.torneno.core.data.Record;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.AppianScriptContextBuilder;
import com.torneno.core.expr.fn.text.ResourceFromBundleAppianInternal;
import com.torneno.core.expr.server.fn.object.ObjectPropertyName;
import com.torneno.ix.TypeIxTypeResolver;
import com.torneno.object.AppianObjectListFacade;
import com.torneno.object.AppianObjectListFacade.AppianObjectFacade;
import com.torneno.object.AppianObjectService;
import com.torneno.object.AppianObjectService.AppianObjectServiceImpl;
import com.torneno.object.selector.Select;
import com.torneno.object.selector.SelectContext;
import com.torneno.object.selector.SelectId;
import com.torneno.object.selector.SelectUnion;
import com.torneno.object.test.TestCaseResult;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.suiteapi.applications.Application;
import com.torneno.suiteapi.applications.ApplicationNotFoundException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.common.paging.PagingInfo;
import com.torneno.suiteapi.type.TypeService;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public class ApplicationTestResultBuilder {

    public static final String BUNDLE_NAME = "text.java.com.torneno.core.testService.TestService";
    public static final String GENERIC_GROUPING_NAME_KEY = "genericGroupingName";

    private static final PagingInfo PAGING_INFO = new PagingInfo(1, -1, ObjectPropertyName.NAME.getParameterName(), true);

    private final LegacyServiceProvider legacyServiceProvider;
    private final TypeService typeService;
    private final ServiceContextProvider scp;
    /**
     * Type ids whose objects count as an application's contents; objects of other types inside an
     * application are not matched to it, so their requested UUIDs fall through to the catch-all
     * grouping.
     */
    private final Set<Long> supportedTestDataTypes;

    public ApplicationTestResultBuilder(final LegacyServiceProvider legacyServiceProvider, final TypeService typeService,
            final ServiceContextProvider scp, final Set<Long> supportedTestDataTypes) {
        this.legacyServiceProvider = legacyServiceProvider;
        this.typeService = typeService;
        this.scp = scp;
        this.supportedTestDataTypes = supportedTestDataTypes;
    }

    /**
     * Returns an empty list only when there are no applications and no requested UUIDs; with no
     * applications, every requested UUID lands in the catch-all record. An object found in several
     * applications is counted in each of them.
     */
    public List<Record> build(final List<AppianObjectFacade> applications, final Set<String> objectUuids, final List<TestCaseResult> testCaseResults,
                              final boolean isJobComplete) throws PrivilegeException, ApplicationNotFoundException {
        final List<Record> applicationTestResults = Lists.newArrayList();
        // Filled by each application grouping in turn and read by the catch-all grouping; it is
        // the only state the groupings share.
        final Set<String> handledObjectUuids = Sets.newHashSet();

        for (final AppianObjectFacade app : applications) {
            applicationTestResults.add(buildApplicationGrouping(app, objectUuids, testCaseResults, isJobComplete, handledObjectUuids));
        }

        final Optional<Record> genericGroupingSuite = buildGenericGrouping(objectUuids, testCaseResults, isJobComplete, handledObjectUuids);
        if (genericGroupingSuite.isPresent()) {
            applicationTestResults.add(genericGroupingSuite.get());
        }

        // Sorted with the service context's locale so that the comparator can recognise the
        // catch-all record by its localized name and put it last.
        Collections.sort(applicationTestResults, ApplicationTestResultRecordComparator.appId(scp.get().getLocale()));

        return applicationTestResults;
    }

    private Record buildApplicationGrouping(final AppianObjectFacade applicationFacade, final Set<String> objectUuids,
                                            final List<TestCaseResult> testCaseResults,
                                            final boolean isJobComplete, final Set<String> handledObjectUuids) throws PrivilegeException, ApplicationNotFoundException {
        final Set<String> applicationContents = Sets.newHashSet();
        // A missing application or a privilege failure is raised here and propagates out of build,
        // so no record is produced for any application.
        final Application application = legacyServiceProvider.getApplicationService().getApplicationByUuid(applicationFacade.getUuid());

        for (Long typeId : supportedTestDataTypes) {
            applicationContents.addAll(application.getObjectsByType(TypeIxTypeResolver.getIxType(typeId)));
        }

        // The intersection is a live view, and addAll copies its current members; for example,
        // requested {a, b, c} and contents {b, c, d} mark b and c as handled.
        final Set<String> objectsInApp = Sets.intersection(objectUuids, applicationContents);
        handledObjectUuids.addAll(objectsInApp);

        // Results are chosen by application contents, not by the requested UUIDs, so a result for
        // d in the example above is still counted here.
        final List<TestCaseResult> filteredResults = testCaseResults.stream()
                .filter(result -> applicationContents.contains(result.getTestDataId().getObjectUuid())).collect(Collectors.toList());
        final List<ObjectMetadataAndTestResults> objectsWithTestResults = getObjectMetadata(filteredResults);

        final ApplicationTestResultPropertiesAndResults applicationTestResultPropertiesAndResults =
                new ApplicationTestResultPropertiesAndResults(Optional.of(applicationFacade), objectsWithTestResults);
        return applicationTestResultPropertiesAndResults.toRecord(scp, isJobComplete);
    }

    private Optional<Record> buildGenericGrouping(final Set<String> objectUuids, final List<TestCaseResult> testCaseResults,
                                                  final boolean isJobComplete, final Set<String> handledObjectUuids) {
        // This is also a view: continuing the example, {a, b, c} minus {b, c} leaves {a}, and only
        // results for a reach the catch-all record.
        final Set<String> unhandledObjectUuids = Sets.difference(objectUuids, handledObjectUuids);

        // short circuit if there are no unhandled objects
        if (unhandledObjectUuids.size() == 0) {
            return Optional.empty();
        }

        final List<TestCaseResult> filteredResults = testCaseResults.stream()
                .filter(result -> unhandledObjectUuids.contains(result.getTestDataId().getObjectUuid())).collect(Collectors.toList());

        final List<ObjectMetadataAndTestResults> objectsWithTestResults = getObjectMetadata(filteredResults);

        final ApplicationTestResultPropertiesAndResults applicationPropertiesAndResults =
                new ApplicationTestResultPropertiesAndResults(Optional.empty(), objectsWithTestResults);

        final Record applicationTestResults = applicationPropertiesAndResults.toRecord(scp, isJobComplete);
        return Optional.of(applicationTestResults);
    }

    /**
     * Pairs each fetched design object with its results. The results are grouped by object UUID,
     * and each result becomes a SelectId built from its type's id, resolved through the qualified
     * type name, and its object version id. One union query then fetches the listed properties,
     * and the output follows the query's order, not the order of filteredResults.
     */
    private List<ObjectMetadataAndTestResults> getObjectMetadata(final List<TestCaseResult> filteredResults) {
        //retrieve object metadata
        final AppianScriptContext scriptContext = AppianScriptContextBuilder.init()
                .serviceContext(scp.get())
                .build();
        final AppianObjectService appianObjectService = new AppianObjectServiceImpl(new SelectContext(scriptContext));
        // Keyed by UUID so that each fetched object can find its results below by its own UUID.
        final Map<String, List<TestCaseResult>> testsGroupedByUuid = filteredResults.stream().collect(
                Collectors.groupingBy(testCaseResult -> testCaseResult.getTestDataId().getObjectUuid()));
        final List<Select> selections = filteredResults.stream()
                .map(TestCaseResult::getTestDataId)
                .map(testDataId ->
                        new SelectId(typeService.getTypeByQualifiedName(testDataId.getObjectType()).getId(),
                                testDataId.getObjectVersionId())
                ).collect(Collectors.toList());
        final Select selectObjects = new SelectUnion(selections);
        AppianObjectListFacade objects;
        try {
            // Any failure, checked or not, is rethrown unchecked, so it escapes build without
            // appearing in its throws clause.
            objects = appianObjectService.select(selectObjects)
                    .getSelectionResult(PAGING_INFO, ObjectPropertyName.ID, ObjectPropertyName.UUID, ObjectPropertyName.VERSION_ID,
                            ObjectPropertyName.NUMBER_OF_VERSIONS, ObjectPropertyName.NAME, ObjectPropertyName.MODIFIER,
                            ObjectPropertyName.MODIFIED_AT, ObjectPropertyName.EDIT_LINK)
                    .getListFacade();
        } catch (Exception e) {
            throw new RuntimeException("Unable to retrieve design object properties", e);
        }

        final List<ObjectMetadataAndTestResults> objectsWithTestResults = Lists.newArrayListWithCapacity(objects.size());
        for (final AppianObjectFacade object : objects) {
            objectsWithTestResults.add(new ObjectMetadataAndTestResults(object, testsGroupedByUuid.get(object.getUuid())));
        }
        return objectsWithTestResults;
    }

    /**
     * Static holder for the comparator; the private constructor stops instantiation.
     */
    public static final class ApplicationTestResultRecordComparator {

        private ApplicationTestResultRecordComparator() {
        }

        /**
         * Any record whose name equals the localized catch-all name sorts after every other
         * record, even an application that happens to share that name. The rest sort by ascending
         * integer id, so ids 7 and 12 put 7 first. The localized name is looked up again on every
         * comparison.
         */
        public static Comparator<Record> appId(final Locale locale) {
            return (o1, o2) -> {
                final String otherObjectsAppName = ResourceFromBundleAppianInternal.getInternationalizedValue(BUNDLE_NAME, GENERIC_GROUPING_NAME_KEY, locale);
                if (otherObjectsAppName.equals(o1.get("name"))) {
                    return Integer.MAX_VALUE;
                }

                if (otherObjectsAppName.equals(o2.get("name"))) {
                    return Integer.MIN_VALUE;
                }

                return ((Integer) o1.get("id")).compareTo((Integer) o2.get("id"));
            };
        }
    }
}
