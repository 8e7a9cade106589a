/*
 * Passes a snippet generator, fixed at construction, together with field facades and the
 * expression rules of a query rule creation result, to MainEmbeddedForm to build the form's column
 * data as a string map.
 */
package com.torneno.object.quickapps.interfaces;

import com.torneno.object.quickapps.backend.QuickAppFieldFacade;
import com.torneno.object.quickapps.dataStore.DataStoreQueryExpressionRuleCreationResult;
import com.google.common.base.Preconditions;

import java.util.List;
import java.util.Map;

public class InterfaceGenerationStep {
    private final DynamicInterfaceSnippetGenerator dynamicInterfaceSnippetGenerator;

    public InterfaceGenerationStep(DynamicInterfaceSnippetGenerator dynamicInterfaceSnippetGenerator) {
        // A null generator fails here with IllegalArgumentException rather than later, at the
        // first generation call.
        Preconditions.checkArgument(dynamicInterfaceSnippetGenerator != null, "Snippet generator cannot be null");
        this.dynamicInterfaceSnippetGenerator = dynamicInterfaceSnippetGenerator;
    }

    public Map<String, String> generateMainEmbeddedFormColumns(List<QuickAppFieldFacade> fieldFacades, DataStoreQueryExpressionRuleCreationResult expressionRuleCreationResult) {
        Preconditions.checkArgument(fieldFacades != null, "Field facades cannot be null");

        // The creation result must be non-null, since getExpressionRules is called on it directly.
        return MainEmbeddedForm
                .generator(fieldFacades, expressionRuleCreationResult.getExpressionRules(), dynamicInterfaceSnippetGenerator)
                .generateColumnData();
    }
}
