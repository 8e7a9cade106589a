package com.torneno.ix.binding;

import com.torneno.ix.GlobalIdMapTypeMap;

/**
 * Objects bound to this system: for each type, each uuid with its core type id, and the local ids.
 */
public class LocalBindingMap extends GlobalIdMapTypeMap<Long> {
}
