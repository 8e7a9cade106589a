/*
 * Rewrites missing-reference entries inside an inspect result so they point at a replacement
 * object. transformMissingRefForType reads the list of maps stored under value then
 * missingRefResults, and takes the UUID of the first entry whose type equals the requested type.
 * It asks the subclass for a replacement UUID and type, then writes back a rebuilt list in which
 * the matching entries carry the new values. A missing list produces null, and a failure during
 * the rewrite returns the input unchanged.
 */
package com.torneno.ix.analysis;

import com.torneno.core.Data;
import com.torneno.core.data.DefaultSession;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.google.common.collect.ImmutableList;

import java.util.Collection;

public abstract class AbstractInspectMissingRefResultTransformer implements InspectMissingRefResultTransformer
{

    /**
     * Any exception thrown here is swallowed by transformMissingRefForType, which then returns its
     * input unchanged.
     */
    protected abstract String getNewUuid(String migUuid) throws Exception;

    protected abstract Type<?> getNewType();

    protected Value transformMissingRefForType(Value missingRefValue, Type<?> typeToTransform)
    {
        Value missingRefUuidValue = returnMissingRefUuid(missingRefValue, ImmutableList.of("value", "missingRefResults"), typeToTransform);
        if (missingRefUuidValue != null)
        {
            try
            {
                // The same string is passed below as origUuid, so only entries whose stored UUID
                // prints identically get rewritten.
                String replacementUuid = getNewUuid(missingRefUuidValue.toString());

                Type replacementType = getNewType();
                // Math.toIntExact throws for a type id beyond int range, which lands in the catch.
                // The values reach setAll with INSPECT_MISSING_REF_KEYS in this order: UUID, type,
                // numeric type id.
                Value[] typeValues = new Value[] {
                    Type.STRING.valueOf(replacementUuid),
                    Type.TYPE.valueOf(replacementType),
                    Type.INTEGER.valueOf(Math.toIntExact(replacementType.getTypeId()))
                };
                // Assigned only after every step has succeeded, so a failure never yields a
                // half-updated value.
                missingRefValue = adjustTypeInInspectResults(missingRefValue, ImmutableList.of("value", "missingRefResults"), typeValues, typeToTransform,
                    missingRefUuidValue.toString());
            }
            catch (Exception e)
            {
                // Ignore exception because we can't find the id anyway. Proceed as if it's ok.
            }
        }
        return missingRefValue;
    }

    /**
     * Returns the missingRefUuid of the first entry whose resolved type equals typeToTransform, or
     * null when no list is found or nothing matches.
     */
    protected Value returnMissingRefUuid(final Value inspectResult, final Collection<String> keysToMissingRefResults, Type<?> typeToTransform)
    {
        ImmutableDictionary[] origMissingRefResults = findMissingRefResult(inspectResult, keysToMissingRefResults);
        if (origMissingRefResults != null)
        {
            for(ImmutableDictionary inspectedObject: origMissingRefResults)
            {
                Type missingRefType = getMissingRefType(inspectedObject);
                if(typeToTransform.equals(missingRefType))
                {
                    return inspectedObject.getValue("missingRefUuid");
                }
            }
        }
        return null;
    }

    protected ImmutableDictionary[] findMissingRefResult(final Value inspectResult, final Collection<String> keysToMissingRefResults)
    {
        final Value[] path = keysToMissingRefResults.stream().map(Type.STRING::valueOf).toArray(Value[]::new);
        ImmutableDictionary[] origMissingRefResults = null;
        try
        {
            // The LIST_OF_MAP null value is the default when the path does not resolve; any failed
            // select or cast leaves the result null.
            final Value origMissingRefResultsVal = Data.select(inspectResult, path, Type.LIST_OF_MAP.nullValue(), null);
            origMissingRefResults = (ImmutableDictionary[]) Type.LIST_OF_MAP.castStorage(origMissingRefResultsVal, null);
        }
        catch (Exception e)
        {
            /*
             * This catch is ok because if it fails, then the results should just be
             * `null`, so we are ok to ignore failure.
             */
        }
        return origMissingRefResults;
    }

    private Value adjustTypeInInspectResults(final Value inspectResult, Collection<String> pathToResults, final Value[] typeValues, Type originalType,
        String origUuid)
    {
        final Value[] path = pathToResults.stream().map(Type.STRING::valueOf).toArray(Value[]::new);
        ImmutableDictionary[] origMissingRefResults = findMissingRefResult(inspectResult, pathToResults);
        if (origMissingRefResults != null)
        {
            // The new array keeps each entry at its original position and reuses unmatched entries
            // as they are.
            ImmutableDictionary[] adjustedMissingRefResults = new ImmutableDictionary[origMissingRefResults.length];
            for (int i = 0; i < origMissingRefResults.length; i++)
            {
                ImmutableDictionary inspectedObject = origMissingRefResults[i];
                Type missingRefType = getMissingRefType(inspectedObject);
                // Matching here uses isType, while returnMissingRefUuid uses equals. Only entries
                // carrying the UUID that the replacement was derived from are rewritten.
                if (originalType.isType(missingRefType) && origUuid.equals(String.valueOf(inspectedObject.getValue("missingRefUuid"))))
                {
                    adjustedMissingRefResults[i] = inspectedObject.setAll(INSPECT_MISSING_REF_KEYS, typeValues);
                }
                else
                {
                    adjustedMissingRefResults[i] = inspectedObject;
                }
            }
            // Data.update returns the result with the rebuilt list at the same path.
            return Data.update(inspectResult, path, Type.LIST_OF_MAP.valueOf(adjustedMissingRefResults), null);
        }
        return inspectResult;
    }

    private Type getMissingRefType(ImmutableDictionary inspectedObject)
    {
        Type missingRefType = null;
        try
        {
            // Prefers the Type stored under missingRefTypeAsType; if that is missing, null or not
            // castable, the id under missingRefType is resolved with Type.getType.
            missingRefType = (Type) Type.TYPE.castStorage(inspectedObject.getValue("missingRefTypeAsType"), DefaultSession.getDefaultSession());
        }
        catch (Exception ex)
        {
            /*
             * If the type is not available in the ImmutableDictionary, fall back on getting the Type
             * from the Type ID which is stored on the ImmutableDictionary.
             */
        }
        if (null == missingRefType)
        {
            missingRefType = Type.getType(inspectedObject.getValue("missingRefType"));
        }
        return missingRefType;
    }
}
