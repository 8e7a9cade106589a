/*
 * Implements a reaction that inspects an import package as a dry run and returns its counts and
 * names as a dictionary. The first argument is the package document id. Optional second and third
 * arguments give a properties document and a secondary package document. An import operation is
 * built from these ids and inspected, and its results are copied field by field into a success
 * dictionary. An import failure instead yields an error dictionary with the failure kind and a
 * message localized to the session.
 */
package com.torneno.object.action;

import com.torneno.applications.DryRunResults;
import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.exceptions.ParameterCountException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.reaction.ReactionFunction;
import com.torneno.core.util.FluentDictionary;
import com.torneno.ix.ImportFacade;
import com.torneno.ix.ImportFacadeException;
import com.torneno.services.ServiceContext;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.suiteapi.knowledge.Document;

import org.apache.log4j.Logger;

/**
 * Implementation of the inspect reaction function.
 */
public class InspectReaction implements ReactionFunction {

  private static final Logger LOG = Logger.getLogger(InspectReaction.class);
  private ServiceContextProvider serviceContextProvider;
  private ImportFacade importFacade;

  public InspectReaction(ServiceContextProvider serviceContextProvider, ImportFacade importFacade) {
    this.serviceContextProvider = serviceContextProvider;
    this.importFacade = importFacade;
  }

  @Override
  public String getKey() {
    return "aos_inspect";
  }

  @Override
  public Value activate(Value[] args) {
    // Checks the argument count against bounds of one and three before any argument is read.
    ParameterCountException.checkBackwardsCompatible(args, 1, 3);
    // The package document id must be an Integer; it is widened to long when set on the operation.
    Integer docId = (Integer) args[0].getValue();
    ServiceContext sc = serviceContextProvider.get();
    Long propertiesDocId = getOptionalDocId(args, 1);
    Long secondaryPackageDocId = getOptionalDocId(args, 2);
    DryRunResults dryRunResults = null;
    try {

      ImportFacade.ImportOperation importOperation = importFacade.importOperation()
          .setPackageDoc(docId.longValue());

      // Each setter's result is reassigned, so the chain works whether the operation returns
      // itself or a new instance.
      if (propertiesDocId != null) {
        importOperation = importOperation.setPropertiesDoc(propertiesDocId);
      }

      if (secondaryPackageDocId != null) {
        importOperation = importOperation.setSecondaryPackageDoc(secondaryPackageDocId);
      }

      dryRunResults = importOperation.doInspect();
    } catch (ImportFacadeException e) {
      // Document details are logged only when the failure carries a package document, and only at
      // debug level. The caller gets the error dictionary either way.
      Document packageDoc = e.getPackageDoc();
      if (packageDoc != null) {
        LOG.debug(getInspectErrorMessage(packageDoc), e);
      }
      return returnError(e.getFailure(), e.getLocalizedMessage(sc.getLocale()));
    }

    Value summary = Type.STRING.valueOf(dryRunResults.getSummary());
    Value numExpected = Type.INTEGER.valueOf(dryRunResults.getNumObjects());
    Value numFailed = Type.INTEGER.valueOf(dryRunResults.getNumFailed());
    Value numImported = Type.INTEGER.valueOf(dryRunResults.getNumSuccessful());
    Value numWarnings = Type.INTEGER.valueOf(dryRunResults.getNumWarnings());
    Value packageName = Type.STRING.valueOf(dryRunResults.getPackageName());
    Value parametersFileName = Type.STRING.valueOf(dryRunResults.getParametersDocName());
    Value secondaryPackageName = Type.STRING.valueOf(dryRunResults.getSecondaryPackageName());

    Value<Dictionary> value = FluentDictionary.create()
        .put("summary", summary)
        .put("numExpected", numExpected)
        .put("numFailed", numFailed)
        .put("numImported", numImported)
        .put("numWarnings", numWarnings)
        .put("packageName", packageName)
        .put("parametersFileName", parametersFileName)
        .put("secondaryPackageName", secondaryPackageName)
        .toValue();

    return ReturnDictionary.returnSuccess(value);
  }

  /**
   * Returns the argument at index i as a Long, or null when the array is too short or the value is
   * null or empty. For example, with two arguments and i = 2, the check 2 >= 3 fails and null is
   * returned.
   */
  public Long getOptionalDocId(Value[] args, int i) {
    Long docId = null;
    if (args.length >= i + 1) {
      Value docIdValue = args[i];
      if (docIdValue != null && !docIdValue.isNull()) {
        docId = ((Integer) docIdValue.getValue()).longValue();
      }
    }
    return docId;
  }

  @Override
  public void commit(Value[] args, Value result) {
    return;
  }

  @Override
  public void rollback(Value[] args, Value result) {
    return;
  }

  private static String getInspectErrorMessage(Document doc) {
    return "The file could not be inspected." + " docId=" + doc.getId() + ", docName=" + doc.getName()
        + ", docInternalFileName=" + doc.getInternalFilename();
  }

  /**
   * Builds the failure dictionary directly so it can add the failure kind's key next to success
   * false and the message.
   */
  private Value returnError(ImportFacadeException.ImportFailure failure, String message) {
    return FluentDictionary.create()
        .put("success", Type.BOOLEAN.valueOf(Type.BOOLEAN_FALSE))
        .put("failureType", Type.STRING.valueOf(failure.getKey()))
        .put("error", Type.STRING.valueOf(message))
        .toValue();
  }

}
