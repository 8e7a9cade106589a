package com.torneno.object.transform;

import com.torneno.core.expr.server.fn.object.ObjectPropertyName;

import java.util.List;
import java.util.Map;

/**
 * This class is a convenience class to hold all the input data required for translating object properties.
 *
 */
public record ObjectPropertiesData(ObjectPropertyName objectPropertyName, Map<ObjectPropertyName, Object> propertiesDataMapping,
                                   List<ObjectPropertyName> objectPropertyNames) {
}
