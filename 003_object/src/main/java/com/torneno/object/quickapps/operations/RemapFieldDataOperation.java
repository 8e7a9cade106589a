package com.torneno.object.quickapps.operations;

import com.torneno.object.quickapps.QuickAppServices;
import com.torneno.object.quickapps.backend.QuickApp;
import com.torneno.object.quickapps.backend.QuickAppField;
import com.torneno.object.quickapps.backend.QuickAppFieldFacade;
import com.torneno.type.cdt.QuickAppsDtoField;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * This operation will take the incoming field values, find the corresponding stored QuickAppFields and
 * will copy their db column and table name properties onto the incoming fields. Stored fields without an
 * incoming counterpart are marked as deleted.
 */
public class RemapFieldDataOperation implements Operation {

	private final QuickAppServices quickAppServices;
	private List<QuickAppField> previousFields;
	private List<Boolean> previousDeleted;

	public RemapFieldDataOperation(QuickAppServices quickAppServices) {
		this.quickAppServices = quickAppServices;
	}

	@Override
	public String getName() {
		return "prepare fields for data remap";
	}

	@Override
	public OperationContext invoke(OperationContext operationContext) throws Exception {

		List<QuickAppsDtoField> activeFieldDtos = operationContext.getQuickAppDto().getFields();
		List<QuickAppField> activeFields = quickAppServices.getFieldConverter().convert(activeFieldDtos);

		Map<Long, QuickAppField> activeFieldIdsMap = new HashMap<>();
		List<QuickAppField> fieldsToPersist = new ArrayList<>();
		for (QuickAppField activeField : activeFields) {
			Long id = activeField.getId();
			// A null or 0 id marks a new field. Such a field cannot match a stored field and gets
			// no copied names.
			if (id != null && !id.equals(0L)) {
				activeFieldIdsMap.put(id, activeField);
			}

			//add all incoming fields, both new and existing ones.
			//Stored fields that were removed are not among them
			fieldsToPersist.add(activeField);
		}

		QuickApp savedQuickApp = operationContext.getQuickApp();
		previousFields = savedQuickApp.getFields();
		previousDeleted = previousFields.stream().map(QuickAppField::isDeleted).collect(Collectors.toList());
		// Stored fields absent from the incoming set are kept in the list with deleted set.
		// Matched ones hand their column and table names to the incoming field.
		for (QuickAppField savedField : savedQuickApp.getFields()) {
			QuickAppField activeField = activeFieldIdsMap.get(savedField.getId());
			if (activeField == null) {
				savedField.setDeleted(true);
				fieldsToPersist.add(savedField);
			} else {
				copyColumnAndTableNames(savedField, activeField);
			}
		}
		// Replaces, in place, the field list on the QuickApp object held by the context.
		savedQuickApp.setFields(fieldsToPersist);

		//set the expected facades using table and column names saved on the quick app
		List<QuickAppFieldFacade> facades = QuickAppFieldFacade.facades(fieldsToPersist, savedQuickApp.getDatabasePrefix());
		facades.forEach(facade -> facade.setTableAndColumnNames());

		return OperationContext.builder(operationContext)
				.facadeList(facades)
				.build();
	}
	
	private void copyColumnAndTableNames(QuickAppField from, QuickAppField to) {
		to.setColumnName(from.getColumnName());
		to.setInverseJoinColumnName(from.getInverseJoinColumnName());
		to.setJoinTableName(from.getJoinTableName());
		to.setLookupTableName(from.getLookupTableName());
	} 

	/**
	 * Puts back the field list that invoke replaced on the stored QuickApp, as it was.
	 */
	@Override
	public OperationContext revert(OperationContext operationContext) throws Exception {
		if (previousFields != null) {
			for (int i = 0; i < previousFields.size(); i++) {
				previousFields.get(i).setDeleted(previousDeleted.get(i));
			}
			operationContext.getQuickApp().setFields(new ArrayList<>(previousFields));
		}
		return operationContext;
	}

}
