package com.torneno.suiteapi.process;

/**
 * An escalation of a process node.
 */
public class Escalation {
}
