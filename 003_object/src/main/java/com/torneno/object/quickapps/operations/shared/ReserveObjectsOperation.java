/*
 * Reserves one uniquely named freeform rule in the context's rules folder for each reservable
 * template key whose name value is present, then records each rule's uuid and final name in the
 * template values. invoke edits a copy of the incoming template values and keeps another copy, so
 * revert can put the values back as they were. revert deletes every uuid found under the
 * reservable keys of the context it receives and then restores that copy, so it must follow invoke
 * on the same instance.
 */
package com.torneno.object.quickapps.operations.shared;

import com.torneno.core.expr.portable.Type;
import com.torneno.object.quickapps.QuickAppServices;
import com.torneno.object.quickapps.TemplateKeys;
import com.torneno.object.quickapps.operations.Operation;
import com.torneno.object.quickapps.operations.OperationContext;
import com.torneno.object.quickapps.operations.QuickAppUniqueNameUtils;
import com.torneno.suiteapi.content.Content;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.rules.FreeformRule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class ReserveObjectsOperation implements Operation
{
  private final ContentService contentService;
  private final QuickAppServices services;
  /**
   * Copy of the template values taken at the start of invoke; it stays null until invoke has run,
   * and revert then writes null back as the template values.
   */
  private Map<String, String> previousMap;

  public ReserveObjectsOperation(QuickAppServices inServices)
  {
    services = inServices;
    contentService = services.getContentService();
  }

  @Override
  public String getName()
  {
    return "reserve objects";
  }

  @Override
  public OperationContext invoke(OperationContext inContext) throws Exception
  {
    previousMap = new HashMap<>(inContext.getTemplateValues());
    TemplateKeys.ReservableKey[] keys = TemplateKeys.ReservableKey.values();
    // Edits go into a separate copy so previousMap keeps the values exactly as they were received.
    Map<String, String> replacements = new HashMap<>(inContext.getTemplateValues());
    for (TemplateKeys.ReservableKey key : keys)
    {
      // This will create a reservation and place the uuid in the map
      String requestedName = replacements.get(key.getNameKeyValue());
      if (requestedName != null)
      {
        Content uniqueRule = new FreeformRule();
        uniqueRule.setName(requestedName);
        uniqueRule.setParent(inContext.getRulesFolderId());
        // When the values already hold a uuid for this key, it is set on the rule before the rule
        // is created.
        String existingUuid = replacements.get(key.getUuidKeyValue());
        if (existingUuid != null)
        {
          uniqueRule.setUuid(existingUuid);
        }
        // The returned object's name and uuid, not the requested ones, are what get written back
        // below.
        uniqueRule = QuickAppUniqueNameUtils.createUniquelyNamedContentObject(
          contentService, uniqueRule, Type.CONTENT_FREEFORM_RULE);
        replacements.put(key.getUuidKeyValue(), uniqueRule.getUuid());
        // replace is enough for the name because this branch runs only when the name key has a
        // value; the uuid key may be absent, so put is used for it.
        replacements.replace(key.getNameKeyValue(), uniqueRule.getName());
      }
    }

    // Save the uuids to the context and also update the mapping to the new unique name
    return OperationContext.builder(inContext).templateValues(replacements).build();
  }

  @Override
  public OperationContext revert(OperationContext inContext) throws Exception
  {
    Map<String, String> objectMap = inContext.getTemplateValues();
    List<String> uuidsToDelete = new ArrayList<>();
    for (TemplateKeys.ReservableKey key : TemplateKeys.ReservableKey.values())
    {
      // Uuids are read from the template values, where invoke put them; keys without a uuid are
      // skipped.
      String uuid = objectMap.get(key.getUuidKeyValue());
      if (uuid != null)
      {
        uuidsToDelete.add(uuid);
      }
    }
    // Collecting the uuids into a set passes each distinct uuid to the deleter once.
    services.getQuickAppDeleter().deleteContent(new HashSet<>(uuidsToDelete));
    // Restores the template values captured at the start of invoke.
    return OperationContext.builder(inContext).templateValues(null).templateValues(previousMap).build();
  }
}
