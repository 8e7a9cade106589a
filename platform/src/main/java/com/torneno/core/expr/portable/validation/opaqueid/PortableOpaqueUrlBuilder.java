package com.torneno.core.expr.portable.validation.opaqueid;

/**
 * Turns object identifiers into opaque strings for URLs.
 */
public interface PortableOpaqueUrlBuilder {
}
