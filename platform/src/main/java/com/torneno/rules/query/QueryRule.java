package com.torneno.rules.query;

import com.torneno.suiteapi.rules.FreeformRule;

/**
 * An expression rule that queries a data store entity.
 */
public class QueryRule extends FreeformRule {
}
