/*
 * Turns an object type id plus an id and/or uuid into one ref and adds it to a selection's
 * reference set. A static table, filled once at class load and then frozen, maps each supported
 * type id to a template ref. The constructors that take a type ask that template to build the real
 * ref, so an unsupported type fails when the selector is constructed, not when it runs. PORTLET
 * and FORUM produce no ref, and such a selector then adds nothing when performSelection runs.
 */
package com.torneno.object.selector;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.server.fn.object.AppianObjectRuntimeException;
import com.torneno.object.SelectTransform;
import com.torneno.object.ref.ContentRef;
import com.torneno.rdbms.datasource.DataSourceRefImpl;
import com.torneno.record.domain.RecordType;
import com.torneno.security.external.ExternalSystemRefImpl;
import com.torneno.suite.cfg.adminconsole.AdministeredPropertyRef;
import com.torneno.tempo.rdbms.Feed;
import com.torneno.type.AppianTypeLong;
import com.torneno.uicontainer.UiContainer;
import com.torneno.type.refs.ApplicationRefImpl;
import com.torneno.type.refs.DatatypeRefImpl;
import com.torneno.type.refs.FeedRefImpl;
import com.torneno.type.refs.GroupRefImpl;
import com.torneno.type.refs.GroupTypeRefImpl;
import com.torneno.type.refs.PortalPageRefImpl;
import com.torneno.type.refs.ProcessModelFolderRefImpl;
import com.torneno.type.refs.ProcessModelRefImpl;
import com.torneno.type.refs.ProcessRefImpl;
import com.torneno.type.refs.RecordTypeRefImpl;
import com.torneno.type.refs.Ref;
import com.torneno.type.refs.XmlSiteRefAdapter;
import com.torneno.type.refs.XmlUiContainerRefAdapter;
import com.torneno.type.refs.XmlWebApiRefAdapter;
import com.google.common.collect.ImmutableMap;

import java.util.HashMap;
import java.util.Map;

public class SelectId extends Select {
  /**
   * The ref this selector contributes; it is null when generateRef returned null for PORTLET or
   * FORUM, or when the Ref constructor was given null, and performSelection checks for that.
   */
  private final Ref<?, ?> ref;
  /**
   * Keyed by type id; assigned once by the static block below and only read after that.
   */
  private static ImmutableMap<Long, Ref<?, ?>> referenceTemplates;

  public SelectId(Ref<?, ?> ref) {
    this.ref = ref;
  }

  /**
   * Passes a null uuid to generateRef, so only the id is supplied to the template.
   */
  public SelectId(Long appianType, Long id) {
    this(appianType, id, null);
  }

  /**
   * Passes a null id to generateRef, so only the uuid is supplied to the template.
   */
  public SelectId(Long appianType, String uuid) {
    this(appianType, null, uuid);
  }

  /**
   * Resolves the ref right away, so an unknown type throws AppianObjectRuntimeException from this
   * constructor.
   */
  public SelectId(Long appianType, Long id, String uuid) {
    this.ref = generateRef(appianType, id, uuid);
  }

  /**
   * Static initializers run in textual order, so this field is set before the static block below
   * passes it to the templates; it must stay declared above that block.
   */
  private static final Long DUMMY_ID = Long.MIN_VALUE;
  private static final String DUMMY_UUID = "";

