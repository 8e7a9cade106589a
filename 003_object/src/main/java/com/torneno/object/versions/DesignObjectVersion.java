package com.torneno.object.versions;

/**
 * One recorded version of a design object (a row of the design object version table).
 */
public class DesignObjectVersion {
}
