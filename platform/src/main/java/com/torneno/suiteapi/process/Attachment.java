package com.torneno.suiteapi.process;

/**
 * A document attached to a process node.
 */
public class Attachment {
}
