/*
 * Collects the definition of a record data type through chained calls (name, namespace,
 * description, type-level JPA annotations and an ordered field list) and either turns it into an
 * XSD schema with build or registers it with persist. The builder is mutable and is meant for one
 * type: persist first reserves a datatype id under a name that is free, which may rename the
 * builder, then builds the schema from the current state and writes it against that id. If
 * anything after the reservation fails, the reserved type is deactivated and the original
 * exception propagates.
 */
package com.torneno.object.quickapps.cdt;

import com.torneno.object.exceptions.AppianObjectActionException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.type.Datatype;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.exceptions.InvalidNamespaceException;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;
import com.torneno.type.AppianTypeLong;
import com.torneno.type.ExtendedTypeService;
import com.torneno.type.cdt.DatatypeXsdElement;
import com.torneno.type.cdt.DatatypeXsdSchema;
import com.torneno.type.config.xsd.DatatypeXsdElementBeanBuilder;
import com.torneno.type.config.xsd.DatatypeXsdSchemaBeanBuilder;
import com.torneno.type.config.xsd.DatatypeXsdSchemaWriter;
import com.torneno.type.config.xsd.XsdPreviewAndImporter;
import com.google.common.collect.Lists;

import java.util.List;

import javax.xml.namespace.QName;

import org.apache.log4j.Logger;
import org.eclipse.emf.teneo.annotations.parser.JpaAnnotationsMapBuilder;

public class CdtBuilder {

  private static final Logger LOG = Logger.getLogger(CdtBuilder.class);
  public static final String ID_FIELD_NAME = "id";

  private final ExtendedTypeService extendedTypeService;
  private final DatatypeXsdSchemaWriter writer;

  /**
   * Fields in the order the with*Field calls were made; each call appends one element and
   * duplicate names are not checked, so calling withPrimaryKey twice yields two id elements.
   */
  private List<DatatypeXsdElement> elements = Lists.newArrayList();

  private String name;
  private String namespace;
  private String description;
  /**
   * Single annotation string for the whole type; withAnnotation overwrites any earlier value, and
   * build parses it into a map with JpaAnnotationsMapBuilder.
   */
  private String annotations;

  CdtBuilder(ExtendedTypeService extendedTypeService, DatatypeXsdSchemaWriter writer) {
    this.extendedTypeService = extendedTypeService;
    this.writer = writer;
  }

  public CdtBuilder withName(String name) {
    this.name = name;
    return this;
  }

  public CdtBuilder withNamespace(String namespace) {
    this.namespace = namespace;
    return this;
  }

  public CdtBuilder withDescription(String description) {
    this.description = description;
    return this;
  }

  public CdtBuilder withAnnotation(String annotation) {
    this.annotations = annotation;
    return this;
  }

  /**
   * Adds an integer field named id whose annotations mark it as the generated primary key.
   */
  public CdtBuilder withPrimaryKey() {
    return withIntegerField(ID_FIELD_NAME, "@Id @GeneratedValue");
  }

  public CdtBuilder withParagraphField(String name) {
    return withTextField(name, "@Column(columnDefinition=\"VARCHAR(4000)\")");
  }

  public CdtBuilder withParagraphField(String name, String columnName) {
    return withTextField(name, "@Column(name=\"" + columnName + "\", columnDefinition=\"VARCHAR(4000)\")");
  }

  public CdtBuilder withTextField(String name) {
    return withTextField(name, null);
  }

  public CdtBuilder withTextField(String name, String annotations) {
    return withTypedField(AppianTypeLong.STRING, name, false, annotations);
  }

  public CdtBuilder withIntegerField(String name) {
    return withIntegerField(name, null);
  }

  public CdtBuilder withIntegerField(String name, String annotations) {
    return withTypedField(AppianTypeLong.INTEGER, name, false, annotations);
  }

  public CdtBuilder withDoubleField(String name) {
    return withDoubleField(name, null);
  }

  public CdtBuilder withDoubleField(String name, String annotations) {
    return withTypedField(AppianTypeLong.DOUBLE, name, false, annotations);
  }

  public CdtBuilder withBooleanField(String name) {
    return withBooleanField(name, null);
  }

  public CdtBuilder withBooleanField(String name, String annotations) {
    return withTypedField(AppianTypeLong.BOOLEAN, name, false, annotations);
  }

