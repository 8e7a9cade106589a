/*
 * Creates a custom data type from a value that deserialises into a Datatype. The value is
 * converted through JAXB, checked for a non-empty local name and a Record base, renamed to that
 * local name, and passed to the import facade as a one-element list. Import errors are gathered
 * from the driver's diagnostics and reported together; otherwise the new id is read from the
 * driver's transported objects by qualified name.
 */
package com.torneno.object.action.create;

import com.torneno.common.xml.JaxbConversionException;
import com.torneno.common.xml.JaxbConverter;
import com.torneno.core.API;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.ix.ImportDriver;
import com.torneno.ix.diagnostics.PackageObjectDiagnostic;
import com.torneno.ix.diagnostics.TargetObjectDiagnostic;
import com.torneno.object.exceptions.AppianObjectActionException;
import com.torneno.object.selector.SelectContext;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.type.Datatype;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.AppianTypeLong;
import com.torneno.type.ExtendedTypeService;
import com.torneno.type.config.xsd.DatatypeImportFacade;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;

public class DatatypeCreateHandler implements CreateHandler {

  @Override public ObjectSaveResult create(Value<?> value, SelectContext selectContext)
      throws AppianObjectActionException {

    ExtendedTypeService ets = selectContext.findServiceMatch(ExtendedTypeService.class);
    ServiceContext sc = selectContext.getServiceContext();
    DatatypeImportFacade facade = selectContext.findServiceMatch(DatatypeImportFacade.class);
    TypedValue datatypeTv = API.valueToTypedValue(value);
    Datatype datatype;
    try {
      // Conversion needs the extended type service to resolve type definitions; a failure keeps
      // its cause in the action exception.
      datatype = (Datatype) JaxbConverter.toObject(datatypeTv, Datatype.class, ets);
    } catch (JaxbConversionException e) {
      throw new AppianObjectActionException(ErrorCode.APP_DESIGNER_ACTION_UNEXPECTED_ERROR,
          "An unexpected error occurred while deserializing the TypedValue of the datatype", e);
    }

    String localPart = datatype.getQualifiedName().getLocalPart();
    if (Strings.isNullOrEmpty(localPart)) {
      throw new AppianObjectActionException(ErrorCode.APP_DESIGNER_ACTION_UNEXPECTED_ERROR, "Local part cannot be null or empty");
    }

    Long base = datatype.getBase();
    // equals is called on the Record type's id, so a null base also fails this check.
    if (!Type.RECORD.getTypeId().equals(base)) {
      throw new AppianObjectActionException(ErrorCode.APP_DESIGNER_ACTION_UNEXPECTED_ERROR, "Base type must be Record");
    }

    // The stored name is taken from the qualified name's local part, replacing whatever name the
    // value carried.
    datatype.setName(localPart);

    DatatypeImportFacade.DatatypeImportResult result;
    try {
      // Both checked and runtime failures from the facade are reduced to their message in one
      // action exception.
      result = facade.create(Lists.newArrayList(datatype));
    } catch (AppianException | AppianRuntimeException e) {
      throw new AppianObjectActionException(ErrorCode.APP_DESIGNER_ACTION_UNEXPECTED_ERROR, e.getMessage());
    }

    ImportDriver driver = result.getImportDriver();
    List<PackageObjectDiagnostic> packageDiagnostics = driver.getDiagnostics().getErrors().getAllPackage();
    List<TargetObjectDiagnostic> targetDiagnostics = driver.getDiagnostics().getErrors().getNotInPackage();

    // Errors tied to package objects and errors outside the package are both collected, and any
    // one of them fails the create.
    if (packageDiagnostics.size() > 0 || targetDiagnostics.size() > 0) {
      Locale locale = sc.getLocale();
      List<String> errorMsgs = Lists.newArrayList();
      for (PackageObjectDiagnostic diagnostic : packageDiagnostics) {
        errorMsgs.add(diagnostic.getLocalizedMessage(locale));
      }
      for (TargetObjectDiagnostic diagnostic : targetDiagnostics) {
        errorMsgs.add(diagnostic.getLocalizedMessage(locale));
      }
      // Messages are localised for the caller's locale and joined by newline, so two errors "A"
      // and "B" become "A\nB".
      String joinedErrorMsgs = StringUtils.join(errorMsgs, '\n');

      throw new AppianObjectActionException(ErrorCode.APP_DESIGNER_ACTION_UNEXPECTED_ERROR, joinedErrorMsgs);
    }

    // The id is looked up in the datatype section of the transported map under the same qualified
    // name that was imported.
    Long id = (Long) driver.getTransported().get(com.torneno.ix.Type.DATATYPE).get(datatype.getQualifiedName());

    return new ObjectSaveResult(new TypedValue(AppianTypeLong.DATATYPE, id));

  }

}
