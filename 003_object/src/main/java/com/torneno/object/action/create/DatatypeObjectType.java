/*
 * Clone support for data types, keyed only by the datatype type id. objectFromTv turns a typed
 * value into a DatatypeXsdSchema, and clone merges that schema's changes into the existing data
 * type it points at, then imports the merged XSD under the schema's name and hidden flag. The
 * result holds the id returned by the import.
 */
package com.torneno.object.action.create;

import com.torneno.object.exceptions.AppianObjectActionException;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.suiteapi.type.Datatype;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.AppianTypeLong;
import com.torneno.type.ExtendedTypeService;
import com.torneno.type.cdt.DatatypeXsdSchema;
import com.torneno.type.config.xsd.DatatypeXsdSchemaUpdateProcessor;
import com.torneno.type.config.xsd.XsdImporter;
import com.google.common.collect.ImmutableSet;

import java.io.InputStream;
import java.util.Collection;
import java.util.Set;

public class DatatypeObjectType implements ObjectCloneSupport<DatatypeXsdSchema> {

  public static final String DEFAULT_NAMESPACE = "urn:com:appian:types";
  /**
   * Single-element set returned by getTypeIds.
   */
  private static final Set<Long> TYPE_IDS = ImmutableSet.<Long>builder().add(AppianTypeLong.DATATYPE).build();

  private final ExtendedTypeService extendedTypeService;
  private final DatatypeXsdSchemaUpdateProcessor dtXsdSchemaUpdateProcessor;
  private final ServiceContextProvider serviceContextProvider;

  public DatatypeObjectType (ExtendedTypeService extendedTypeService,
                             DatatypeXsdSchemaUpdateProcessor dtXsdSchemaUpdateProcessor,
                             ServiceContextProvider serviceContextProvider) {
    this.extendedTypeService = extendedTypeService;
    this.dtXsdSchemaUpdateProcessor = dtXsdSchemaUpdateProcessor;
    this.serviceContextProvider = serviceContextProvider;
  }

  @Override
  public ObjectSaveResult clone(DatatypeXsdSchema dtXsdSchema) throws AppianObjectActionException {
    // Merge the XSD schema changes into the data type before importing
    Datatype dt = extendedTypeService.getType(dtXsdSchema.getDatatypeId());
    // The schema must carry the id of an existing data type, since the merge starts from that
    // type's current definition.
    InputStream inputStream = dtXsdSchemaUpdateProcessor.mergeDatatypeXsdSchemaChanges(dtXsdSchema, dt);

    // A new importer is built on each call with the service context current at that moment.
    XsdImporter importer = new XsdImporter(extendedTypeService, serviceContextProvider.get());
    Long dtId = importer.importTypes(inputStream, dtXsdSchema.getName(), dtXsdSchema.isHidden());

    return new ObjectSaveResult(new TypedValue(AppianTypeLong.DATATYPE, dtId));
  }

  @Override
  public DatatypeXsdSchema objectFromTv(TypedValue tv) {
    // Built with this instance's extended type service rather than one found per call.
    return new DatatypeXsdSchema(tv, extendedTypeService);
  }

  @Override
  public Collection<Long> getTypeIds() {
    return TYPE_IDS;
  }
}