  static {
    // Filled as a mutable HashMap first; a repeated key would replace the earlier template, and
    // the frozen copy is taken only at the end.
    Map<Long, Ref<?, ?>> build = new HashMap<Long, Ref<?, ?>>();

    // Templates for the supported types, used to build refs from an id or uuid.
    build.put(AppianTypeLong.PROCESS_MODEL, new ProcessModelRefImpl());
    build.put(AppianTypeLong.PROCESS, new ProcessRefImpl());
    build.put(AppianTypeLong.PROCESS_MODEL_FOLDER, new ProcessModelFolderRefImpl(DUMMY_ID));
    build.put(AppianTypeLong.APPLICATION, new ApplicationRefImpl(DUMMY_ID));
    build.put(AppianTypeLong.PAGE, new PortalPageRefImpl(DUMMY_ID));
    build.put(AppianTypeLong.UI_CONTAINER, new RecordTypeRefImpl(DUMMY_ID));
    build.put(AppianTypeLong.DATATYPE, new DatatypeRefImpl(DUMMY_ID));
    build.put(AppianTypeLong.GROUP, new GroupRefImpl(DUMMY_ID));
    build.put(AppianTypeLong.GROUP_TYPE, new GroupTypeRefImpl(DUMMY_ID));
    // TEMPO_REPORT and TASK_REPORT share one template class, so both build from a
    // UiContainerRefImpl.
    build.put(AppianTypeLong.TEMPO_REPORT, new XmlUiContainerRefAdapter.UiContainerRefImpl());
    build.put(AppianTypeLong.TASK_REPORT, new XmlUiContainerRefAdapter.UiContainerRefImpl());
    build.put(AppianTypeLong.RECORD_TYPE_ID, new RecordTypeRefImpl(DUMMY_ID));
    build.put(AppianTypeLong.WEB_API, new XmlWebApiRefAdapter.WebApiRefImpl());
    build.put(AppianTypeLong.SITE, new XmlSiteRefAdapter.SiteRefImpl());

    // These two keys are computed by resolving qualified type names through Type at class load,
    // not taken from AppianTypeLong constants.
    build.put(Type.getType(UiContainer.QNAME).getTypeId(), new XmlUiContainerRefAdapter.UiContainerRefImpl());
    build.put(Type.getType(RecordType.QNAME).getTypeId(), new RecordTypeRefImpl(DUMMY_ID));

    // RDBMS

    build.put(Type.getType(Feed.QNAME).getTypeId(), new FeedRefImpl(DUMMY_ID));
    build.put(AppianTypeLong.ADMINISTERED_PROPERTY, new AdministeredPropertyRef(DUMMY_UUID));
    build.put(AppianTypeLong.EXTERNAL_SYSTEM_ID, new ExternalSystemRefImpl(DUMMY_ID));
    build.put(AppianTypeLong.DATA_SOURCE, new DataSourceRefImpl(DUMMY_ID, DUMMY_UUID));

    // For Content

    build.put(AppianTypeLong.CONTENT_ITEM, new ContentRef(AppianTypeLong.CONTENT_ITEM, DUMMY_ID, DUMMY_UUID));
    build.put(AppianTypeLong.COMMUNITY, new ContentRef(AppianTypeLong.COMMUNITY, DUMMY_ID, DUMMY_UUID));
    build.put(AppianTypeLong.KNOWLEDGE_CENTER, new ContentRef(AppianTypeLong.KNOWLEDGE_CENTER, DUMMY_ID, DUMMY_UUID));
    build.put(AppianTypeLong.FOLDER, new ContentRef(AppianTypeLong.FOLDER, DUMMY_ID, DUMMY_UUID));
    build.put(AppianTypeLong.RULE_FOLDER, new ContentRef(AppianTypeLong.RULE_FOLDER, DUMMY_ID, DUMMY_UUID));
    build.put(AppianTypeLong.DOCUMENT, new ContentRef(AppianTypeLong.DOCUMENT, DUMMY_ID, DUMMY_UUID));
    build.put(AppianTypeLong.CONTENT_CUSTOM, new ContentRef(AppianTypeLong.CONTENT_CUSTOM, DUMMY_ID, DUMMY_UUID));

    build.put(AppianTypeLong.CONTENT_COMMUNITY, new ContentRef(AppianTypeLong.CONTENT_COMMUNITY, DUMMY_ID, DUMMY_UUID));
    build.put(AppianTypeLong.CONTENT_KNOWLEDGE_CENTER,
        new ContentRef(AppianTypeLong.CONTENT_KNOWLEDGE_CENTER, DUMMY_ID, DUMMY_UUID));
    build.put(AppianTypeLong.CONTENT_FOLDER, new ContentRef(AppianTypeLong.CONTENT_FOLDER, DUMMY_ID, DUMMY_UUID));
    build.put(AppianTypeLong.CONTENT_DOCUMENT, new ContentRef(AppianTypeLong.CONTENT_DOCUMENT, DUMMY_ID, DUMMY_UUID));

    build.put(AppianTypeLong.CONTENT_CONSTANT, new ContentRef(AppianTypeLong.CONTENT_CONSTANT, DUMMY_ID, DUMMY_UUID));
    build.put(AppianTypeLong.CONTENT_FREEFORM_RULE,
        new ContentRef(AppianTypeLong.CONTENT_FREEFORM_RULE, DUMMY_ID, DUMMY_UUID));
    build.put(AppianTypeLong.CONTENT_RULE, new ContentRef(AppianTypeLong.CONTENT_RULE, DUMMY_ID, DUMMY_UUID));
    build.put(AppianTypeLong.QUERY_RULE, new ContentRef(AppianTypeLong.QUERY_RULE, DUMMY_ID, DUMMY_UUID));
    build.put(AppianTypeLong.DATA_STORE, new ContentRef(AppianTypeLong.DATA_STORE, DUMMY_ID, DUMMY_UUID));

    // ImmutableMap.copyOf freezes the table, so lookups after class load never see a change.
    referenceTemplates = ImmutableMap.copyOf(build);
  }

  /**
   * Example: a type found in the table, such as AppianTypeLong.GROUP, returns the template's
   * build(id, uuid); PORTLET or FORUM returns null; any other id throws with the type in the
   * message.
   */
  private static Ref<?, ?> generateRef(Long type, Long id, String uuid) {
    // The raw Ref type lets build be called on a template whose type parameters are not known
    // here.
    Ref ref = referenceTemplates.get(type);

    if (ref != null) {
      return ref.build(id, uuid);
    } else if (AppianTypeLong.PORTLET.equals(type) || AppianTypeLong.FORUM.equals(type)) {
      // PORTLET and FORUM yield no reference instead of an error
      return null;
    } else {
      throw new AppianObjectRuntimeException("Invalid type: " + type);
    }
  }

  public Ref<?, ?> getRef() {
    return ref;
  }

  @Override
  public void performSelection(SelectTransform selectTransform) {
    // A null ref means there is nothing to add, so the reference set is left unchanged.
    if (ref == null) {
      return;
    }
    // The references are a SortedSet, so a ref already present under its ordering is not added a
    // second time.
    selectTransform.getReferences().add(ref);
  }
}
