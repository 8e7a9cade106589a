/*
 * Adds to the portable opaque URL builder a method that makes ContentUuidWithType values opaque.
 */
package com.torneno.record.ui;

import com.torneno.core.expr.portable.validation.opaqueid.PortableOpaqueUrlBuilder;

public interface DesignObjectOpaqueUrlBuilder extends PortableOpaqueUrlBuilder {

  String makeContentUuidWithTypeOpaque(ContentUuidWithType contentUuidWithType);
}
