/*
 * Adapts process reports to the object-action interfaces: it turns typed values into report DTOs,
 * creates new reports (directly or as copies of existing ones) through the process analytics
 * service, and reads a report back by uuid. Save and clone both build or load a ProcessReport and
 * pass it with a parent folder id to createNewProcessReport; update and delete are not supported
 * and throw. A read combines two lookups: the content service's current version supplies uuid and
 * parent, and the analytics service supplies name, description and types. Checked service failures
 * become AppianObjectActionException with an error code, or are wrapped in
 * AppianObjectRuntimeException.
 */
package com.torneno.object.type;

import com.torneno.common.config.LegacyServiceProvider;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.server.fn.object.AppianObjectRuntimeException;
import com.torneno.kougar.mapper.exceptions.UndeclaredException;
import com.torneno.object.action.create.ObjectCloneSupport;
import com.torneno.object.action.create.ObjectSaveResult;
import com.torneno.object.action.delete.DeleteResult;
import com.torneno.object.action.read.ObjectReadSupport;
import com.torneno.object.exceptions.AppianObjectActionException;
import com.torneno.process.analytics2.display.Cloner;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.common.exceptions.InvalidFolderException;
import com.torneno.suiteapi.common.exceptions.InvalidUserException;
import com.torneno.suiteapi.common.exceptions.InvalidVersionException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.common.exceptions.StorageLimitException;
import com.torneno.suiteapi.content.Content;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.exceptions.InvalidContentException;
import com.torneno.suiteapi.process.analytics2.Column;
import com.torneno.suiteapi.process.analytics2.ProcessAnalyticsService;
import com.torneno.suiteapi.process.analytics2.ProcessReport;
import com.torneno.suiteapi.process.analytics2.ReportData;
import com.torneno.suiteapi.process.analytics2.ReportDisplay;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.AppianTypeLong;
import com.torneno.type.cdt.DesignerDtoProcessReport;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

