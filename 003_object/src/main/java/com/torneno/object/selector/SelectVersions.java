/*
 * Requests the versions of one content object or process model by queuing a transform named
 * "versions" rather than adding refs. The constructor accepts only content datatype ids or
 * PROCESS_MODEL, so an unsupported type fails on creation. performSelection then builds a ref from
 * the stored id and uuid and appends a TransformByType to the transform list, with the work
 * bracketed by FeatureContext calls.
 */
package com.torneno.object.selector;

import com.torneno.content.ContentType;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.server.fn.object.AppianObjectRuntimeException;
import com.torneno.object.SelectTransform;
import com.torneno.object.ref.ContentRef;
import com.torneno.tempo.util.FeatureContext;
import com.torneno.type.AppianTypeLong;
import com.torneno.type.refs.ProcessModelRefImpl;
import com.torneno.type.refs.Ref;

import java.util.Objects;

import org.apache.log4j.Logger;

public class SelectVersions extends Select {

  private static final Class LOG_CLASS = SelectVersions.class;
  private static final Logger LOG = Logger.getLogger(LOG_CLASS);

  private Type type;
  private Long id;
  private String uuid;

  public SelectVersions(Long type, Long id) {
    this(type, id, null);
  }

  public SelectVersions(Long type, String uuid) {
    this(type, null, uuid);
  }

  /**
   * Either id or uuid may be null, because the two shorter constructors each pass one of them as
   * null.
   */
  public SelectVersions(Long type, Long id, String uuid) {
    if (!(ContentType.getContentDatatypeIds().contains(type) || Objects.equals(AppianTypeLong.PROCESS_MODEL, type))) {
      throw new AppianObjectRuntimeException("Invalid type");
    }
    this.type = Type.getType(type);
    this.id = id;
    this.uuid = uuid;
  }

  /**
   * Always throws, so no SelectVersions can be built from a Value.
   */
  public SelectVersions(Value value) {
    throw new IllegalArgumentException("Unsupported value: " + value);
  }

  @Override
  public void performSelection(SelectTransform selectTransform) {
    FeatureContext.beginMethod(getClass(), "performSelection");
    // The finally block runs endMethod even when the inner method throws, keeping beginMethod and
    // endMethod paired.
    try {
      performSelectionInner(selectTransform);
    } finally {
      FeatureContext.endMethod();
    }
  }

  private void performSelectionInner(SelectTransform selectTransform) {
    // Content types are tested before PROCESS_MODEL; the ContentRef receives this type's own id
    // together with the stored id and uuid.
    if (ContentType.getContentDatatypeIds().contains(type.getTypeId())) {
      TransformByType transformVersions = new TransformByType("versions", type, new ContentRef(type.getTypeId(), id, uuid));
      selectTransform.getTransforms().add(transformVersions);
    } else if (Type.PROCESS_MODEL.equals(type)) {
      TransformByType transformVersions = new TransformByType("versions", type, (Ref) new ProcessModelRefImpl(id, uuid));
      selectTransform.getTransforms().add(transformVersions);
    } else {
      throw new AppianObjectRuntimeException("Invalid type " + type);
    }
  }
}
