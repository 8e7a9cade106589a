/*
 * Adds to a selection one ref whose class matches a requested object type. The constructors only
 * resolve the type through Type, and all checking happens in performSelection. It walks a fixed
 * chain of type comparisons, adds the ref for the first match, and throws
 * AppianObjectRuntimeException for any type outside the chain. The accepted types differ from
 * SelectId's table: DECISION_TABLE is accepted here but not there, while PROCESS, COMMUNITY and
 * UI_CONTAINER are accepted only there.
 */
package com.torneno.object.selector;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.server.fn.object.AppianObjectRuntimeException;
import com.torneno.object.SelectTransform;
import com.torneno.object.ref.ContentRef;
import com.torneno.rdbms.datasource.DataSourceRefImpl;
import com.torneno.security.external.ExternalSystemRefImpl;
import com.torneno.suite.cfg.adminconsole.AdministeredPropertyRef;
import com.torneno.type.AppianTypeLong;
import com.torneno.type.TypeRef;
import com.torneno.type.refs.ApplicationRefImpl;
import com.torneno.type.refs.DatatypeRefImpl;
import com.torneno.type.refs.FeedRefImpl;
import com.torneno.type.refs.GroupRefImpl;
import com.torneno.type.refs.GroupTypeRefImpl;
import com.torneno.type.refs.PortalPageRefImpl;
import com.torneno.type.refs.ProcessModelFolderRefImpl;
import com.torneno.type.refs.ProcessModelRefImpl;
import com.torneno.type.refs.RecordTypeRefImpl;
import com.torneno.type.refs.Ref;
import com.torneno.type.refs.XmlSiteRefAdapter;
import com.torneno.type.refs.XmlUiContainerRefAdapter;
import com.torneno.type.refs.XmlWebApiRefAdapter;

import java.util.SortedSet;

public class SelectType extends Select {
  private final Type type;

  /**
   * Takes the type from the TypeRef's id; nothing is validated until performSelection runs.
   */
  public SelectType(TypeRef typeRef) {
    this.type = Type.getType(typeRef.getId());
  }

  public SelectType(Type type) {
    this.type = type;
  }

  public SelectType(Number appianType) {
    this.type = Type.getType(appianType);
  }

