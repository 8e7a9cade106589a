/*
 * Assembles the ordered lists of operations for creating a new Quick App and for updating an
 * existing one. Both lists run the same steps in the same order from SetupReplacementMapOperation
 * through FinalizeQuickAppOperation and differ only in their opening steps. Every operation gets
 * the same QuickAppServices, and a feature toggle can append ForceRollbackOperation to either
 * list.
 */
package com.torneno.object.quickapps.operations;

import com.torneno.object.quickapps.QuickAppServices;
import com.torneno.object.quickapps.operations.create.CreateGroupOperation;
import com.torneno.object.quickapps.operations.create.CreateQuickAppOperation;
import com.torneno.object.quickapps.operations.shared.CreateApplicationsOperation;
import com.torneno.object.quickapps.operations.shared.CreateCdtOperation;
import com.torneno.object.quickapps.operations.shared.CreateDataStoreAndEntityConstantOperation;
import com.torneno.object.quickapps.operations.shared.CreateDataStoreEntityQueryExpressionOperation;
import com.torneno.object.quickapps.operations.shared.CreateRecordFieldListConstantOperation;
import com.torneno.object.quickapps.operations.shared.CreateRecordTypeConstantsOperation;
import com.torneno.object.quickapps.operations.shared.CreateRulesFolderOperation;
import com.torneno.object.quickapps.operations.shared.FinalizeApplicationOperation;
import com.torneno.object.quickapps.operations.shared.FinalizeQuickAppOperation;
import com.torneno.object.quickapps.operations.shared.ForceRollbackOperation;
import com.torneno.object.quickapps.operations.shared.ImportTemplatesOperation;
import com.torneno.object.quickapps.operations.shared.PersistApplicationChangesOperation;
import com.torneno.object.quickapps.operations.shared.ReserveObjectsOperation;
import com.torneno.object.quickapps.operations.shared.SetupReplacementMapOperation;
import com.torneno.object.quickapps.operations.shared.WriteDataStoreEntityValuesOperation;
import com.torneno.object.quickapps.operations.update.StartUpdateOperation;
import com.torneno.object.quickapps.operations.update.UpdateGroupsOperation;
import com.torneno.object.quickapps.operations.update.UpdateQuickAppOperation;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.suite.cfg.FeatureToggleConfiguration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class OperationFactory {

	/**
	 * Created eagerly; the factory has no other fields, so every caller gets the same behaviour
	 * from this one instance.
	 */
	private static OperationFactory instance = new OperationFactory();

	private OperationFactory() {

	}

	public static OperationFactory getInstance() {
		return instance;
	}

	/**
	 * Builds new operation instances on each call, so state that an operation keeps between invoke
	 * and revert, as RemapFieldDataOperation does, is never shared between two returned lists.
	 */
	public List<Operation> getCreateOperations(QuickAppServices serviceContext) {
		List<Operation> operations = new ArrayList<>();
		operations.add(new CreateApplicationsOperation(serviceContext));
		operations.add(new CreateGroupOperation(serviceContext));
		operations.add(new CreateQuickAppOperation(serviceContext));
		// From here on the steps appear in the same order in getUpdateOperations; editing this
		// list does not change that one.
		operations.add(new SetupReplacementMapOperation(serviceContext));
		operations.add(new CreateRulesFolderOperation(serviceContext));
		operations.add(new ReserveObjectsOperation(serviceContext));
		operations.add(new CreateRecordFieldListConstantOperation(serviceContext));
		operations.add(new CreateRecordTypeConstantsOperation(serviceContext));
		operations.add(new CreateCdtOperation(serviceContext));
		operations.add(new CreateDataStoreAndEntityConstantOperation(serviceContext));
		operations.add(new CreateDataStoreEntityQueryExpressionOperation(serviceContext));
		operations.add(new WriteDataStoreEntityValuesOperation(serviceContext));
		operations.add(new ImportTemplatesOperation(serviceContext));
		operations.add(new FinalizeApplicationOperation(serviceContext));
		operations.add(new PersistApplicationChangesOperation(serviceContext));
		operations.add(new FinalizeQuickAppOperation(serviceContext));
		// The quickAppsUpdate.fail toggle is read on every call and defaults to false; when it is
		// true, ForceRollbackOperation is added as the last step.
		if (ConfigurationFactory.getConfiguration(FeatureToggleConfiguration.class).getBoolean("quickAppsUpdate.fail", false)) {
			operations.add(new ForceRollbackOperation());
		}
		// Returned read-only so that callers cannot reorder, add or drop steps.
		return Collections.unmodifiableList(operations);
	}
	
	/**
	 * StartUpdateOperation runs first, and UpdateGroupsOperation and UpdateQuickAppOperation take
	 * the places of the group and Quick App creation steps.
	 */
	public List<Operation> getUpdateOperations(QuickAppServices serviceContext) {
		List<Operation> operations = new ArrayList<>();
		operations.add(new StartUpdateOperation(serviceContext));
		operations.add(new CreateApplicationsOperation(serviceContext));
		// RemapFieldDataOperation reads the stored QuickApp's fields from the context alongside
		// the DTO fields, so it needs a stored QuickApp in the context by this point; it replaces
		// the facade list that every later step receives.
		operations.add(new RemapFieldDataOperation(serviceContext));
		operations.add(new UpdateGroupsOperation(serviceContext));
		operations.add(new UpdateQuickAppOperation(serviceContext));
		operations.add(new SetupReplacementMapOperation(serviceContext));
		operations.add(new CreateRulesFolderOperation(serviceContext));
		operations.add(new ReserveObjectsOperation(serviceContext));
		operations.add(new CreateRecordFieldListConstantOperation(serviceContext));
		operations.add(new CreateRecordTypeConstantsOperation(serviceContext));
		operations.add(new CreateCdtOperation(serviceContext));
		operations.add(new CreateDataStoreAndEntityConstantOperation(serviceContext));
		operations.add(new CreateDataStoreEntityQueryExpressionOperation(serviceContext));
		operations.add(new WriteDataStoreEntityValuesOperation(serviceContext));
		operations.add(new ImportTemplatesOperation(serviceContext));
		operations.add(new FinalizeApplicationOperation(serviceContext));
		operations.add(new PersistApplicationChangesOperation(serviceContext));
		operations.add(new FinalizeQuickAppOperation(serviceContext));
		// This is the same toggle as in getCreateOperations, and it controls the create list as
		// well as this one.
		if (ConfigurationFactory.getConfiguration(FeatureToggleConfiguration.class).getBoolean("quickAppsUpdate.fail", false)) {
			operations.add(new ForceRollbackOperation());
		}
		return Collections.unmodifiableList(operations);
	}
}
