/*
 * Builds the uniform result dictionary that action handlers return, with the keys "success",
 * "value" and "error". A success result carries the given value and an error that was never set,
 * which is passed as null to Type.STRING. An error result carries a null-typed value and the
 * message. The exception overloads first localize the message using the locale of the service
 * context. ResultDictionaryBuilder collects the three fields, and build() wraps them in a single
 * dictionary value.
 */
package com.torneno.object.action;

import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.object.exceptions.AppianObjectActionException;
import com.torneno.object.selector.SelectContext;
import com.torneno.services.ServiceContext;

import java.util.Locale;

public class ReturnDictionary {

  public static Value<?> returnSuccess(Value<?> value) {
    return new ResultDictionaryBuilder().success(true).value(value).build();
  }

  public static Value<?> returnError(String error) {
    // The value is set to a null-typed value, so the "value" key still holds a typed value on
    // errors.
    return new ResultDictionaryBuilder().success(false).value(Type.NULL.valueOf(null)).error(error).build();
  }

  /**
   * Only unwraps the service context and delegates, so both exception overloads produce identical
   * results.
   */
  public static Value<?> returnError(SelectContext selectContext, AppianObjectActionException e) {
    ServiceContext serviceContext = selectContext.getServiceContext();
    return returnError(serviceContext, e);
  }

  public static Value<?> returnError(ServiceContext serviceContext, AppianObjectActionException e) {
    Locale locale = serviceContext.getLocale();
    String localizedErrorMessage = e.getLocalizedMessage(locale);
    return ReturnDictionary.returnError(localizedErrorMessage);
  }

  private static class ResultDictionaryBuilder {
    boolean success;
    Value<?> value;
    String error;

    ResultDictionaryBuilder success(boolean success) {
      this.success = success;
      return this;
    }

    ResultDictionaryBuilder value(Value<?> value) {
      this.value = value;
      return this;
    }

    ResultDictionaryBuilder error(String error) {
      this.error = error;
      return this;
    }

    Value<Dictionary> build() {
      // The boolean is first turned into the Integer constant Type.BOOLEAN_TRUE or
      // Type.BOOLEAN_FALSE, because Type.BOOLEAN takes that integer form.
      Integer successInteger = success ? Type.BOOLEAN_TRUE : Type.BOOLEAN_FALSE;
      String[] keys = new String[] { "success", "value", "error" };
      com.torneno.core.expr.portable.Value[] values = new com.torneno.core.expr.portable.Value[] { Type.BOOLEAN.valueOf(successInteger), value, Type.STRING.valueOf(error) };
      Dictionary dictionary = new Dictionary(keys, values);
      return Type.DICTIONARY.valueOf(dictionary);
    }
  }

}