  @Override
  public void performSelection(SelectTransform selectTransform) {
    // Refs go straight into the shared sorted set of the transform passed in.
    SortedSet<Ref<?, ?>> references = selectTransform.getReferences();
    // The branches are tested in order and only the first match adds a ref, so each accepted type
    // contributes exactly one ref per call.
    if (Type.APPLICATION.equals(type)) {
      references.add(new ApplicationRefImpl(""));
    } else if (Type.PROCESS_MODEL_FOLDER.equals(type)) {
      references.add(new ProcessModelFolderRefImpl(""));
    } else if (Type.PROCESS_MODEL.equals(type)) {
      references.add(new ProcessModelRefImpl(""));
    } else if (Type.DATATYPE.equals(type)) {
      references.add(new DatatypeRefImpl(""));
    } else if (Type.PAGE.equals(type)) {
      references.add(new PortalPageRefImpl(""));
    } else if (Type.GROUP.equals(type)) {
      references.add(new GroupRefImpl(null, ""));
    } else if (Type.GROUP_TYPE.equals(type)) {
      references.add(new GroupTypeRefImpl(""));
    } else if (Type.FOLDER.equals(type)) {
      // Content types all use ContentRef with the matching AppianTypeLong id and no numeric id, so
      // the ref carries its specific content type.
      references.add(new ContentRef(AppianTypeLong.FOLDER, null /*long*/, ""));
    } else if (Type.CONTENT_COMMUNITY.equals(type)) {
      references.add(new ContentRef(AppianTypeLong.CONTENT_COMMUNITY, null /*long*/, ""));
    } else if (Type.CONTENT_ITEM.equals(type)) {
      references.add(new ContentRef(AppianTypeLong.CONTENT_ITEM, null /*long*/, ""));
    } else if (Type.CONTENT_KNOWLEDGE_CENTER.equals(type)) {
      references.add(new ContentRef(AppianTypeLong.CONTENT_KNOWLEDGE_CENTER, null /*long*/, ""));
    } else if (Type.KNOWLEDGE_CENTER.equals(type)) {
      references.add(new ContentRef(AppianTypeLong.KNOWLEDGE_CENTER, null /*long*/, ""));
    } else if (Type.CONTENT_FOLDER.equals(type)) {
      references.add(new ContentRef(AppianTypeLong.CONTENT_FOLDER, null /*long*/, ""));
    } else if (Type.CONTENT_DOCUMENT.equals(type)) {
      references.add(new ContentRef(AppianTypeLong.CONTENT_DOCUMENT, null /*long*/, ""));
    } else if (Type.RULE_FOLDER.equals(type)) {
      references.add(new ContentRef(AppianTypeLong.RULE_FOLDER, null /*long*/, ""));
    } else if (Type.CONTENT_RULE.equals(type)) {
      references.add(new ContentRef(AppianTypeLong.CONTENT_RULE, null /*long*/, ""));
    } else if (Type.CONTENT_FREEFORM_RULE.equals(type)) {
      references.add(new ContentRef(AppianTypeLong.CONTENT_FREEFORM_RULE, null /*long*/, ""));
    } else if (Type.CONTENT_CONSTANT.equals(type)) {
      references.add(new ContentRef(AppianTypeLong.CONTENT_CONSTANT, null /*long*/, ""));
    } else if (Type.QUERY_RULE.equals(type)) {
      references.add(new ContentRef(AppianTypeLong.QUERY_RULE, null /*long*/, ""));
    } else if (Type.DECISION_TABLE.equals(type)) {
      references.add(new ContentRef(AppianTypeLong.DECISION_TABLE, null /*long*/, ""));
    } else if (Type.DATA_STORE.equals(type)) {
      references.add(new ContentRef(AppianTypeLong.DATA_STORE, null /*long*/, ""));
    } else if (Type.CONTENT_CUSTOM.equals(type)) {
      references.add(new ContentRef(AppianTypeLong.CONTENT_CUSTOM, null /*long*/, ""));
    } else if (Type.DOCUMENT.equals(type)) {
      references.add(new ContentRef(AppianTypeLong.DOCUMENT, null /*long*/, ""));
    } else if (Type.RECORD_TYPE_ID.equals(type)) {
      references.add(new RecordTypeRefImpl(""));
    } else if (Type.TEMPO_FEED.equals(type)) {
      references.add(new FeedRefImpl(""));
    } else if (Type.TASK_REPORT.equals(type)) {
      references.add(new XmlUiContainerRefAdapter.UiContainerRefImpl(""));
    } else if (Type.TEMPO_REPORT.equals(type)) {
      references.add(new XmlUiContainerRefAdapter.UiContainerRefImpl(""));
    } else if (Type.getType("{http://www.appian.com/ae/types/2009}RecordType").equals(type)) {
      references.add(new RecordTypeRefImpl(""));
    } else if (Type.WEB_API.equals(type)) {
      references.add(new XmlWebApiRefAdapter.WebApiRefImpl(""));
    } else if (Type.SITE.equals(type)) {
      references.add(new XmlSiteRefAdapter.SiteRefImpl(""));
    } else if (Type.ADMINISTERED_PROPERTY.equals(type)) {
      references.add(new AdministeredPropertyRef(""));
    } else if (Type.EXTERNAL_SYSTEM_ID.equals(type)) {
      references.add(new ExternalSystemRefImpl(""));
    } else if (Type.DATA_SOURCE.equals(type)) {
      // DATA_SOURCE uses the one-argument DataSourceRefImpl here, while SelectId's template passes
      // both an id and a uuid.
      references.add(new DataSourceRefImpl(""));
    } else {
      // Any unlisted type ends here, as does a null type (an unknown type id).
      throw new AppianObjectRuntimeException("Invalid type " + type + " (" + (type == null ? null : type.getTypeId()) + ")");
    }
  }
}
