/*
 * Immutable outcome of deleting one object: its id, an optional error message, an integer status
 * code and an optional name, built only through static factories. The factories fix the codes 0
 * success, 1 insufficient privileges, 2 not found, 3 folder not empty and -1 unexpected exception.
 * The failure factory accepts any other code, such as 4 from GroupTypeDeleteHandler.
 */
package com.torneno.object.action.delete;

public final class DeleteResult {
  private final Long deletedObjectId;
  private final String errorMessage;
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
    return success(deletedObjectId, null);
  }

  public static DeleteResult success(Long deletedObjectId, String name) {
    // Only this path sets a name, which LoggingDeleteHandler logs; success results carry a null
    // message.
    return new DeleteResult(deletedObjectId, null, 0, name);
  }

  public static DeleteResult insufficientPrivileges(Long deletedObjectId, String errorMessage) {
    return failure(deletedObjectId, errorMessage, 1);
  }

  public static DeleteResult objectNotFound(Long deletedObjectId, String errorMessage) {
    return failure(deletedObjectId, errorMessage, 2);
  }

  public static DeleteResult folderNotEmpty(Long deletedObjectId, String errorMessage) {
    return failure(deletedObjectId, errorMessage, 3);
  }

  public static DeleteResult unexpectedException(Long deletedObjectId, String errorMessage) {
    return failure(deletedObjectId, errorMessage, -1);
  }

  public static DeleteResult failure(Long deletedObjectId, String errorMessage, int statusCode) {
    // Failure results always have a null name.
    return new DeleteResult(deletedObjectId, errorMessage, statusCode, null);
  }

  @Override
  public String toString() {
    // The status code and name are left out of this text.
    return "DeleteResult [deletedObjectId=" + deletedObjectId + ", errorMessage=" + errorMessage + "]";
  }

}
