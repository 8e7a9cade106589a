package com.torneno.type.external.config;

import com.torneno.suiteapi.content.Content;

/**
 * The content item that holds a data store in the content engine, with its name and role map.
 */
public class DataStoreContent extends Content {
}
