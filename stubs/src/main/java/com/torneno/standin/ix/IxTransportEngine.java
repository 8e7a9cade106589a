/*
 * Stand-in for the import/export engine: writes objects into zip packages (one XML entry per
 * object, as read from the engine that holds it, a document's file beside it, and a manifest),
 * and creates or updates the objects of a package or of template files through the engines. An
 * import parameters document ("<uuid>.<field>=<value>" lines; with the extension "enc" encrypted
 * for the key alias ENCRYPTED_FILE) sets fields of the package's objects.
 */
package com.torneno.standin.ix;

import com.torneno.applications.DryRunResults;
import com.torneno.applications.ImportDetails;
import com.torneno.applications.ImportDetailsWithErrorsAndIdMap;
import com.torneno.common.crypto.Cryptographer;
import com.torneno.ix.ExportDriver;
import com.torneno.ix.ExportResult;
import com.torneno.ix.ImportDriver;
import com.torneno.ix.ImportFacade;
import com.torneno.ix.ImportFacadeException;
import com.torneno.ix.ImportFacadeException.ImportFailure;
import com.torneno.ix.IxFolder;
import com.torneno.ix.LocalIdMap;
import com.torneno.ix.TransportDriver;
import com.torneno.ix.TransportEngine;
import com.torneno.ix.TransportException;
import com.torneno.ix.Type;
import com.torneno.ix.binding.BinderFacade;
import com.torneno.ix.diagnostics.PackageObjectDiagnostic;
import com.torneno.ix.diagnostics.PackageObjectIdentifier;
import com.torneno.ix.xml.TemplatedXmlImportDriver;
import com.torneno.suiteapi.applications.Application;
import com.torneno.suiteapi.content.Content;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.knowledge.Document;
import com.torneno.suiteapi.process.ProcessModel;
import com.torneno.suiteapi.process.ProcessModelFolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.xml.namespace.QName;

import org.apache.commons.lang3.text.StrSubstitutor;
import org.apache.log4j.Logger;
import org.w3c.dom.Element;

/**
 * Exports, imports and inspects packages, and imports templates.
 */
class IxTransportEngine implements TransportEngine {
  private static final Logger LOG = Logger.getLogger(IxTransportEngine.class);
  private static final String MANIFEST = "manifest.xml";
  private static final Pattern TEMPLATE_UUID = Pattern.compile("<ix [^>]*uuid=\"([^\"]*)\"");

  private final IxEngines engines;
  private final BinderFacade binder;
  private final IxFolder ixFolder;
  private final File dir;

  IxTransportEngine(IxEngines engines, BinderFacade binder, IxFolder ixFolder, File dir) {
    this.engines = engines;
    this.binder = binder;
    this.ixFolder = ixFolder;
    this.dir = dir;
  }

