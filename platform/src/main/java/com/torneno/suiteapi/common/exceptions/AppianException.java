/*
 * Carries an optional ErrorCode and its arguments beside the usual message and cause. Constructors
 * given only a message or a cause leave the code null and the arguments empty. Those given a code
 * build the message from errorCode.getMessage(args).
 */
package com.torneno.suiteapi.common.exceptions;

/**
 * A checked error of the platform, with its error code and the code's arguments.
 */
public class AppianException extends Exception {
  private static final long serialVersionUID = 1L;

  private final ErrorCode errorCode;
  private final Object[] errorCodeArgs;

  public AppianException() {
    // The cast selects the ErrorCode constructor, giving a null message, no cause and an empty
    // argument array.
    this((ErrorCode) null);
  }

  public AppianException(String message) {
    super(message);
    this.errorCode = null;
    this.errorCodeArgs = new Object[0];
  }

  public AppianException(String message, Throwable cause) {
    super(message, cause);
    this.errorCode = null;
    this.errorCodeArgs = new Object[0];
  }

  public AppianException(Throwable cause) {
    super(cause);
    this.errorCode = null;
    this.errorCodeArgs = new Object[0];
  }

  public AppianException(ErrorCode errorCode, Object... errorCodeArgs) {
    this(errorCode, null, errorCodeArgs);
  }

  public AppianException(ErrorCode errorCode, Throwable cause, Object... errorCodeArgs) {
    // A null code yields a null message instead of calling getMessage on null.
    super(errorCode == null ? null : errorCode.getMessage(errorCodeArgs), cause);
    this.errorCode = errorCode;
    this.errorCodeArgs = errorCodeArgs;
  }

  public String getLocalizedMessage(java.util.Locale locale) {
    // The locale is not used; the result is Throwable's localized message, which equals getMessage
    // unless a subclass overrides it.
    return getLocalizedMessage();
  }

  public String[] getErrorCodeArgumentsAsStringArray(java.util.Locale locale) {
    // String.valueOf turns each argument into text and a null argument into "null"; for example,
    // args {42, null} give ["42", "null"].
    return java.util.Arrays.stream(errorCodeArgs).map(String::valueOf).toArray(String[]::new);
  }

  public ErrorCode getErrorCode() {
    return errorCode;
  }
}
