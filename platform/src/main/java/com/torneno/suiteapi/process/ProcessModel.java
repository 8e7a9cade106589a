/*
 * Holds one process model as mutable properties: localized names and description, folder,
 * priority, node and variable arrays, and form configuration. Arrays are kept as given, not
 * copied, so changing one after setting it changes the model. Descriptor is a small immutable id
 * and uuid pair for folder listings.
 */
package com.torneno.suiteapi.process;

import com.torneno.suiteapi.common.LocaleString;
import com.torneno.suiteapi.process.forms.FormConfigMap;

/**
 * A process model: its names, folder, priority, nodes, variables and forms.
 */
public class ProcessModel {
  private Long id;
  private String uuid;
  private LocaleString name;
  private LocaleString processName;
  private LocaleString description;
  /**
   * Id of the folder that holds the model, null until set.
   */
  private Long folderId;
  /**
   * Null until set. Priority wraps an int level, such as the one
   * ProcessDesignService.getDefaultPriority returns.
   */
  private Priority priority;
  private ProcessNode[] processNodes;
  private ProcessVariable[] variables;
  private FormConfigMap formConfigMap;

  /**
   * A process model as listed in its folder.
   */
  public static class Descriptor {
    /**
     * Both fields are final and set only by the constructor, so a Descriptor never changes.
     */
    private final Long id;
    private final String uuid;

    public Descriptor(Long id, String uuid) {
      this.id = id;
      this.uuid = uuid;
    }

    public Long getId() {
      return id;
    }

    public String getUuid() {
      return uuid;
    }
  }

  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public String getUuid() {
    return uuid;
  }

  public void setUuid(String uuid) {
    this.uuid = uuid;
  }

  public LocaleString getName() {
    return name;
  }

  public void setName(LocaleString name) {
    this.name = name;
  }

  public LocaleString getProcessName() {
    return processName;
  }

  public void setProcessName(LocaleString processName) {
    this.processName = processName;
  }

  public LocaleString getDescription() {
    return description;
  }

  public void setDescription(LocaleString description) {
    this.description = description;
  }

  public Long getFolderId() {
    return folderId;
  }

  public void setFolderId(Long folderId) {
    this.folderId = folderId;
  }

  public Priority getPriority() {
    return priority;
  }

  public void setPriority(Priority priority) {
    this.priority = priority;
  }

  public ProcessNode[] getProcessNodes() {
    return processNodes;
  }

  public void setProcessNodes(ProcessNode[] processNodes) {
    this.processNodes = processNodes;
  }

  public ProcessVariable[] getVariables() {
    return variables;
  }

  public void setVariables(ProcessVariable[] variables) {
    this.variables = variables;
  }

  public FormConfigMap getFormConfigMap() {
    return formConfigMap;
  }

  public void setFormConfigMap(FormConfigMap formConfigMap) {
    this.formConfigMap = formConfigMap;
  }
}
