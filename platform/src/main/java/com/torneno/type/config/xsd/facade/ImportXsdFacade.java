/*
 * Reads the current version of a content document, opens its stored file and imports every
 * top-level complex type it defines through XsdImporter. The result map is kept on the instance,
 * so importXsd must run before either getter, and it returns this for chaining. No type's hidden
 * flag is changed.
 */
package com.torneno.type.config.xsd.facade;

import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.common.exceptions.InvalidVersionException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.content.exceptions.HasChildrenException;
import com.torneno.suiteapi.content.exceptions.InvalidContentException;
import com.torneno.suiteapi.knowledge.Document;
import com.torneno.suiteapi.type.Datatype;
import com.torneno.suiteapi.type.exceptions.ImportException;
import com.torneno.type.ExtendedTypeService;
import com.torneno.type.config.xsd.XsdImporter;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * Imports the XSD held by a document, then tells its top-level types and which of them are new.
 */
public final class ImportXsdFacade {
  private final Long documentId;
  private final ServiceContext serviceContext;
  private final ContentService contentService;
  private final ExtendedTypeService typeService;
  /**
   * Null until importXsd succeeds; maps each imported type, in document order, to whether it was
   * created.
   */
  private Map<Datatype, Boolean> imported;

  private ImportXsdFacade(Long documentId, ServiceContext serviceContext, ContentService contentService,
    ExtendedTypeService typeService) {
    this.documentId = documentId;
    this.serviceContext = serviceContext;
    this.contentService = contentService;
    this.typeService = typeService;
  }

  public static ImportXsdFacade wrap(Long documentId, ServiceContext serviceContext, ContentService contentService,
    ExtendedTypeService typeService) {
    return new ImportXsdFacade(documentId, serviceContext, contentService, typeService);
  }

  /**
   * Reads the document's stored file as an XSD and imports its types.
   */
  public ImportXsdFacade importXsd() throws InvalidContentException, HasChildrenException, IOException, ImportException {
    Document document;
    try {
      document = (Document) contentService.getVersion(documentId, ContentConstants.VERSION_CURRENT);
    } catch (PrivilegeException | InvalidVersionException e) {
      // Privilege and version failures become an ImportException carrying the document id.
      throw new ImportException("The XSD document " + documentId + " cannot be read: " + e.getMessage());
    }
    try (InputStream xsd = new FileInputStream(document.getInternalFilename())) {
      // A null hidden name matches no type name, so the import leaves every hidden flag as it was;
      // the stream closes even when the import throws.
      imported = new XsdImporter(typeService, serviceContext).importXsd(xsd, null, false);
    }
    return this;
  }

  public Datatype[] getTopLevelDatatypes() {
    return imported.keySet().toArray(new Datatype[0]);
  }

  public Datatype[] getNewDatatypes() {
    // Keeps only entries whose value is true, the types the import created, in document order.
    return imported.entrySet().stream().filter(Map.Entry::getValue).map(Map.Entry::getKey).toArray(Datatype[]::new);
  }
}