  @Override
  public ExportResult export(ExportDriver driver, ContentService contentService, Long folderId, String packageName)
    throws Exception {
    LocalIdMap objects = new LocalIdMap();
    objects.addAll(driver.getRemaining());
    for (Long appId : driver.getRemaining().get(Type.APPLICATION)) {
      try {
        Application app = (Application) engines.kind(Type.APPLICATION).read(appId);
        objects.addAll(binder.bind(app.getAssociatedObjects().getGlobalIdMap()).getLocalIdMap());
      } catch (Exception e) {
        LOG.debug("The objects of application " + appId + " are not exported: " + e);
      }
    }
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    StringBuilder log = new StringBuilder("Export of " + packageName + "\n");
    try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
      int n = 0;
      for (Type<?, ?> type : Type.ALL_TYPES) {
        for (Object id : objects.get(type)) {
          String entry = String.format("%s/%04d", type.getKey(), n++);
          try {
            IxEngines.Kind kind = engines.kind(type);
            if (kind == null) {
              throw new UnsupportedOperationException("Objects of type " + type + " can't be exported");
            }
            Object o = kind.read((Long) id);
            String uuid = IxEngines.uuid(o).toString();
            String name = IxEngines.name(o);
            driver.getDiagnostics().setObjectName(type, id, name);
            String parent = parentUuid(o);
            zip.putNextEntry(new ZipEntry(entry + ".xml"));
            zip.write(("<ix type=\"" + type.getKey() + "\" uuid=\"" + IxXml.esc(uuid) + "\" name=\"" + IxXml.esc(name)
              + (parent == null ? "" : "\" parent=\"" + IxXml.esc(parent)) + "\">" + IxXml.write(o) + "</ix>")
              .getBytes(StandardCharsets.UTF_8));
            if (o instanceof Document && ((Document) o).getInternalFilename() != null) {
              zip.putNextEntry(new ZipEntry(entry + ".bin"));
              zip.write(Files.readAllBytes(Paths.get(((Document) o).getInternalFilename())));
            }
            driver.getTransported().put(type, uuid, id, id);
            log.append("Exported ").append(type).append(' ').append(name).append(" (").append(uuid).append(")\n");
          } catch (Exception e) {
            fail(driver, type, id, null, "Could not export " + type + " " + id + ": " + e.getMessage(), e, true);
            log.append("Failed ").append(type).append(' ').append(id).append(": ").append(e).append('\n');
          }
        }
      }
      zip.putNextEntry(new ZipEntry(MANIFEST));
      zip.write(("<manifest name=\"" + IxXml.esc(packageName) + "\" objects=\"" + driver.getTransported().size()
        + "\" failed=\"" + driver.getFailed().size() + "\"/>").getBytes(StandardCharsets.UTF_8));
    }
    Document zipDocument = store(contentService, folderId, packageName, "zip", bytes.toByteArray());
    Document logDocument = store(contentService, folderId, packageName + " log", "txt",
      log.toString().getBytes(StandardCharsets.UTF_8));
    return new ExportResult(zipDocument, logDocument, Optional.empty(), driver);
  }

  /**
   * Each template's ${name} placeholders take the replacement values (which may hold placeholders
   * too; $${ stays ${). A template's own uuid names its object: the object gets the replacement
   * value of that name, or else a new uuid, and every mention of the name takes it.
   */
  @Override
  public void importTemplates(TemplatedXmlImportDriver driver) throws Exception {
    File[] files = driver.getTemplateFolder().listFiles((d, name) -> name.endsWith(".xml"));
    Arrays.sort(files == null ? new File[0] : files);
    List<String> texts = new ArrayList<>();
    Map<String, String> values = new HashMap<>();
    driver.getReplacementMap().forEach((k, v) -> values.put(k, v == null ? null : IxXml.esc(v)));
    for (File file : files == null ? new File[0] : files) {
      String raw = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
      Matcher uuid = TEMPLATE_UUID.matcher(raw);
      if (uuid.find() && !uuid.group(1).contains("${")) {
        String value = driver.getReplacementMap().get(uuid.group(1));
        driver.getObjectMapping().put(uuid.group(1), value != null ? value : UUID.randomUUID().toString());
      }
      texts.add(new StrSubstitutor(values).replace(raw));
    }
    List<Entry> entries = new ArrayList<>();
    for (String text : texts) {
      for (Map.Entry<String, String> m : driver.getObjectMapping().entrySet()) {
        text = text.replace(m.getKey(), m.getValue());
      }
      entries.add(new Entry(IxXml.parse(text), null));
    }
    run(entries, driver, false, new StringBuilder(), new Properties());
  }

  @Override
  public ImportDetailsWithErrorsAndIdMap importPackage(ImportFacade.ImportOperation operation)
    throws ImportFacadeException {
    ContentService contentService = operation.getContentService();
    Package main = new Package(contentService, operation.getPackageDocId());
    Package secondary = secondary(operation);
    Document parametersDoc = parametersDoc(operation);
    Properties parameters = parameters(parametersDoc, operation.getCryptographer());
    List<Entry> entries = entries(main, secondary);
    ImportDriver driver = new ImportDriver(operation.getServiceContext());
    StringBuilder log = new StringBuilder("Import of " + main.doc.getName() + "\n");
    run(entries, driver, false, log, parameters);
    Long folderId = ixFolder.getId();
    String folderName;
    Document logDocument;
    try {
      folderName = contentService.getVersion(folderId, ContentConstants.VERSION_CURRENT).getName();
      logDocument = store(contentService, folderId, main.doc.getName() + " import log", "txt",
        log.toString().getBytes(StandardCharsets.UTF_8));
    } catch (Exception e) {
      throw new ImportFacadeException(ImportFailure.UNEXPECTED, main.doc, "The import log could not be written: " + e, e);
    }
    String applicationName = entries.stream().filter(e -> e.type == Type.APPLICATION).map(e -> e.name).findFirst()
      .orElse(null);
    ImportDetails details = new ImportDetails(main.doc.getName(), entries.size(), driver.getFailed().size(), 0,
      logDocument.getId(), logDocument.getName(), folderId, folderName);
    return new ImportDetailsWithErrorsAndIdMap(details, applicationName,
      secondary == null ? null : secondary.doc.getName(), parametersDoc == null ? null : parametersDoc.getName(),
      driver.getTransported().getLocalIdMap(),
      driver.getDiagnostics().getErrors().getPrimary(), driver.getDiagnostics().getErrors().getSecondary());
  }

  @Override
  public DryRunResults inspectPackage(ImportFacade.ImportOperation operation) throws ImportFacadeException {
    Package main = new Package(operation.getContentService(), operation.getPackageDocId());
    Package secondary = secondary(operation);
    List<Entry> entries = entries(main, secondary);
    ImportDriver driver = new ImportDriver(operation.getServiceContext());
    Document parametersDoc = parametersDoc(operation);
    int updates = run(entries, driver, true, new StringBuilder(), parameters(parametersDoc, operation.getCryptographer()));
    int failed = driver.getFailed().size();
    String summary = entries.size() + " objects: " + (entries.size() - failed - updates) + " to create, " + updates
      + " to update, " + failed + " failing";
    return new DryRunResults(summary, entries.size(), failed, 0, main.doc.getName(),
      parametersDoc == null ? null : parametersDoc.getName(),
      secondary == null ? null : secondary.doc.getName());
  }

  private Package secondary(ImportFacade.ImportOperation operation) throws ImportFacadeException {
    Long id = operation.getSecondaryPackageDocId();
    return id == null ? null : new Package(operation.getContentService(), id);
  }

  private static List<Entry> entries(Package main, Package secondary) {
    List<Entry> entries = new ArrayList<>(main.entries);
    if (secondary != null) {
      entries.addAll(secondary.entries);
    }
    return entries;
  }

  /**
   * Creates or updates the objects of the entries in type order, or (dry) only checks them.
   *
   * @return the number of objects that exist already
   */
  private int run(List<Entry> entries, TransportDriver driver, boolean dry, StringBuilder log, Properties parameters) {
    Map<String, Entry> byUuid = new LinkedHashMap<>();
    entries.forEach(e -> byUuid.put(e.uuid, e));
    List<Entry> ordered = new ArrayList<>(entries);
    ordered.sort(Comparator.<Entry>comparingInt(e -> Type.ALL_TYPES.indexOf(e.type)).thenComparingInt(e -> {
      int depth = 0;
      for (Entry p = byUuid.get(e.parent); p != null && depth < entries.size(); p = byUuid.get(p.parent)) {
        depth++;
      }
      return depth;
    }));
    Set<String> failed = new HashSet<>();
    int existing = 0;
    for (Entry e : ordered) {
      Object key = e.type == Type.DATATYPE ? QName.valueOf(e.uuid) : e.uuid;
      driver.getDiagnostics().setObjectName(e.type, e.uuid, e.name);
      Long id = null;
      try {
        IxEngines.Kind kind = engines.kind(e.type);
        if (kind == null) {
          throw new UnsupportedOperationException("Objects of type " + e.type + " can't be imported");
        }
        id = kind.id(key);
        if (e.parent != null && failed.contains(e.parent)) {
          failed.add(e.uuid);
          fail(driver, e.type, e.uuid, id, "Not imported: its parent " + e.parent + " failed", null, false);
          continue;
        }
        Object o = IxXml.read(e.body, id == null);
        IxXml.customize(o, e.uuid, parameters);
        existing += id == null ? 0 : 1;
        if (!dry) {
          File file = e.file != null && o instanceof Document ? file(e.file) : null;
          if (file != null) {
            ((Document) o).setInternalFilename(file.getPath());
          }
          Long newId = kind.write(withParent(o, e.parent), id);
          if (file != null) {
            place(engines.content(), newId, file, e.file);
          }
          driver.getTransported().put(e.type, key, newId, newId);
          log.append(id == null ? "Created " : "Updated ").append(e.type).append(' ').append(e.name).append('\n');
        }
      } catch (Exception | LinkageError ex) {
        failed.add(e.uuid);
        fail(driver, e.type, e.uuid, id, "Could not import " + e.type + " " + e.name + ": " + ex.getMessage(), ex, true);
        log.append("Failed ").append(e.type).append(' ').append(e.name).append(": ").append(ex).append('\n');
      }
    }
    return existing;
  }

  private static void fail(TransportDriver driver, Type<?, ?> type, Object srcId, Long dstId, String message,
    Throwable cause, boolean primary) {
    driver.getFailed().put(type, srcId, dstId, new TransportException(message, cause));
    PackageObjectDiagnostic diagnostic = new PackageObjectDiagnostic(new PackageObjectIdentifier(type, srcId, dstId),
      message);
    (primary ? driver.getDiagnostics().getErrors().getPrimary() : driver.getDiagnostics().getErrors().getSecondary())
      .add(diagnostic);
  }

  /** The uuid of the folder an object sits in, if it is content or process design. */
  private String parentUuid(Object o) {
    Type<?, ?> type = o instanceof ProcessModel || o instanceof ProcessModelFolder ? Type.PROCESS_MODEL_FOLDER
      : Type.CONTENT;
    Long parent = o instanceof ProcessModel ? ((ProcessModel) o).getFolderId()
      : o instanceof ProcessModelFolder ? ((ProcessModelFolder) o).getParentFolderId()
      : o instanceof Content && !(o instanceof Application) ? ((Content) o).getParent() : null;
    try {
      return parent == null ? null : IxEngines.uuid(engines.kind(type).read(parent)).toString();
    } catch (Exception e) {
      return null;
    }
  }

  /** Points the object at the local id of its folder on this system. */
  private Object withParent(Object o, String parentUuid) throws Exception {
    Type<?, ?> type = o instanceof Content ? Type.CONTENT : Type.PROCESS_MODEL_FOLDER;
    Long parent = parentUuid == null ? null : engines.kind(type).id(parentUuid);
    if (parent != null) {
      IxEngines.set(o, o instanceof Content ? "parent" : o instanceof ProcessModel ? "folderId" : "parentFolderId",
        parent);
    }
    return o;
  }

  private static Document parametersDoc(ImportFacade.ImportOperation operation) throws ImportFacadeException {
    return operation.getPropertiesDocId() == null ? null
      : document(operation.getContentService(), operation.getPropertiesDocId());
  }

  private static Properties parameters(Document doc, Cryptographer cryptographer) throws ImportFacadeException {
    Properties parameters = new Properties();
    if (doc != null) {
      try {
        byte[] bytes = Files.readAllBytes(Paths.get(doc.getInternalFilename()));
        parameters.load(new StringReader(new String("enc".equalsIgnoreCase(doc.getExtension())
          ? cryptographer.decrypt(bytes) : bytes, StandardCharsets.UTF_8)));
      } catch (IOException | GeneralSecurityException | IllegalArgumentException e) {
        throw new ImportFacadeException(ImportFailure.INVALID_PACKAGE, null,
          "The import parameters " + doc.getName() + " can't be read: " + e, e);
      }
    }
    return parameters;
  }

  private static Document document(ContentService contentService, Long id) throws ImportFacadeException {
    try {
      return (Document) contentService.getVersion(id, ContentConstants.VERSION_CURRENT);
    } catch (Exception e) {
      throw new ImportFacadeException(ImportFailure.INVALID_PACKAGE, null, "Document " + id + " can't be read: " + e, e);
    }
  }

  /** Creates a document with these bytes in the folder. */
  private Document store(ContentService contentService, Long folderId, String name, String extension, byte[] bytes)
    throws Exception {
    Document document = new Document(folderId, name, extension);
    File file = file(bytes);
    document.setInternalFilename(file.getPath());
    return place(contentService, contentService.create(document, Content.UNIQUE_NONE), file, bytes);
  }

  /**
   * The stored document; if the engine keeps its file elsewhere, the bytes are written there and
   * the file they were first written to goes.
   */
  private static Document place(ContentService contentService, Long id, File written, byte[] bytes)
    throws Exception {
    Document stored = (Document) contentService.getVersion(id, ContentConstants.VERSION_CURRENT);
    File file = stored.getInternalFilename() == null ? written : new File(stored.getInternalFilename());
    if (!file.equals(written)) {
      Files.createDirectories(file.getAbsoluteFile().getParentFile().toPath());
      Files.write(file.toPath(), bytes);
      Files.delete(written.toPath());
    }
    return stored;
  }

  private File file(byte[] bytes) throws IOException {
    Files.createDirectories(dir.toPath());
    File file = File.createTempFile("ix-", ".bin", dir);
    Files.write(file.toPath(), bytes);
    return file;
  }

  /**
   * One object of a package or a template.
   */
  private final class Entry {
    final Type<?, ?> type;
    final String uuid;
    final String name;
    final String parent;
    final Element body;
    final byte[] file;

    Entry(Element ix, byte[] file) throws IOException {
      this.type = Type.ALL_TYPES.stream().filter(t -> t.getKey().equals(ix.getAttribute("type"))).findFirst()
        .orElseThrow(() -> new IOException("Unknown object type " + ix.getAttribute("type")));
      this.uuid = ix.getAttribute("uuid");
      this.name = ix.getAttribute("name");
      this.parent = ix.hasAttribute("parent") ? ix.getAttribute("parent") : null;
      this.body = IxXml.children(ix).get(0);
      this.file = file;
    }
  }

  /**
   * A package document, read.
   */
  private final class Package {
    final Document doc;
    final List<Entry> entries = new ArrayList<>();

    Package(ContentService contentService, Long docId) throws ImportFacadeException {
      doc = document(contentService, docId);
      Map<String, byte[]> files = new LinkedHashMap<>();
      try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(Paths.get(doc.getInternalFilename())))) {
        for (ZipEntry z = zip.getNextEntry(); z != null; z = zip.getNextEntry()) {
          files.put(z.getName(), zip.readAllBytes());
        }
        if (!files.containsKey(MANIFEST)) {
          throw new IOException("it is not a package");
        }
        for (Map.Entry<String, byte[]> f : files.entrySet()) {
          if (f.getKey().endsWith(".xml") && !MANIFEST.equals(f.getKey())) {
            entries.add(new Entry(IxXml.parse(new String(f.getValue(), StandardCharsets.UTF_8)),
              files.get(f.getKey().replaceAll("\\.xml$", ".bin"))));
          }
        }
      } catch (Exception e) {
        throw new ImportFacadeException(ImportFailure.INVALID_PACKAGE, doc,
          "The package " + doc.getName() + " can't be read: " + e.getMessage(), e);
      }
      if (entries.isEmpty()) {
        throw new ImportFacadeException(ImportFailure.INVALID_PACKAGE, doc,
          "The package " + doc.getName() + " holds no objects", null);
      }
    }
  }
}
