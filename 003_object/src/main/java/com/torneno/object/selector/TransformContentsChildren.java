/*
 * Adds a content filter and an Integer of modifiers to a contents transform; both are stored as
 * given and read back only through getters, while name and routing stay those of
 * TransformContents.
 */
package com.torneno.object.selector;

import com.torneno.core.expr.portable.Type;
import com.torneno.suiteapi.content.ContentFilter;
import com.torneno.type.refs.Ref;

public class TransformContentsChildren extends TransformContents {
  private final ContentFilter filter;
  private final Integer modifiers;

  public TransformContentsChildren(Type type, Ref ref, ContentFilter filter, Integer modifiers) {
    super(type, ref);
    this.filter = filter;
    this.modifiers = modifiers;
  }

  public ContentFilter getContentFilter() {
    return filter;
  }

  public Integer getModifiers() {
    return modifiers;
  }

  @Override
  public String toString() {
    // Wraps the parent's text in its own label.
    return "[TransformContentChildren: " + super.toString() + "]";
  }
}
