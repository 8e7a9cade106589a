package com.torneno.record.domain;

import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.util.regex.Pattern;

/**
 * Checks the values of a record type.
 */
public final class RecordTypeValidator {
  /**
   * The length of a generated record type url stub.
   */
  public static final int uniqueRecordTypeStub = 6;

  private static final Pattern URL_STUB = Pattern.compile("[a-z0-9]+(-[a-z0-9]+)*");
  private static final int MAX_URL_STUB_LENGTH = 100;

  private RecordTypeValidator() {
  }

  /**
   * Accepts lower-case letters and digits in words joined by single hyphens.
   *
   * @throws AppianRuntimeException if the stub is not valid
   */
  public static void validateUrlStub(String urlStub) {
    if (urlStub == null || urlStub.length() > MAX_URL_STUB_LENGTH || !URL_STUB.matcher(urlStub).matches()) {
      throw new AppianRuntimeException(ErrorCode.RECORD_TYPE_INVALID_URL_STUB, urlStub);
    }
  }
}
