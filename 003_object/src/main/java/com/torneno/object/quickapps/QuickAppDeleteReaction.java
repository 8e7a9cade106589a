/*
 * Exposes quick app deletion as a reaction function under a fixed key. It deletes one quick app
 * with its contents and returns the outcome as a dictionary. The elapsed time is recorded under
 * either an error metric or a success metric.
 */
package com.torneno.object.quickapps;

import com.torneno.common.monitoring.ProductMetricsAggregatedDataCollector;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.reaction.ReactionFunction;
import com.torneno.object.action.delete.ConsolidatedDeleteResult;
import com.google.common.base.Preconditions;

public class QuickAppDeleteReaction implements ReactionFunction {

    private static final String QUICK_APP_DELETE_REACTION_KEY = "quickApp_delete_reaction";

    private final QuickAppDeleter quickAppDeleter;

    public QuickAppDeleteReaction(QuickAppDeleter quickAppDeleter) {
        this.quickAppDeleter = quickAppDeleter;
    }

    @Override
    public String getKey() {
        return QUICK_APP_DELETE_REACTION_KEY;
    }

    @Override
    public Value activate(Value[] args) {
        final long startTime = System.nanoTime();
        Preconditions.checkArgument(args.length == 1);
        // The single argument must hold a boxed Integer, which is unboxed and widened to a long
        // ID; any other value type fails the cast.
        Long quickAppId = (long) (int) args[0].getValue();
        ConsolidatedDeleteResult consolidatedDeleteResult = ConsolidatedDeleteResult.getWithExpectedSize(1);
        consolidatedDeleteResult.addResult(quickAppDeleter.deleteQuickAppAndContents(quickAppId));
        Value result = Type.DICTIONARY.valueOf(consolidatedDeleteResult.toDictionary());
        // Any error in the consolidated result sends the elapsed time to the error metric. The
        // time is measured from before the argument check.
        if (consolidatedDeleteResult.getNumErrors() > 0) {
            ProductMetricsAggregatedDataCollector.recordTimeNanos("quickApps.delete.error.totalTimeMs", startTime);
        } else {
            ProductMetricsAggregatedDataCollector.recordTimeNanos("quickApps.delete.success.totalTimeMs", startTime);
        }
        return result;
    }
}
