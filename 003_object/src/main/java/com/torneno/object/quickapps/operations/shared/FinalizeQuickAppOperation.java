/*
 * Stores the quick app when the context asks for it and, for a newly created app not made in the
 * designer, posts a business-event entry announcing it to a news feed. The entry text is built
 * from translated template values plus links to the application's first action, the record type
 * list and the report, each located through a UUID in the context's object map, and is shortened
 * to fit MAX_LEN_ENTRY. invoke keeps the previously stored quick app and the new entry id in
 * fields, which revert uses to write the old quick app back and delete the entry, so both calls
 * need the same instance.
 */
package com.torneno.object.quickapps.operations.shared;

import com.torneno.object.quickapps.QuickAppServices;
import com.torneno.object.quickapps.TemplateKeys;
import com.torneno.object.quickapps.backend.QuickApp;
import com.torneno.object.quickapps.operations.Operation;
import com.torneno.object.quickapps.operations.OperationContext;
import com.torneno.record.domain.RecordTypeSummary;
import com.torneno.record.persistence.RecordTypeDao;
import com.torneno.record.ui.TempoUriGenerator;
import com.torneno.security.acl.RoleMap;
import com.torneno.security.acl.Roles;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.applications.Application;
import com.torneno.suiteapi.applications.ApplicationAction;
import com.torneno.tempo.common.FeedEntryCategory;
import com.torneno.tempo.rdbms.EventFeedEntry;
import com.torneno.tempo.rdbms.Feed;
import com.torneno.tempo.rdbms.RdbmsFeedSource;
import com.torneno.uicontainer.UiContainer;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.sql.Timestamp;
import java.util.Map;
import java.util.Objects;

public final class FinalizeQuickAppOperation implements Operation {
  /**
   * Character limit for the feed message; only the description is trimmed to meet it.
   */
  public static final int MAX_LEN_ENTRY = 4000;

  private QuickAppServices services;

  /**
   * Stays null when no update was needed, in which case revert leaves storage alone.
   */
  private QuickApp previousQuickApp = null;
  private String createdFeedEntryId;

  public FinalizeQuickAppOperation(final QuickAppServices services) {
    this.services = services;
  }

  @Override
  public String getName() {
    return "store quickapp changes";
  }

  @Override
  public OperationContext invoke(final OperationContext operationContext) throws Exception {
    QuickApp quickApp = operationContext.getQuickApp();
    Preconditions.checkState(quickApp != null, "Quickapp is required to update a description");

    if (operationContext.isQuickAppPersistNeeded()) {
      // The stored copy is fetched before the update so revert can write it back.
      previousQuickApp = services.getQuickAppService().get(quickApp.getUuid());
      services.getQuickAppService().update(quickApp);
    }

    // post the new quickapp to the news feed unless it was created from designer
    if (operationContext.isCreateContext() && !operationContext.wasCreatedInDesigner()) {
      postToNewsFeed(operationContext, quickApp);
    }

    // The persist flag is cleared because the quick app has just been stored.
    return OperationContext.builder(operationContext).quickApp(quickApp).quickAppPersistNeeded(false).build();
  }

  private void postToNewsFeed(final OperationContext operationContext, final QuickApp quickApp) throws Exception {
    ServiceContext sc = services.getServiceContextProvider().get();
    String feedUuid = operationContext.getObjectMap().get(TemplateKeys.GenericKey.FEED_UUID.getKeyValue());
    Feed feed = services.getFeedService().getFeed(feedUuid);
    // Only the collaborators group is given the feed entry viewer role.
    RoleMap rm = RoleMap.builder()
        .groups(Roles.TEMPO_FEED_ENTRY_VIEWER, new Long[] { operationContext.getCollaboratorsGroupId() })
        .build();

    Application app = operationContext.getApplication();
    ApplicationAction[] actions = app.getActions();
    Objects.requireNonNull(actions, "Application should already have an action when persisting QuickApp!");
    TempoUriGenerator tempoUriGenerator = services.getTempoUriGenerator();
    // Only the first action is linked, even if the application has several.
    String actionUuid = actions[0].getActionUuid();
    String actionHref = tempoUriGenerator.getActionHref(app.getId(), actionUuid);

    // The record type and report are looked up by UUIDs that earlier operations placed in the
    // object map.
    String rtUuid = operationContext.getObjectMap().get(TemplateKeys.GenericKey.RECORD_TYPE_UUID.getKeyValue());
    RecordTypeSummary rtSummary = services.getRecordTypeService().get(rtUuid, RecordTypeDao.View.Summary);
    String recordListHref = tempoUriGenerator.getRecordTypeHref(rtSummary);

    String reportUuid = operationContext.getObjectMap().get(TemplateKeys.GenericKey.REPORT_UUID.getKeyValue());
    UiContainer report = services.getUiContainerService().get(reportUuid);
    String reportHref = tempoUriGenerator.getReportHref(report);

    String message = getFeedMessage(operationContext, quickApp, actionHref, recordListHref, reportHref);

    EventFeedEntry entry = new EventFeedEntry(
        FeedEntryCategory.BUSINESS_EVENT,
        sc.getName(),
        message,
        new Timestamp(System.currentTimeMillis()),
        false,
        rm);
    entry.setRoleMapLocked(true);

    RdbmsFeedSource feedSource = services.getFeedSourceProvider().getRdbmsFeedSource();
    // The returned id is kept so revert can delete this entry.
    createdFeedEntryId = feedSource.addEntry(feed.getId(), entry, sc);
  }

