package com.torneno.suiteapi.knowledge;

import com.torneno.suiteapi.content.Content;

/**
 * A document in the content engine, with its extension and the name of its stored file.
 */
public class Document extends Content {
  private String extension;
  private String internalFilename;

  public Document() {
  }

  public Document(Long parent, String name, String extension) {
    setParent(parent);
    setName(name);
    this.extension = extension;
  }

  public String getExtension() {
    return extension;
  }

  public void setExtension(String extension) {
    this.extension = extension;
  }

  public String getInternalFilename() {
    return internalFilename;
  }

  public void setInternalFilename(String internalFilename) {
    this.internalFilename = internalFilename;
  }
}
