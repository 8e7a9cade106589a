/*
 * Reads one row's value for an object property by finding the property's backend name in the
 * column list and taking the same index from the row array.
 */
package com.torneno.object.transform;

import com.torneno.core.expr.server.fn.object.ObjectPropertyName;

import java.util.List;

class ResultsHelperImpl implements ResultsHelper {

    List<String> backendPropertyNames;
    Object[] backendResults;

    ResultsHelperImpl(List<String> backendPropertyNames, Object[] backendResults) {
        this.backendPropertyNames = backendPropertyNames;
        this.backendResults = backendResults;
    }

    @Override
    public Object getResultByObjectPropertyName(ObjectPropertyName objectPropertyName) {
        // indexOf yields -1 for an absent name, and the array access then throws
        // ArrayIndexOutOfBoundsException.
        int index = backendPropertyNames.indexOf(objectPropertyName.getBackendPropertyName());
        return backendResults[index];
    }
}