  @VisibleForTesting
  public String getFeedMessage(
      final OperationContext operationContext,
      final QuickApp quickApp,
      final String actionHref,
      final String recordListHref,
      final String reportHref) {
    String name = quickApp.getName();
    String description = quickApp.getDescription();
    // A non-empty description gets two trailing newlines so it forms its own paragraph; a null or
    // empty one becomes null and is left out of the message.
    description = !Strings.isNullOrEmpty(description) ? description + "\n\n" : null;
    String proposedMessage = getMessageString(operationContext.getTemplateValues(), name, description, actionHref, recordListHref, reportHref);
    int messageLength = proposedMessage.length();
    if (messageLength > MAX_LEN_ENTRY) {
      // add to the length of the description to account for having to use an ellipsis
      // plus the newlines at the end that won't be trimmed
      int neededSpace = (messageLength - MAX_LEN_ENTRY) + "...".length() + "\n\n".length();
      description = description.substring(0, description.length() - neededSpace) + "...\n\n";
      return getMessageString(operationContext.getTemplateValues(), name, description, actionHref, recordListHref, reportHref);
    } else {
      return proposedMessage;
    }
  }

  private String getMessageString(
      final Map<String, String> templateValues,
      final String name,
      final String description,
      final String actionHref,
      final String recordListHref,
      final String reportHref) {
    String created = templateValues.get(TemplateKeys.SimpleTranslatableKey.FEED_ENTRY_CREATED.getKeyValue());
    String details = templateValues.get(TemplateKeys.SimpleTranslatableKey.FEED_ENTRY_DETAILS.getKeyValue());
    String action = templateValues.get(TemplateKeys.SimpleTranslatableKey.FEED_ENTRY_ACTION.getKeyValue());
    String records = templateValues.get(TemplateKeys.SimpleTranslatableKey.FEED_ENTRY_RECORDS.getKeyValue());
    String report = templateValues.get(TemplateKeys.SimpleTranslatableKey.FEED_ENTRY_REPORT.getKeyValue());

    // Layout is the created label and name, a blank line, the optional description paragraph, then
    // the details label and three lines each pairing a label with its link; a missing template
    // value appears as the text "null" through string concatenation.
    String message = created + " " + name + "\n\n";
    if(description != null) {
      message += description;
    }
    message += details + "\n" +
        action + " " + actionHref + "\n" +
        records + " " + recordListHref + "\n" +
        report + " " + reportHref;
    return message;
  }

  @Override
  public OperationContext revert(final OperationContext operationContext) throws Exception {
    QuickApp quickApp = operationContext.getQuickApp();
    Preconditions.checkState(quickApp != null, "Quickapp is required to update a description");
    // The builder starts with the persist flag cleared and only raises it when an old copy is
    // restored.
    OperationContext.Builder builder = OperationContext.builder(operationContext).quickAppPersistNeeded(false);

    // When invoke updated storage, the old copy is written back and also placed in the context,
    // with the persist flag set again.
    if (previousQuickApp != null) {
      services.getQuickAppService().update(previousQuickApp);
      builder = builder.quickApp(previousQuickApp);
      builder = builder.quickAppPersistNeeded(true);
    }

    // The entry is deleted only in a create context, matching the condition under which invoke
    // posted it.
    if (createdFeedEntryId != null && operationContext.isCreateContext()) {
      services.getFeedSourceProvider().getRdbmsFeedSource().deleteEntry(
          createdFeedEntryId,
          services.getServiceContextProvider().get());
    }

    return builder.build();
  }
}
