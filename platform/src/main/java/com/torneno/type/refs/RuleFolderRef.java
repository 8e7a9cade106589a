package com.torneno.type.refs;

/**
 * A reference to a rules folder.
 */
public interface RuleFolderRef extends Ref<Long, String> {
}
