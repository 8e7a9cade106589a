/*
 * Stands in for the process analytics engine: process reports, each a document of the content
 * engine (which gives it its id, uuid, folder, security and deletion) whose stored file holds the
 * report's definition, and the running processes of a process model.
 */
package com.torneno.standin.process;

import com.torneno.common.config.LegacyServiceProvider;
import com.torneno.kougar.mapper.exceptions.UndeclaredException;
import com.torneno.process.analytics2.display.Cloner;
import com.torneno.security.auth.SpringSecurityContextHelper;
import com.torneno.suiteapi.common.ResultPage;
import com.torneno.suiteapi.common.exceptions.DuplicateUuidException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.common.exceptions.InvalidFolderException;
import com.torneno.suiteapi.common.exceptions.InvalidProcessModelException;
import com.torneno.suiteapi.common.exceptions.InvalidUserException;
import com.torneno.suiteapi.common.exceptions.InvalidVersionException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.common.exceptions.StorageLimitException;
import com.torneno.suiteapi.content.Content;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.content.exceptions.InsufficientNameUniquenessException;
import com.torneno.suiteapi.content.exceptions.InvalidContentException;
import com.torneno.suiteapi.knowledge.Document;
import com.torneno.suiteapi.process.ProcessSummary;
import com.torneno.suiteapi.process.analytics2.ProcessAnalyticsService;
import com.torneno.suiteapi.process.analytics2.ProcessReport;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Process reports by their document's id, and the processes of the execution engine by model.
 */
public class ProcessAnalyticsStandIn implements ProcessAnalyticsService {
  private static final String REPORT_EXTENSION = "report";

  private final ProcessDesignStandIn design;
  private final ProcessExecutionStandIn execution;
  private final LegacyServiceProvider services;

  public ProcessAnalyticsStandIn(ProcessDesignStandIn design, ProcessExecutionStandIn execution,
      LegacyServiceProvider services) {
    this.design = design;
    this.execution = execution;
    this.services = services;
  }

  @Override
  public ProcessReport createProcessReport(ProcessReport report, Long folderId) throws PrivilegeException,
      InvalidFolderException, StorageLimitException, IOException, InvalidUserException {
    Document document = new Document(folderId, report.getDisplay().getName(), REPORT_EXTENSION);
    document.setDescription(report.getDisplay().getDescription());
    ProcessReport stored = (ProcessReport) Cloner.clone(report);
    try {
      stored.setId(content().create(document, Content.UNIQUE_NONE));
      try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file(stored.getId())))) {
        out.writeObject(stored);
      }
    } catch (InvalidContentException e) {
      throw new InvalidFolderException(e.getMessage());
    } catch (InsufficientNameUniquenessException | DuplicateUuidException | InvalidVersionException e) {
      throw new IllegalArgumentException(e);
    }
    return stored;
  }

  /**
   * A report whose document is gone or holds no report fails with an UndeclaredException.
   */
  @Override
  public ProcessReport getProcessReport(Long id) throws PrivilegeException {
    try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file(id)))) {
      return (ProcessReport) in.readObject();
    } catch (InvalidContentException | InvalidVersionException | IOException | ClassNotFoundException | ClassCastException e) {
      throw new UndeclaredException(e);
    }
  }

  @Override
  public ResultPage getRunningProcessesForProcessModel(Long processModelId, int startIndex, int batchSize,
      Integer sortProperty, Integer sortOrder) throws InvalidProcessModelException, PrivilegeException {
    if (design.modelId(String.valueOf(processModelId)) == null) {
      throw new InvalidProcessModelException("No process model " + processModelId);
    }
    if (design.modelLevel(processModelId) < ProcessRows.VIEW) {
      String user = SpringSecurityContextHelper.getCurrentSecurityContext().getName();
      throw new PrivilegeException(user, processModelId, ErrorCode.APP_DESIGNER_ACTION_PERMISSION_DENIED);
    }
    List<ProcessSummary> running = execution.running(processModelId).stream().map(ProcessSummary::new)
      .collect(Collectors.toList());
    return ProcessRows.resultPage(running, startIndex, batchSize, sortOrder, new ProcessSummary[0]);
  }

  private String file(Long id) throws PrivilegeException, InvalidContentException, InvalidVersionException {
    Content document = content().getVersion(id, ContentConstants.VERSION_CURRENT);
    if (!(document instanceof Document) || ((Document) document).getInternalFilename() == null) {
      throw new InvalidContentException("The content " + id + " is no process report");
    }
    return ((Document) document).getInternalFilename();
  }

  private ContentService content() {
    return services.getContentService();
  }
}
