/*
 * Saves and reads quick apps as an object type. A save with a non-empty UUID is treated as an
 * update of an existing quick app, and any other save as a create. Both build an OperationContext
 * and pass it through an ordered list of operations from OperationFactory, each operation
 * returning the context for the next. If any operation throws, the ones already started are
 * reverted in reverse order and the save reports -1 instead of an ID. Create and update record
 * timing and error metrics, and they catch exceptions and turn them into that -1 result.
 */
package com.torneno.object.quickapps;

import com.torneno.common.monitoring.ProductMetricsAggregatedDataCollector;
import com.torneno.object.action.create.ObjectSaveResult;
import com.torneno.object.action.create.ObjectSaveSupport;
import com.torneno.object.action.read.ObjectReadSupport;
import com.torneno.object.exceptions.AppianObjectActionException;
import com.torneno.object.quickapps.backend.QuickApp;
import com.torneno.object.quickapps.operations.Operation;
import com.torneno.object.quickapps.operations.OperationContext;
import com.torneno.object.quickapps.operations.OperationFactory;
import com.torneno.object.type.ObjectTypeInformationSupport;
import com.torneno.suiteapi.applications.Application;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.AppianTypeLong;
import com.torneno.type.cdt.QuickAppsDtoQuickApp;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.time.DurationFormatUtils;
import org.apache.log4j.Logger;