  public CdtBuilder withDateField(String name) {
    return withDateField(name, null);
  }

  public CdtBuilder withDateField(String name, String annotations) {
    return withTypedField(AppianTypeLong.DATE, name, false, annotations);
  }

  public CdtBuilder withDateTimeField(String name) {
    return withDateTimeField(name, null);
  }

  public CdtBuilder withDateTimeField(String name, String annotations) {
    return withTypedField(AppianTypeLong.TIMESTAMP, name, false, annotations);
  }

  public CdtBuilder withTypedField(Long typeId, String name, boolean multiple) {
    return withTypedField(typeId, name, multiple, null);
  }

  /**
   * Every typed convenience method ends here with multiple set to false; each call uses a new
   * element builder and stores the built element immediately, so later changes to the builder's
   * name or namespace do not affect fields already added.
   */
  public CdtBuilder withTypedField(Long typeId, String name, boolean multiple, String annotations) {
    DatatypeXsdElementBeanBuilder builder = new DatatypeXsdElementBeanBuilder(extendedTypeService);
    elements.add(
        builder.setAppianTypeId(typeId)
            .setName(name)
            .setMultiple(multiple)
            .setJpaAnnotations(JpaAnnotationsMapBuilder.buildJpaAnnotationsMap(annotations))
            .build()
    );

    return this;
  }

  /**
   * The reservation must come before build because createDatatypeWithReservedName may change the
   * name field, and the schema has to carry the name that was actually reserved.
   */
  public Long persist(TypeService adminTypeService, XsdPreviewAndImporter previewAndImporter) throws AppianObjectActionException {
    Long datatypeId = createDatatypeWithReservedName();
    try {
      DatatypeXsdSchema schema = build();
      schema.setDatatypeId(datatypeId);
      return writer.quickAppWriteDatatypeXsdSchema(schema, adminTypeService, previewAndImporter);
    } catch (Exception e) {
      LOG.error("Failed to persist a new CDT - rolling back");
      try {
        // A failure to deactivate is only logged, so the caller still receives the exception that
        // caused the rollback.
        extendedTypeService.deactivateTypes(new Long[] {datatypeId});
      } catch (Exception de) {
        LOG.error("Failed to revert CDT creation");
      }
      throw e;
    }
  }

  public DatatypeXsdSchema build() {
    return new DatatypeXsdSchemaBeanBuilder(extendedTypeService)
        .setName(name)
        .setNamespace(namespace)
        .setDescription(description)
        .setElements(elements)
        .setJpaAnnotations(JpaAnnotationsMapBuilder.buildJpaAnnotationsMap(annotations))
        .build();
  }

  /**
   * Creates an empty record type and retries with a numbered name each time the type service
   * raises InvalidTypeException; the loop ends only on success or on a namespace error. If "Case"
   * is taken, the tries are "Case2", then "Case3", and the name field keeps the one that
   * succeeded.
   */
  private Long createDatatypeWithReservedName() throws AppianObjectActionException {
    // Placeholder id sent with the create request; the id returned by createType replaces it.
    Long id = -1L;
    Datatype toCreate = new Datatype();
    toCreate.setFoundation(AppianTypeLong.RECORD);
    toCreate.setBase(AppianTypeLong.RECORD);
    toCreate.setId(id);
    toCreate.setName(name);
    toCreate.setQualifiedName(new QName(namespace, name));
    toCreate.setDescription(description);
    toCreate.setList(Datatype.AUTO_GENERATE_LIST);

    boolean successfullyCreated = false;
    String originalName = name;
    int nextAttempt = 2;
    while (!successfullyCreated) {
      try {
        id = extendedTypeService.createType(toCreate);
        successfullyCreated = true;
      } catch (InvalidNamespaceException e) {
        // Namespace errors are not retried, since renaming the type would not change the
        // namespace.
        throw new AppianObjectActionException(ErrorCode.APP_DESIGNER_ACTION_UNEXPECTED_ERROR, e.getMessage());
      } catch (InvalidTypeException e) {
        // Try again with a new name.
        name = originalName + nextAttempt;
        toCreate.setName(name);
        toCreate.setQualifiedName(new QName(namespace, name));
        nextAttempt += 1;
        LOG.trace("Duplicate Quick App CDT name - trying next attempt", e);
      }
    }

    return id;
  }
}
