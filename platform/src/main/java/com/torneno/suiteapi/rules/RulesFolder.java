package com.torneno.suiteapi.rules;

import com.torneno.suiteapi.content.Content;

/**
 * A folder of rules and constants in the content engine.
 */
public class RulesFolder extends Content {
}
