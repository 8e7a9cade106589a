package com.torneno.ix.xml;

import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.ix.ImportDriver;
import com.torneno.ix.TransportEngine;
import com.torneno.services.ServiceContext;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Imports the objects described by the XML template files of a folder, with each template's
 * placeholders replaced by the values of a map.
 */
public class TemplatedXmlImportDriver extends ImportDriver {
  private final Map<String, String> replacementMap;
  private final File templateFolder;
  private final Map<String, String> objectMapping = new HashMap<>();

  public TemplatedXmlImportDriver(ServiceContext serviceContext, Map<String, String> replacementMap,
    File templateFolder) {
    super(serviceContext);
    this.replacementMap = replacementMap;
    this.templateFolder = templateFolder;
  }

  public Map<String, String> getReplacementMap() {
    return replacementMap;
  }

  public File getTemplateFolder() {
    return templateFolder;
  }

  public void runTransport() throws Exception {
    ApplicationContextHolder.getBean(TransportEngine.class).importTemplates(this);
  }

  /** The uuid each imported object got, by the uuid its template gives it. */
  public Map<String, String> getObjectMapping() {
    return objectMapping;
  }
}
