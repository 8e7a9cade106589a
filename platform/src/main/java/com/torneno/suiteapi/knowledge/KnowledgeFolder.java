package com.torneno.suiteapi.knowledge;

import com.torneno.suiteapi.content.Content;

/**
 * A folder of documents in the content engine.
 */
public class KnowledgeFolder extends Content {
}
