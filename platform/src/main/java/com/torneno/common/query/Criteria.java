package com.torneno.common.query;

/**
 * A condition of a query: a {@link Filter}, a {@link LogicalExpression} or a {@link Search}.
 */
public interface Criteria {
}
