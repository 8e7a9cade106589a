/*
 * Immutable outcome of deleting one object. It holds the object's id, a status code from
 * AppianObjectSelectionConstants, and either an error message on failure or an optional name on
 * success. The constructor is private, so results are built only through the static factories.
 * Each named failure factory passes its fixed code through failure.
 */
package com.torneno.object.action.delete;

import com.torneno.object.AppianObjectSelectionConstants;

public final class DeleteResult {
  private final Long deletedObjectId;
  private final String errorMessage;
  /**
   * Holds SUCCESS_CODE for results built by success; otherwise it holds the code passed to
   * failure.
   */
  private final int statusCode;
  private final String name;

  private DeleteResult(Long deletedObjectId, String errorMessage, int statusCode, String name) {
    this.deletedObjectId = deletedObjectId;
    this.errorMessage = errorMessage;
    this.statusCode = statusCode;
    this.name = name;
  }

  public Long getDeleteObjectId() {
    return deletedObjectId;
  }

  public String getErrorMessage() {
    return errorMessage;
  }

  public int getStatusCode() {
    return statusCode;
  }

  public String getObjectName() {
    return name;
  }

  public static DeleteResult success(Long deletedObjectId) {
    // Leaves the name null, so getObjectName returns null for this result.
    return success(deletedObjectId, null);
  }

  public static DeleteResult success(Long deletedObjectId, String name) {
    // The error message is always null for a successful result.
    return new DeleteResult(deletedObjectId, null, AppianObjectSelectionConstants.SUCCESS_CODE, name);
  }

  public static DeleteResult insufficientPrivileges(Long deletedObjectId, String errorMessage) {
    return failure(deletedObjectId, errorMessage, AppianObjectSelectionConstants.PRIVILEGE_EXCEPTION_ERROR_CODE);
  }

  public static DeleteResult objectNotFound(Long deletedObjectId, String errorMessage) {
    return failure(deletedObjectId, errorMessage, AppianObjectSelectionConstants.NOT_FOUND_EXCEPTION_ERROR_CODE);
  }

  public static DeleteResult versionNotFound(Long deletedObjectId, String errorMessage) {
    return failure(deletedObjectId, errorMessage, AppianObjectSelectionConstants.VERSION_NOT_FOUND_EXCEPTION_ERROR_CODE);
  }

  public static DeleteResult folderNotEmpty(Long deletedObjectId, String errorMessage) {
    return failure(deletedObjectId, errorMessage, AppianObjectSelectionConstants.FOLDER_NOT_EMPTY_ERROR_CODE);
  }

  public static DeleteResult unexpectedException(Long deletedObjectId, String errorMessage) {
    return failure(deletedObjectId, errorMessage, AppianObjectSelectionConstants.UNEXPECTED_EXCEPTION_ERROR_CODE);
  }

  public static DeleteResult systemObjectException(Long deletedObjectId, String errorMessage) {
    return failure(deletedObjectId, errorMessage, AppianObjectSelectionConstants.SYSTEM_OBJECT_EXCEPTION_ERROR_CODE);
  }

  /**
   * Public, so callers can supply codes beyond the named cases. The name is always null for
   * failures.
   */
  public static DeleteResult failure(Long deletedObjectId, String errorMessage, int statusCode) {
    return new DeleteResult(deletedObjectId, errorMessage, statusCode, null);
  }

  @Override
  public String toString() {
    // Leaves out statusCode and name, so results with different codes but the same id and message
    // print the same.
    return "DeleteResult [deletedObjectId=" + deletedObjectId + ", errorMessage=" + errorMessage + "]";
  }


}
