/*
 * Turns designer constant DTOs into stored constant content. It can build a new Constant and
 * create it, or clone an existing constant. Saving first converts the DTO, then sets a fixed
 * security value, then creates the content through ContentCreateHelper.assertNameAndCreate.
 * Cloning reads the source id from the DTO and hands name, description and parent to the helper as
 * overrides. Both paths return the new object's id wrapped in a content-constant typed value.
 */
package com.torneno.object.type;

import com.torneno.common.config.LegacyServiceProvider;
import com.torneno.content.CloneOverrideFields;
import com.torneno.content.ExtendedContentService;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.server.fn.object.AppianObjectRuntimeException;
import com.torneno.object.action.create.ContentCreateHelper;
import com.torneno.object.action.create.ObjectCloneSupport;
import com.torneno.object.action.create.ObjectSaveResult;
import com.torneno.object.action.create.ObjectSaveSupport;
import com.torneno.object.exceptions.AppianObjectActionException;
import com.torneno.object.type.constant.ConstantValueValidator;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentRoleMap;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.rules.Constant;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.AppianTypeLong;
import com.torneno.type.cdt.DesignerDtoConstant;
import com.torneno.type.refs.ConstantRef;
import com.torneno.type.refs.RuleFolderRef;
import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.Objects;
import java.util.Set;

public class ConstantObjectType implements
    ObjectTypeInformationSupport<DesignerDtoConstant>,
    ObjectSaveSupport<DesignerDtoConstant>,
    ObjectCloneSupport<DesignerDtoConstant> {
  /**
   * Only the content-constant type id is handled. The builder yields an immutable one-element set,
   * so callers of getTypeIds cannot change it.
   */
  private static final Set<Long> TYPE_IDS = ImmutableSet.<Long>builder().add(AppianTypeLong.CONTENT_CONSTANT).build();
  
  private final TypeService typeService;
  private final LegacyServiceProvider legacyServiceProvider;
  private final ContentCreateHelper contentCreateHelper;
  
  /**
   * Each dependency goes through requireNonNull, so a missing one fails here with a
   * NullPointerException instead of on the first save or clone.
   */
  public ConstantObjectType (TypeService typeService, LegacyServiceProvider legacyServiceProvider, ContentCreateHelper contentCreateHelper) {
    this.typeService = Objects.requireNonNull(typeService);
    this.legacyServiceProvider = Objects.requireNonNull(legacyServiceProvider);
    this.contentCreateHelper = Objects.requireNonNull(contentCreateHelper);
  }
  
  @Override
  public Collection<Long> getTypeIds() {
    return TYPE_IDS;
  }
  
  @Override
  public ObjectSaveResult save(DesignerDtoConstant dtoConstant) throws AppianObjectActionException {    
    // Conversion runs first. Any exception from it, including one from ConstantValueValidator,
    // stops the save before security is set or the content service is reached.
    Constant constant = DesignerConstantDtoHelper.constantFromDto(dtoConstant);
    applyDefaultSecurity(constant);
    // A null role map is passed, so the create call gets no explicit role map for the new
    // constant.
    return saveConstant(constant, null, legacyServiceProvider.getContentService());
  }

  /**
   * Overwrites any security value the converted constant carried, so every constant saved through
   * this class gets the same fixed value.
   */
  private void applyDefaultSecurity(Constant constant) {
    // default security flags for newly created constants
    constant.setSecurity(143);
  }

  @Override
  public DesignerDtoConstant objectFromTv(TypedValue tv) {
    return new DesignerDtoConstant(tv, typeService);
  }
  
  @Override
  public ObjectSaveResult clone(DesignerDtoConstant object) throws AppianObjectActionException {
    ExtendedContentService extendedContentService = legacyServiceProvider.getExtendedContentService();
    // The source id is resolved before anything else, so a missing reference fails before the
    // extended service is used.
    Long srcId = getConstantIdToClone(object);
    // Name, description and parent come from the DTO and are the only fields handed to the clone
    // as overrides.
    CloneOverrideFields cloneOverrideFields = new CloneOverrideFields(object.getName(), object.getDescription(), object.getParentId());
    com.torneno.suiteapi.content.Content cloneResult = contentCreateHelper.cloneContent(extendedContentService, srcId, cloneOverrideFields, ContentConstants.UNIQUE_FOR_TYPE);
    // The clone's Long id is narrowed with intValue before it is wrapped as a content-constant
    // typed value.
    return new ObjectSaveResult(new TypedValue(AppianTypeLong.CONTENT_CONSTANT, cloneResult.getId().intValue()));
  }

  /**
   * A null reference, or a reference whose id is null, throws an unchecked runtime exception
   * instead of the checked action exception. The id object is cast to Long, so any other id type
   * fails with ClassCastException.
   */
  private Long getConstantIdToClone(DesignerDtoConstant object) {
    ConstantRef ref = object.getId();
    if (ref == null || ref.getId() == null) {
      throw new AppianObjectRuntimeException("The reference to the object to clone may not be null");
    } else {
      return (Long)ref.getId();
    }
  }
  
  /**
   * Shared create step for save. Type.CONTENT_CONSTANT tells the helper what kind of content it is
   * creating.
   */
  private ObjectSaveResult saveConstant(Constant constant, ContentRoleMap roleMap, ContentService contentService) throws AppianObjectActionException {
    return contentCreateHelper.assertNameAndCreate(constant, roleMap, contentService, Type.CONTENT_CONSTANT);
  }
  
  /**
   * Builds a fresh Constant from the DTO and leaves security to the caller.
   */
  private static class DesignerConstantDtoHelper {
    private static Constant constantFromDto(DesignerDtoConstant dtoConstant) {
      Constant constant = new Constant();
      constant.setName(dtoConstant.getName());
      constant.setDescription(dtoConstant.getDescription());
      constant.setParent(getParentIdOrDefault(dtoConstant));
      
      Long type = dtoConstant.getReturnType();
      Object value = dtoConstant.getValue().getValue();
      // A null multiple flag counts as false. For example, isMultiple() returning null or FALSE
      // both select validateScalarValue, and only TRUE selects validateMultipleValue.
      Boolean multipleBool = dtoConstant.isMultiple();
      boolean isMultiple = multipleBool == null ? false : multipleBool;
      
      TypedValue typedValue = isMultiple ?
          ConstantValueValidator.validateMultipleValue(type, value) :
          ConstantValueValidator.validateScalarValue(type, value);

      constant.setTypedValue(typedValue);
      
      return constant;
    }

    /**
     * With no parent reference the constant gets a null parent. Otherwise the reference's id is
     * cast to Long.
     */
    private static Long getParentIdOrDefault(DesignerDtoConstant dtoConstant) {
      RuleFolderRef parentId = dtoConstant.getParentId();
      return parentId == null ? null : (Long)parentId.getId();
    }
  }
}
