/*
 * Builds an edit link for a design object from one result row. It reads the name and UUID, then
 * turns the UUID, the configured content type and a version into an opaque id. It returns a link
 * labelled with the name that points under the design path of the context.
 */
package com.torneno.object.transform;

import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.environment.SettingsProvider;
import com.torneno.core.expr.server.fn.object.ObjectPropertyName;
import com.torneno.record.ui.ContentUuidWithType;
import com.torneno.record.ui.ContentUuidWithType.ContentType;
import com.torneno.record.ui.DesignObjectOpaqueUrlBuilder;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.type.cdt.SafeLink;
import com.torneno.type.refs.SafeUri;

/**
 * An {@link EditLinkFactory} for building design edit links of design objects.
 */
public class DesignObjectEditLinkBuilder implements EditLinkFactory {

  private static final String FORWARD_SLASH = "/";
  /**
   * Resolves to /design/.
   */
  private static final String DESIGN_URL = FORWARD_SLASH + "design" + FORWARD_SLASH;

  private final ContentType contentType;
  private final DesignObjectOpaqueUrlBuilder opaqueUrlBuilder;
  private final SettingsProvider settingsProvider;

  public DesignObjectEditLinkBuilder(
      final ContentType contentType,
      final DesignObjectOpaqueUrlBuilder opaqueUrlBuilder,
      final SettingsProvider settingsProvider) {
    this.contentType = contentType;
    this.opaqueUrlBuilder = opaqueUrlBuilder;
    this.settingsProvider = settingsProvider;
  }

  @Override
  public Value get(final ResultsHelper resultsHelper, final Integer version) {
    final String name = (String)resultsHelper.getResultByObjectPropertyName(ObjectPropertyName.NAME);
    final String uuid = (String)resultsHelper.getResultByObjectPropertyName(ObjectPropertyName.UUID);
    // A null version means the current version constant is used.
    final Integer versionLocal = (null == version) ? ContentConstants.VERSION_CURRENT : version;

    final String opaqueId = opaqueUrlBuilder.makeContentUuidWithTypeOpaque(new ContentUuidWithType(contentType, uuid, versionLocal));

    SafeLink editLink = new SafeLink();
    editLink.setLabel(name);
    // Example: context path app and opaque id abc give the URI /app/design/abc, since a slash is
    // put before the context path and DESIGN_URL adds slashes around design.
    final String uri = FORWARD_SLASH + settingsProvider.getContextPath() + DESIGN_URL + opaqueId;
    editLink.setUri(new SafeUri(uri));

    return editLink.toValue();
  }
}
