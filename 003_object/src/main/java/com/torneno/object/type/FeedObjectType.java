/*
 * Creates, updates and reads feeds through FeedService, converting between Feed entities and
 * DesignerDtoFeed objects. save creates a feed when the DTO has no id and updates one when it has.
 * read adds a canEdit flag, computed from the current security context and the user's role name on
 * the feed. Service exceptions are mapped to action exceptions carrying designer error codes.
 */
package com.torneno.object.type;

import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.object.action.create.ObjectSaveResult;
import com.torneno.object.action.create.ObjectSaveSupport;
import com.torneno.object.action.read.ObjectReadSupport;
import com.torneno.object.exceptions.AppianObjectActionException;
import com.torneno.object.transform.EntityRoleHelper;
import com.torneno.security.auth.SecurityContext;
import com.torneno.security.auth.SecurityContextProvider;
import com.torneno.security.user.service.UserService;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.tempo.rdbms.Feed;
import com.torneno.tempo.rdbms.FeedService;
import com.torneno.type.AppianTypeLong;
import com.torneno.type.cdt.DesignerDtoFeed;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class FeedObjectType implements
    ObjectTypeInformationSupport<DesignerDtoFeed>,
    ObjectSaveSupport<DesignerDtoFeed>,
    ObjectReadSupport<DesignerDtoFeed> {
  private static final Set<Long> TYPE_IDS = ImmutableSet.<Long>builder().add(AppianTypeLong.TEMPO_FEED).build();
  
  private final TypeService typeService;
  private final FeedService feedService;
  private final SecurityContextProvider securityContextProvider;
  
  
  /**
   * typeService, feedService and securityContextProvider go through checkNotNull, so a null one
   * fails here with NullPointerException.
   */
  public FeedObjectType(FeedService feedService, TypeService typeService, UserService userService, SecurityContextProvider securityContextProvider) {
    this.typeService = Preconditions.checkNotNull(typeService);
    this.feedService = Preconditions.checkNotNull(feedService);
    this.securityContextProvider = Preconditions.checkNotNull(securityContextProvider);
  }
  
  @Override
  public Collection<Long> getTypeIds() {
    return TYPE_IDS;
  }
  
  @Override
  public DesignerDtoFeed objectFromTv(TypedValue tv) {
    return new DesignerDtoFeed(tv, typeService);
  }
  
  @Override
  public ObjectSaveResult save(DesignerDtoFeed dtoFeed) throws AppianObjectActionException {
    Long id = dtoFeed.getId();
    
    String name = dtoFeed.getName();
    String description = dtoFeed.getDescription();
    // Name, description and catalog flag are read once and applied the same way on both paths.
    boolean showInCatalog = dtoFeed.isShowInCatalog();
    
    // A null id means the feed does not exist yet. The id returned by createFeed replaces it, so
    // the result below carries the new feed's id.
    if (Objects.isNull(id)) { // Create Feed
      Feed feed = new Feed();
      feed.setName(name);
      feed.setDescription(description);
      feed.setShowInCatalog(showInCatalog);
      try {
        id = feedService.createFeed(feed);
      } catch (IllegalArgumentException e) {
        throw new AppianObjectActionException(
            ErrorCode.APP_DESIGNER_FEED_CREATION_ERROR_INVALID_ARGUMENT, e, e.getMessage());
      }
    } else { // Update Feed
      // An existing feed is loaded first and changed in place. A missing feed, whether at load or
      // at update, maps to OBJECT_DOES_NOT_EXIST. A privilege failure on update maps to
      // PERMISSION_DENIED.
      Feed feed;
      try {
        feed = feedService.getFeed(id);
      } catch (ObjectNotFoundException e) {
        throw new AppianObjectActionException(
            ErrorCode.APP_DESIGNER_ACTION_OBJECT_DOES_NOT_EXIST, e);
      }
      
      feed.setName(name);
      feed.setDescription(description);
      feed.setShowInCatalog(showInCatalog);
      
      try {
        feedService.updateFeed(feed);
      } catch (InsufficientPrivilegesException e) {
        throw new AppianObjectActionException(
            ErrorCode.APP_DESIGNER_ACTION_PERMISSION_DENIED, e);
      } catch (ObjectNotFoundException e) {
        throw new AppianObjectActionException(
            ErrorCode.APP_DESIGNER_ACTION_OBJECT_DOES_NOT_EXIST, e);
      }
    }
    
    return new ObjectSaveResult(new TypedValue(AppianTypeLong.TEMPO_FEED, id));
  }

  @Override
  public DesignerDtoFeed read(String uuid) throws AppianObjectActionException {
    // A null uuid and a null result from getFeed raise the same does-not-exist error, so callers
    // cannot tell the two apart.
    if (uuid == null)
      throw new AppianObjectActionException(ErrorCode.APP_DESIGNER_ACTION_OBJECT_DOES_NOT_EXIST);

    Feed feed = feedService.getFeed(uuid);
    if (feed == null)
      throw new AppianObjectActionException(ErrorCode.APP_DESIGNER_ACTION_OBJECT_DOES_NOT_EXIST);

    return toDtoFeed(feed);
  }
  
  /**
   * Copies the feed's fields into a new DTO. It then asks the service for role names for a
   * one-element id set and derives canEdit from the name stored under this feed's id.
   */
  private DesignerDtoFeed toDtoFeed(Feed feed) {
    DesignerDtoFeed dtoFeed = new DesignerDtoFeed(typeService);
    Long id = feed.getId();
    dtoFeed.setId(id);
    dtoFeed.setUuid(feed.getUuid());
    dtoFeed.setDescription(feed.getDescription());
    dtoFeed.setName(feed.getName());
    dtoFeed.setShowInCatalog(feed.isShowInCatalog());
    Map<Long, String> userRoleNames = feedService.getUserRoleNames(Sets.<Long>newHashSet(id));
    dtoFeed.setCanEdit(canEdit(userRoleNames.get(id)));
    return dtoFeed;
  }
  
  /**
   * A system administrator may always edit. Anyone else may edit only when the role name counts as
   * an admin or editor role for EntityRoleHelper.TEMPO_FEED.
   */
  private Boolean canEdit(String feedRoleName) {
    SecurityContext securityContext = securityContextProvider.get();
    return securityContext.isSysAdmin() ||
        EntityRoleHelper.TEMPO_FEED.isAdminRole(feedRoleName) ||
        EntityRoleHelper.TEMPO_FEED.isEditorRole(feedRoleName);
  }
}
