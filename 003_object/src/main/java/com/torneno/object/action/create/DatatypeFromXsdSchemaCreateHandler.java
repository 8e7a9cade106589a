/*
 * Writes a data store XSD schema for a data type that already exists and returns that type's id.
 * The schema's namespace and name locate the active datatype, whose id is set on the schema before
 * the writer stores it.
 */
package com.torneno.object.action.create;

import com.torneno.core.API;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.server.fn.object.AppianObjectRuntimeException;
import com.torneno.object.exceptions.AppianObjectActionException;
import com.torneno.object.selector.SelectContext;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.type.Datatype;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.AppianTypeLong;
import com.torneno.type.cdt.DatatypeXsdSchema;
import com.torneno.type.config.xsd.DatatypeXsdSchemaWriter;

import javax.xml.namespace.QName;

public class DatatypeFromXsdSchemaCreateHandler implements CreateHandler {

  @Override
  public ObjectSaveResult create(Value<?> value, SelectContext selectContext) throws AppianObjectActionException {
    TypedValue datatypeXsdSchemaTv = API.valueToTypedValue(value);

    TypeService ts = selectContext.findServiceMatch(TypeService.class);
    // The same type service is used again below to find the datatype.
    DatatypeXsdSchema datatypeXsdSchema = new DatatypeXsdSchema(datatypeXsdSchemaTv, ts);

    DatatypeXsdSchemaWriter writer = selectContext.findServiceMatch(DatatypeXsdSchemaWriter.class);
    Long datatypeId = null;
    try {
      // Get the datatype ID
      QName qname = new QName(datatypeXsdSchema.getNamespace(), datatypeXsdSchema.getName());
      Datatype datatype = ts.getTypeByQualifiedName(qname);
      // This throw sits inside the try so the catch below converts it, along with the same
      // exception type from the writer, into a checked action exception carrying the message.
      if (datatype == null) {
        throw new AppianObjectRuntimeException("The active version of the datatype " + qname + " cannot be found." +
            "  The datatype was probably deleted.  Cannot validate the data store schema of a deleted type.");
      }

      datatypeXsdSchema.setDatatypeId(datatype.getId());
      datatypeId = writer.writeDatatypeXsdSchema(datatypeXsdSchema);

    } catch (AppianObjectRuntimeException e) {
      throw new AppianObjectActionException(ErrorCode.APP_DESIGNER_ACTION_UNEXPECTED_ERROR, e, e.getMessage());
    }
    // The result is the id returned by the writer, typed as a datatype.
    return new ObjectSaveResult(AppianTypeLong.DATATYPE, datatypeId);
  }


}