public class ProcessReportObjectType implements ObjectType<DesignerDtoProcessReport>,
        ObjectReadSupport<DesignerDtoProcessReport>, ObjectCloneSupport<DesignerDtoProcessReport> {
    private final TypeService typeService;
    private final LegacyServiceProvider legacyServiceProvider;
    /**
     * Holds the single type id resolved from the DTO's qualified name when the class loads;
     * getTypeIds returns this set as it is.
     */
    private static final Set<Long> TYPE_IDS = ImmutableSet.<Long>builder()
            .add(Type.getType(DesignerDtoProcessReport.QNAME).getTypeId())
            .build();

    /**
     * Both dependencies are required, so a null argument fails here with a NullPointerException
     * rather than later on first use.
     */
    public ProcessReportObjectType(TypeService typeService, LegacyServiceProvider legacyServiceProvider) {
        this.typeService = Preconditions.checkNotNull(typeService);
        this.legacyServiceProvider = Preconditions.checkNotNull(legacyServiceProvider);
    }

    @Override
    public Collection<Long> getTypeIds() {
        return TYPE_IDS;
    }

    @Override
    public ObjectSaveResult save(DesignerDtoProcessReport dtoProcessReport) throws AppianObjectActionException {
        // The name check runs before any object is built or service is called, so a missing name
        // fails without side effects.
        checkRequiredFields(dtoProcessReport);
        ProcessReport processReport = processReportFromDto(dtoProcessReport);
        Long parentId = dtoProcessReport.getParentId();

        // A null id means a new report; a DTO that carries an id falls through to the
        // UnsupportedOperationException below.
        if(null == dtoProcessReport.getId()) {
            ProcessReport newReport = createNewProcessReport(processReport, parentId);
            // The service returns the id as a Long; intValue narrows it to fit the INTEGER typed
            // value of the result.
            int processReportId = newReport.getId().intValue();
            return new ObjectSaveResult(new TypedValue(AppianTypeLong.INTEGER, processReportId));
        }

        throw new UnsupportedOperationException("Update not implemented for Process Report Object Type");
    }

    /**
     * Creates the report under the given parent folder. Privilege and missing-folder errors become
     * action exceptions with error codes, while storage limit, I/O, user and illegal-argument
     * failures become runtime exceptions with a message. Save and clone both go through here, so
     * they share this mapping.
     */
    private ProcessReport createNewProcessReport(ProcessReport processReport, Long parentId) throws AppianObjectActionException {
        ProcessAnalyticsService pas = legacyServiceProvider.getProcessAnalyticsService();
        try {
            ProcessReport newReport = pas.createProcessReport(processReport, parentId);
            return newReport;
        } catch (PrivilegeException e) {
            throw permissionDeniedException(e);
        } catch (InvalidFolderException e) {
            throw new AppianObjectActionException(ErrorCode.APP_DESIGNER_FOLDER_NOT_FOUND, e);
        } catch (StorageLimitException e) {
            throw new AppianObjectRuntimeException("Content cannot be stored because storage limit has been reached on the server", e);
        } catch (IOException e) {
            throw new AppianObjectRuntimeException("There was an error saving the Process Report", e);
        } catch (InvalidUserException e) {
            throw new AppianObjectRuntimeException("There was an error retrieving the user", e);
        } catch (IllegalArgumentException e) {
            throw new AppianObjectRuntimeException("There was an unexpected error", e);
        }
    }

    @Override
    public DesignerDtoProcessReport objectFromTv(TypedValue tv) {
        return new DesignerDtoProcessReport(tv, typeService);
    }

    @Override
    public DeleteResult delete(TypedValue id) {
        throw new UnsupportedOperationException("Delete not implemented for Process Report Object Type");
    }

    /**
     * Builds a new report from the DTO: the display carries the name and description, and the data
     * comes from createReportData. No id is set on the report.
     */
    private ProcessReport processReportFromDto(DesignerDtoProcessReport dtoProcessReport) {
        ReportData reportData = createReportData(dtoProcessReport);

        ReportDisplay reportDisplay = new ReportDisplay();
        reportDisplay.setName(dtoProcessReport.getName());
        reportDisplay.setDescription(dtoProcessReport.getDescription());
        reportDisplay.setDisplayType(0);

        ProcessReport processReport = new ProcessReport();
        processReport.setData(reportData);
        processReport.setDisplay(reportDisplay);

        return processReport;
    }
    /**
     * Only the name is required. Both null and "" fail with the name error code, but a
     * whitespace-only name passes because isNullOrEmpty does not trim.
     */
    private void checkRequiredFields(DesignerDtoProcessReport dtoProcessReport) throws AppianObjectActionException {
        if(Strings.isNullOrEmpty(dtoProcessReport.getName()))
            throw new AppianObjectActionException(ErrorCode.APP_DESIGNER_NAME_CANNOT_BE_NULL_OR_EMPTY);
    }

    /**
     * Copies the report type and context type from the DTO, fixes the batch size at 25, clears the
     * context, and then picks the default columns from the report type.
     */
    private ReportData createReportData(DesignerDtoProcessReport dtoProcessReport) {
        ReportData reportData = new ReportData();
        Integer reportType = dtoProcessReport.getReportType();
        reportData.setType(reportType);
        reportData.setContextType(dtoProcessReport.getContextType());
        reportData.setBatchSize(25);
        reportData.setContext(null);

        // report types: 0 = process model, 1 = process, 2 = task; a missing type, like an
        // unknown one, gets no default columns
        switch(reportType != null ? reportType : -1) {
            // The null guard before the switch is needed because switching on a null Integer would
            // throw a NullPointerException when it unboxes. -1 reaches the default branch and
            // leaves the columns unset.
            case 0:
                reportData.setColumns(ReportColumnDefaults.getColumnsForPM());
                break;
            case 1:
                reportData.setColumns(ReportColumnDefaults.getColumnsForProcess());
                break;
            case 2:
                reportData.setColumns(ReportColumnDefaults.getColumnsForTask());
                break;
            default:
                break;
        }

        return reportData;
    }

    /**
     * Static factories for the default column sets. Each call allocates a new array and new Column
     * objects whose local ids equal their array index; every column is shown, ungrouped and has no
     * aggregation.
     */
    public static final class ReportColumnDefaults {

        private ReportColumnDefaults() {
        }

        /**
         * A process model report gets three columns: name and description as strings, and the
         * creator formatted with the users token.
         */
        public static Column[] getColumnsForPM() {
            Column[] c = new Column[3];

            c[0] = new Column();
            c[0].setLocalId(0);
            c[0].setName("Name");
            c[0].setExpression("=pm!name");
            c[0].setShow(true);
            c[0].setGroup(false);
            c[0].setColumnAggregationFunction(null);
            c[0].setFormatToken("string");

            c[1] = new Column();
            c[1].setLocalId(1);
            c[1].setName("Description");
            c[1].setExpression("=pm!description");
            c[1].setShow(true);
            c[1].setGroup(false);
            c[1].setColumnAggregationFunction(null);
            c[1].setFormatToken("string");

            c[2] = new Column();
            c[2].setLocalId(2);
            c[2].setName("Created By");
            c[2].setExpression("=pm!creator");
            c[2].setShow(true);
            c[2].setGroup(false);
            c[2].setColumnAggregationFunction(null);
            c[2].setFormatToken("users");

            return c;
        }

        /**
         * A process report gets name, status and start time. Status comes from the
         * process_status() function rather than a pp! property, and it uses the status-icon format
         * token.
         */
        public static Column[] getColumnsForProcess() {
            Column[] c = new Column[3];

            c[0] = new Column();
            c[0].setLocalId(0);
            c[0].setName("Name");
            c[0].setExpression("=pp!name");
            c[0].setShow(true);
            c[0].setGroup(false);
            c[0].setColumnAggregationFunction(null);
            c[0].setFormatToken("string");

            c[1] = new Column();
            c[1].setLocalId(1);
            c[1].setName("Status");
            c[1].setExpression("=process_status()");
            c[1].setShow(true);
            c[1].setGroup(false);
            c[1].setColumnAggregationFunction(null);
            c[1].setFormatToken("processstatusicons");

            c[2] = new Column();
            c[2].setLocalId(2);
            c[2].setName("Start Time");
            c[2].setExpression("=pp!starttime");
            c[2].setShow(true);
            c[2].setGroup(false);
            c[2].setColumnAggregationFunction(null);
            c[2].setFormatToken("datetime");

            return c;
        }

        /**
         * A task report gets four columns with local ids 0 to 3. The third column reads pp!name,
         * the same expression as the process report's name column, while the others read tp!
         * properties or task_status().
         */
        public static Column[] getColumnsForTask() {
            Column[] c = new Column[4];

            c[0] = new Column();
            c[0].setLocalId(0);
            c[0].setName("Name");
            c[0].setExpression("=tp!name");
            c[0].setShow(true);
            c[0].setGroup(false);
            c[0].setColumnAggregationFunction(null);
            c[0].setFormatToken("string");

            c[1] = new Column();
            c[1].setLocalId(1);
            c[1].setName("Status");
            c[1].setExpression("=task_status()");
            c[1].setShow(true);
            c[1].setGroup(false);
            c[1].setColumnAggregationFunction(null);
            c[1].setFormatToken("taskstatus");

            c[2] = new Column();
            c[2].setLocalId(2);
            c[2].setName("Process");
            c[2].setExpression("=pp!name");
            c[2].setShow(true);
            c[2].setGroup(false);
            c[2].setColumnAggregationFunction(null);
            c[2].setFormatToken("string");

            c[3] = new Column();
            c[3].setLocalId(3);
            c[3].setName("Start Time");
            c[3].setExpression("=tp!starttime");
            c[3].setShow(true);
            c[3].setGroup(false);
            c[3].setColumnAggregationFunction(null);
            c[3].setFormatToken("datetime");

            return c;
        }
    }

    /**
     * Clones the process report identified by the given object, giving the copy the object's
     * name, description and parent folder.
     * @param object the source report id together with the values for the copy
     * @return the result holding the id of the new report
     * @throws AppianObjectActionException if the name is missing, access is denied or the folder does not exist
     */
    @Override
    public ObjectSaveResult clone(DesignerDtoProcessReport object) throws AppianObjectActionException {
        // Applies the same name rule as save, and checks it before the source report is loaded.
        checkRequiredFields(object);
        ProcessReport srcReport;
        // The DTO's id names the source report. Only a privilege failure is mapped here to a
        // permission action exception; getProcessReport wraps every other failure as a runtime
        // exception.
        try {
            srcReport = getProcessReport(object.getId());
        } catch (PrivilegeException e) {
            throw permissionDeniedException(e);
        }
        String newName = object.getName();
        String newDescription = object.getDescription();
        Long parentId = object.getParentId();
        // Only the display name and description are replaced on the result of Cloner.clone.
        // Everything else it returns goes to createNewProcessReport as it stands, under the DTO's
        // parent id.
        ProcessReport clonedReport = (ProcessReport) Cloner.clone(srcReport);
        clonedReport.getDisplay().setName(newName);
        clonedReport.getDisplay().setDescription(newDescription);

        // Creation follows the same path as save, so the same exception mapping and int narrowing
        // of the new id apply.
        ProcessReport newReport = createNewProcessReport(clonedReport, parentId);
        return new ObjectSaveResult(new TypedValue(AppianTypeLong.INTEGER, newReport.getId().intValue()));
    }

    /**
     * Loads a report by id. An UndeclaredException whose cause is a PrivilegeException is
     * unwrapped and rethrown so that clone can report permission denied; any other undeclared
     * failure becomes a runtime exception.
     */
    private ProcessReport getProcessReport(Long id) throws PrivilegeException {
        ProcessAnalyticsService pas = legacyServiceProvider.getProcessAnalyticsService();
        try {
            ProcessReport processReport = pas.getProcessReport(id);
            return processReport;
        } catch (UndeclaredException e) {
            Throwable cause = e.getCause();
            if (cause instanceof PrivilegeException) {
                throw (PrivilegeException)cause;
            }
            throw new AppianObjectRuntimeException("There was an unexpected error", e);
        }
    }

    @Override
    public DesignerDtoProcessReport read(String uuid) throws AppianObjectActionException {
        // Resolves the uuid to a content id through the content service, then reads by that id.
        return getProcessReportByUuid(uuid);
    }

    private DesignerDtoProcessReport getProcessReportByUuid(String uuid) throws AppianObjectActionException {
        return getProcessReportById(legacyServiceProvider.getContentService().getIdByUuid(uuid));
    }

    /**
     * The stored content version is fetched first, so a report that is missing or not accessible
     * fails with a does-not-exist or permission action exception before the analytics service is
     * called. This path calls the service directly, so an UndeclaredException is not unwrapped
     * here as it is in getProcessReport.
     */
    private DesignerDtoProcessReport getProcessReportById(Long id) throws AppianObjectActionException {
        Content serializedReport = getSerializedReport(id);
        ProcessReport processReport;
        try {
            processReport = legacyServiceProvider.getProcessAnalyticsService().getProcessReport(id);
        } catch (PrivilegeException e) {
            throw permissionDeniedException(e);
        }

        return buildDto(processReport, serializedReport);
    }

    /**
     * Fetches the current content version. A NullPointerException is handled like invalid content
     * and mapped to does-not-exist, while an invalid version becomes a runtime exception.
     */
    private Content getSerializedReport(Long id) throws AppianObjectActionException {
        try {
            return legacyServiceProvider.getContentService().getVersion(id, ContentConstants.VERSION_CURRENT);
        } catch (PrivilegeException e) {
            throw permissionDeniedException(e);
        } catch (InvalidContentException | NullPointerException e) {
            throw contentException(e);
        } catch (InvalidVersionException e) {
            throw new AppianObjectRuntimeException("Failed retrieving a Process Report with an invalid version", e);
        }
    }

    /**
     * The uuid and parent id come from the content record, and the id, name, description, report
     * type and context type come from the report. Columns, batch size and display type are not
     * carried into the DTO.
     */
    private DesignerDtoProcessReport buildDto(ProcessReport deserializedReport, Content serializedReport) throws AppianObjectActionException {
        ReportDisplay deserializedReportDisplay = deserializedReport.getDisplay();
        ReportData deserializedReportData = deserializedReport.getData();
        DesignerDtoProcessReport dto = new DesignerDtoProcessReport(typeService);

        dto.setUuid(serializedReport.getUuid());
        dto.setParentId(serializedReport.getParent());

        dto.setId(deserializedReport.getId());
        dto.setName(deserializedReportDisplay.getName());
        dto.setDescription(deserializedReportDisplay.getDescription());
        dto.setReportType(deserializedReportData.getType());
        dto.setContextType(deserializedReportData.getContextType());
        return dto;
    }

    /**
     * Used for content that cannot be found; the cause is kept on the action exception.
     */
    private AppianObjectActionException contentException(Throwable e){
        return new AppianObjectActionException(ErrorCode.APP_DESIGNER_ACTION_OBJECT_DOES_NOT_EXIST, e);
    }

    /**
     * The shared mapping for every PrivilegeException in this class, so all permission failures
     * carry the same error code.
     */
    private AppianObjectActionException permissionDeniedException(Throwable e) {
        return new AppianObjectActionException(ErrorCode.APP_DESIGNER_ACTION_PERMISSION_DENIED, e);
    }
}
