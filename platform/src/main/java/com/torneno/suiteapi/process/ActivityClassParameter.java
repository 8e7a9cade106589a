package com.torneno.suiteapi.process;

/**
 * A custom parameter of a node's activity class.
 */
public class ActivityClassParameter {
}
