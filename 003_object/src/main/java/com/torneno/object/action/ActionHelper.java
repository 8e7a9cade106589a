/*
 * Holds the named parameters of one object action and hands them out to action handlers. Instances
 * come from buildFromValue, which unpacks a record holding parallel "parameters" and
 * "parameterNames" arrays, or from buildFromMap, which wraps a ready map; afterwards the map is
 * only read.
 */
package com.torneno.object.action;

import com.torneno.core.data.Record;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.server.fn.object.AppianObjectRuntimeException;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

public class ActionHelper {

	private static final String       PARAMETER_NAMES = "parameterNames";
	private static final String       PARAMETERS      = "parameters";

	private final Map<String, Value> valueMap;
	/**
	 * Used only to name the action in the error messages thrown by getRequiredValue.
	 */
	private final String             actionName;

	private ActionHelper(String actionName, Map<String, Value> valueMap) {
		this.actionName = actionName;
		this.valueMap = valueMap;
	}

	public Optional<Value> getOptionalValue(String key) {
		return Optional.fromNullable(valueMap.get(key));
	}

	/**
	 * Throws an AppianObjectRuntimeException in two cases, each with its own message: the key is
	 * absent, or it maps to a Value whose isNull() is true. The cast to Value<T> is unchecked, so
	 * a wrong T only fails where the caller uses the value.
	 */
	public <T> Value<T> getRequiredValue(String key) {
		Value<T> value = valueMap.get(key);

		if (value == null) { throw new AppianObjectRuntimeException("Required parameter[" + key + "] missing for action[" + actionName + "]"); }
		if (value.isNull()) { throw new AppianObjectRuntimeException("Required parameter[" + key + "] cannot have an empty value for action[" + actionName + "]"); }
		return value;
	}

	@VisibleForTesting
	public static ActionHelper buildFromMap(String actionName, Map<String, Value> map) {
		return new ActionHelper(actionName, map);
	}

	public static ActionHelper buildFromValue(String actionName, Value<?> actionValue) {
		Record actionRecord = (Record) actionValue.getValue();

		Value[] params = (Value[]) actionRecord.get(PARAMETERS);
		String[] paramNames = (String[]) actionRecord.get(PARAMETER_NAMES);

		ImmutableMap.Builder<String, Value> builder = ImmutableMap.builder();

		// Names and values are paired by index, so paramNames must be at least as long as params,
		// and a repeated name makes build() throw.
		for (int i = 0; i < params.length; i++) {
			builder.put(paramNames[i], params[i]);
		}

		return new ActionHelper(actionName, builder.build());
	}

}
