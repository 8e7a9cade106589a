/*
 * Reads a datatype's XSD schema by turning the given string into a datatype key with
 * DatatypeUtils.valueOf, fetching the schema from the retriever in the select context, and
 * converting it to a portable Value.
 */
package com.torneno.object.action.read;

import com.torneno.core.API;
import com.torneno.core.expr.portable.Value;
import com.torneno.object.exceptions.AppianObjectActionException;
import com.torneno.object.selector.SelectContext;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.type.cdt.DatatypeXsdSchema;
import com.torneno.type.config.xsd.DatatypeXsdSchemaRetriever;
import com.torneno.type.util.DatatypeUtils;

public class DatatypeXsdSchemaUuidReadHandler implements UuidReadHandler {

  @Override
  public Value<?> read(String uuid, SelectContext selectContext) throws AppianObjectActionException {
    DatatypeXsdSchemaRetriever retriever = selectContext.findServiceMatch(DatatypeXsdSchemaRetriever.class);
    DatatypeXsdSchema xsdSchema = null;
    try {
      xsdSchema = retriever.retrieveDatatypeXsdSchema(DatatypeUtils.valueOf(uuid));
    } catch (Exception e) {
      // Every exception from conversion or retrieval, checked or not, is rethrown as an
      // unexpected-error action exception whose message carries the input string.
      throw new AppianObjectActionException(ErrorCode.APP_DESIGNER_ACTION_UNEXPECTED_ERROR,
          "Could not get XSD definition for datatype [qName=" + uuid + "]");
    }
    return API.typedValueToValue(xsdSchema.toTypedValue());
  }

}
