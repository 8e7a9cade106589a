/*
 * Posts a message as a business-event entry to the feed named by the "feedUuid" parameter and
 * returns a dictionary holding the new entry's id. The author is the name taken from the service
 * context, and documents given as integer ids can optionally be attached. The entry and its
 * attachments are built before the feed is looked up, and the feed must exist before addEntry
 * runs. The entry's id is read only after addEntry, because that call is what gives the entry an
 * id. A missing feed and a privilege failure are both thrown as AppianObjectRuntimeException
 * instead of being returned as error dictionaries.
 */
package com.torneno.object.action;

import com.torneno.core.data.Dictionary;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.server.fn.object.AppianObjectRuntimeException;
import com.torneno.object.AppianObjectSelection;
import com.torneno.object.selector.SelectContext;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.tempo.common.FeedEntryCategory;
import com.torneno.tempo.rdbms.EventFeedEntry;
import com.torneno.tempo.rdbms.Feed;
import com.torneno.tempo.rdbms.FeedService;
import com.torneno.tempo.rdbms.RdbmsFeedSource;
import com.torneno.tempo.rdbms.RdbmsFeedSourceProvider;
import com.torneno.type.refs.DocumentRef;
import com.torneno.type.refs.DocumentRefImpl;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;

import java.sql.Timestamp;
import java.util.List;

public class PostToFeedActionHandler implements ActionHandler {
  @Override
  public Value<?> handle(AppianObjectSelection selection, ActionHelper helper, SelectContext selectContext) {
    // "feedUuid" and "message" are required and are cast straight to String, so a value of another
    // type fails here with a ClassCastException.
    String feedUuid = (String) helper.getRequiredValue("feedUuid").getValue();
    String message = (String) helper.getRequiredValue("message").getValue();
    Optional<Value> attachments = helper.getOptionalValue("attachments");

    ServiceContext sc = selectContext.getServiceContext();
    RdbmsFeedSourceProvider feedSourceProvider = selectContext.findServiceMatch(RdbmsFeedSourceProvider.class);
    EventFeedEntry entry = new EventFeedEntry(FeedEntryCategory.BUSINESS_EVENT, sc.getName(), message, new Timestamp(System.currentTimeMillis()), false, null);

    RdbmsFeedSource feedSource = feedSourceProvider.getRdbmsFeedSource();

    if (attachments.isPresent()) {
      List<DocumentRef> docs = Lists.newArrayList();
      // Each attachment must be a Variant that wraps an Integer, which is widened to long for the
      // document reference, so 42 becomes 42L. Any other element type fails the cast.
      for (Variant docId : (Variant[]) attachments.get().getValue()) {
        docs.add(new DocumentRefImpl(((Integer) docId.getValue()).longValue()));
      }
      entry.setFileAttachments(docs);
    }

    FeedService fs = selectContext.findServiceMatch(FeedService.class);
    Feed feed = fs.getFeed(feedUuid);
    if (feed == null) {
      throw new AppianObjectRuntimeException("The feed with uuid " + feedUuid + " does not exist.");
    }
    try {
      feedSource.addEntry(feed.getId(), entry, sc);
    } catch (PrivilegeException e) {
      throw new AppianObjectRuntimeException("You do not have sufficient privileges to post to feed " + feed.getName() + ", feedId=" + feed.getId());
    }

    // The id is narrowed with intValue, so a returned value looks like {eventId: 1234}.
    Dictionary eventId = new Dictionary(new String[] {"eventId"}, new Value[] {Type.INTEGER.valueOf(entry.getId().intValue())});
    return Type.DICTIONARY.valueOf(eventId);
  }
}