public class QuickAppObjectType implements
        ObjectTypeInformationSupport<QuickAppsDtoQuickApp>,
        ObjectSaveSupport<QuickAppsDtoQuickApp>,
        ObjectReadSupport<QuickAppsDtoQuickApp> {

	//patterns matching characters other than alphanumerics and spaces
	public final static String INVALID_CHARACTERS_WHITESPACE_ALLOWED = "[^A-Za-z0-9\\s]";
	/**
	 * Unlike the pattern above, which permits any whitespace, this one permits only the plain
	 * space character, so tabs and newlines count as invalid.
	 */
	public final static String INVALID_CHARACTERS_SPACE_ALLOWED = "[^A-Za-z0-9 ]";
	public final static int MAX_COLUMN_AND_TABLE_NAME_LENGTH = 30;

	/**
	 * Result value returned when a create or update fails
	 */
	public static final int UNSUCCESSFUL_CREATE = -1;
	protected static final Logger QUICK_APP_LOG = Logger.getLogger(QuickAppObjectType.class);

	private final QuickAppServices quickAppServices;

	/**
	 * Quick app is the only type ID this object type handles.
	 */
	private static final Set<Long> TYPE_IDS = ImmutableSet.<Long>builder().add(AppianTypeLong.QUICK_APP).build();

	public QuickAppObjectType(QuickAppServices quickAppServices) {
		this.quickAppServices = Objects.requireNonNull(quickAppServices);
	}

	@Override
	public ObjectSaveResult save(QuickAppsDtoQuickApp dtoQuickApp) throws AppianObjectActionException {
		// A null or empty UUID means the quick app is treated as new.
		if (dtoQuickApp.getUuid() != null && dtoQuickApp.getUuid().length() > 0) {
			return updateQuickApp(dtoQuickApp);
		} else {
			return createQuickApp(dtoQuickApp);
		}
	}

	private ObjectSaveResult createQuickApp(QuickAppsDtoQuickApp dtoQuickApp) {
		QUICK_APP_LOG.trace("Starting to create a quick app");
		long beginTime = System.nanoTime();
		try{

			// Create operations start with only the DTO; no existing QuickApp or Application is
			// set in the context.
			OperationContext context = OperationContext.builder(dtoQuickApp)
			.isCreateContext(Boolean.TRUE)
			.build();
			ObjectSaveResult result = runOperations(context, OperationFactory.getInstance().getCreateOperations(quickAppServices));
			Long endTime = System.nanoTime();
			QUICK_APP_LOG.trace("Completed: Quick App Update. Elapsed Time: " +
					DurationFormatUtils.formatDuration(
							TimeUnit.MILLISECONDS.convert(endTime - beginTime, TimeUnit.NANOSECONDS),
							"mm:ss.S"));
            // A non-negative result is the new quick app's ID and counts as success, while -1 from
            // a rolled-back run counts as an error. The locale metric is recorded only on success.
            if(result.getResultValue().intValue() >= 0){
				ProductMetricsAggregatedDataCollector.recordTimeNanos("quickApps.create.totalTimeMs", beginTime);
				ProductMetricsAggregatedDataCollector.recordData("quickApps.create.locale." + quickAppServices.getLocale());
            } else {
				ProductMetricsAggregatedDataCollector.recordData("quickApps.create.error");
            }
			return result;
		} catch (Exception e) {
			QUICK_APP_LOG.error("Failed to create the quick app", e);
			ProductMetricsAggregatedDataCollector.recordData("quickApps.create.error");
			return new ObjectSaveResult(new TypedValue(AppianTypeLong.INTEGER, UNSUCCESSFUL_CREATE));
		}
	}

	private ObjectSaveResult updateQuickApp(QuickAppsDtoQuickApp dtoQuickApp){
		QUICK_APP_LOG.trace("Starting: Quick App Update");
		long beginTime = System.nanoTime();
		try{
			// The existing QuickApp and its Application are loaded before any operation runs, so
			// update operations see both in the context. A failing lookup lands in the catch
			// below.
			QuickApp quickApp = quickAppServices.getQuickAppService().get(dtoQuickApp.getUuid());
			Application application = quickAppServices.getApplicationService().getApplicationByUuid(quickApp.getAppUuid());
			OperationContext context = OperationContext.builder(dtoQuickApp)
				.quickApp(quickApp)
				.isCreateContext(Boolean.FALSE)
				.application(application).build();
			ObjectSaveResult result = runOperations(context, OperationFactory.getInstance().getUpdateOperations(quickAppServices));
			Long endTime = System.nanoTime();
			QUICK_APP_LOG.trace("Completed: Quick App Update. Elapsed Time: " +
					DurationFormatUtils.formatDuration(
							TimeUnit.MILLISECONDS.convert(endTime - beginTime, TimeUnit.NANOSECONDS),
							"mm:ss.S"));
            if(result.getResultValue().intValue() >= 0){
				ProductMetricsAggregatedDataCollector.recordTimeNanos("quickApps.update.totalTimeMs", beginTime);
            } else {
				ProductMetricsAggregatedDataCollector.recordData("quickApps.update.error");
            }
			return result;
		} catch  (Exception e) {
			QUICK_APP_LOG.error("Failed to update the quick app", e);
			ProductMetricsAggregatedDataCollector.recordData("quickApps.update.error");
			return new ObjectSaveResult(new TypedValue(AppianTypeLong.INTEGER, Long.valueOf(UNSUCCESSFUL_CREATE)));
		}
	}

	@VisibleForTesting
	ObjectSaveResult runOperations(OperationContext context, List<Operation> operations) {
		QUICK_APP_LOG.trace("Starting create / update operations on a quick app");
		Long endTime;
		Long beginTime = System.nanoTime();
		// Each operation is pushed before it is invoked, so the one that throws is reverted too,
		// along with every earlier one, newest first.
		Stack<Operation> revertStack = new Stack<>();
		try {
			Long operationStartTime;
			Long operationEndTime;
			for (Operation op : operations) {
				revertStack.push(op);
				operationStartTime = System.nanoTime();
				QUICK_APP_LOG.trace("Invoking an operation '" + op.getName() + "' at " + TimeUnit.MILLISECONDS.convert(operationStartTime, TimeUnit.NANOSECONDS));
				// Each operation receives the context returned by the previous one, so operation
				// order matters.
				context = op.invoke(context);
				operationEndTime = System.nanoTime();
				QUICK_APP_LOG.trace("Completed: " + op.getName() + " at " + TimeUnit.MILLISECONDS.convert(operationEndTime, TimeUnit.NANOSECONDS)
						+ ". Elapsed Time: " +
						DurationFormatUtils.formatDuration(
								TimeUnit.MILLISECONDS.convert(operationEndTime - operationStartTime, TimeUnit.NANOSECONDS),
								"mm:ss.S"));
			}
		} catch (Exception e){
			// For example, with operations A, B and C, if B throws the stack holds A and B; B is
			// reverted, then A, and C is never invoked.
			QUICK_APP_LOG.error("Failed to successfully create Quick App on operation '" + revertStack.peek().getName() + "' - rolling back", e);
			Operation op = null;
			// A revert that throws is logged and skipped, so the remaining operations are still
			// reverted.
			while (revertStack.size() > 0) {
				try {
					op = revertStack.pop();
					QUICK_APP_LOG.trace("Reverting an operation '" + op.getName() + "'");
					// Reverts chain the context the same way invokes do.
					context = op.revert(context);
				} catch (Exception re) {
					QUICK_APP_LOG.error("Failed to rollback quickapp at operation '" + op.getName() + "'");
				}
			}
			QUICK_APP_LOG.error("Failed to create a new quick app", e);
			endTime = System.nanoTime();
			QUICK_APP_LOG.trace("Completed: Quick App Rollback. Elapsed Time: " +
					DurationFormatUtils.formatDuration(
							TimeUnit.MILLISECONDS.convert(endTime - beginTime, TimeUnit.NANOSECONDS),
							"mm:ss.S"));
			return new ObjectSaveResult(new TypedValue(AppianTypeLong.INTEGER, Long.valueOf(UNSUCCESSFUL_CREATE)));
		}
		// On success, the result is the ID of the quick app left in the context by the last
		// operation.
		return new ObjectSaveResult(new TypedValue(AppianTypeLong.INTEGER, context.getQuickApp().getId()));
	}

	/* (non-Javadoc)
	 * @see com.torneno.object.type.ObjectTypeInformationSupport#getTypeIds()
	 */
	@Override
	public Collection<Long> getTypeIds() {
		return TYPE_IDS;
	}

	@Override
	public QuickAppsDtoQuickApp objectFromTv(TypedValue tv) {
		return new QuickAppsDtoQuickApp(tv, quickAppServices.getTypeService());
	}

	/* (non-Javadoc)
	 * @see com.torneno.object.action.read.ObjectReadSupport#read(java.lang.String)
	 */
	@Override
	public QuickAppsDtoQuickApp read(String uuid) throws AppianObjectActionException {
		// Null and empty UUIDs are rejected with IllegalArgumentException. A UUID for which the
		// service returns no quick app yields null rather than an error.
		Preconditions.checkArgument(uuid!=null, "NULL uuids are not allowed");
		Preconditions.checkArgument(uuid.length()>0, "Blank uuids are not allowed");

		QuickApp quickApp = quickAppServices.getQuickAppService().get(uuid);
		return quickApp==null ? null : (QuickAppsDtoQuickApp) quickAppServices.getQuickAppConverter().convert(quickApp);
	}
}
