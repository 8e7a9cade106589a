package com.torneno.type.cdt;

/**
 * A design object's lock: who holds it, in which session, since when.
 */
public class DesignObjectLockDto {
}
