/*
 * Stands in for the process execution engine: the processes, which no job of the program starts,
 * read at start from the file the setting "process.instances.file" names (none by default), their
 * cancellation, and their rows for the object selection.
 */
package com.torneno.standin.process;

import com.torneno.common.paging.DictionarySubset;
import com.torneno.common.query.Criteria;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.object.selector.Transform;
import com.torneno.object.selector.TransformByType;
import com.torneno.object.service.AppianObjectServiceSupport;
import com.torneno.security.auth.SecurityContext;
import com.torneno.security.auth.SpringSecurityContextHelper;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.common.paging.PagingInfo;
import com.torneno.suiteapi.process.ProcessExecutionService;
import com.torneno.type.AppianTypeLong;
import com.torneno.type.refs.Ref;
import com.google.common.base.Strings;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * The processes of the data file, one a line:
 * {@code process.<id>=<name>|<process model uuid or id>|<status>|<initiator>|<start, ISO-8601>|<parent process id>};
 * the status is active (the default), paused, completed or cancelled, and the last four may be left
 * out. Sys admins see and cancel all; others those they started, or see those of models they may view
 * and cancel those of models they may edit.
 */
public class ProcessExecutionStandIn implements ProcessExecutionService, AppianObjectServiceSupport {
  private static final String CANCELLED = "cancelled";

  private final ProcessDesignStandIn design;
  private final Map<Long, Process> processes = new TreeMap<>();

  private static final class Process {
    Long id;
    String name;
    String model;
    String status;
    String initiator;
    long started;
    Long parent;
  }

  public ProcessExecutionStandIn(ProcessDesignStandIn design, String file) throws IOException {
    this.design = design;
    if (Strings.isNullOrEmpty(file)) {
      return;
    }
    Properties lines = new Properties();
    try (Reader in = Files.newBufferedReader(Paths.get(file))) {
      lines.load(in);
    }
    for (String key : lines.stringPropertyNames()) {
      if (key.startsWith("process.")) {
        String[] f = (lines.getProperty(key) + "|||||").split("\\|", -1);
        Process p = new Process();
        p.id = Long.valueOf(key.substring("process.".length()));
        p.name = f[0];
        p.model = f[1];
        p.status = f[2].isEmpty() ? "active" : f[2];
        p.initiator = Strings.emptyToNull(f[3]);
        p.started = f[4].isEmpty() ? 0 : Instant.parse(f[4]).toEpochMilli();
        p.parent = f[5].isEmpty() ? null : Long.valueOf(f[5]);
        processes.put(p.id, p);
      }
    }
  }

  @Override
  public synchronized void cancelProcesses(Long[] processIds, boolean cancelSubprocesses) throws PrivilegeException {
    for (Long id : processIds) {
      Process p = processes.get(id);
      if (p != null) {
        if (level(p) < ProcessRows.EDIT) {
          SecurityContext sc = SpringSecurityContextHelper.getCurrentSecurityContext();
          throw new PrivilegeException(sc.getName(), id, ErrorCode.APP_DESIGNER_ACTION_PERMISSION_DENIED);
        }
        p.status = CANCELLED;
        if (cancelSubprocesses) {
          cancelProcesses(processes.values().stream().filter(c -> id.equals(c.parent)).map(c -> c.id).toArray(Long[]::new), true);
        }
      }
    }
  }

  /**
   * Processes by id, all of them (uuid "", as processes have no uuids), the processes of a model
   * and the subprocesses of a process.
   */
  @Override
  public synchronized DictionarySubset getAppianObjects(Long[] typeIds, String[] uuids, Long[] idTypes, Long[] objectIds,
      Transform[] transforms, PagingInfo pagingInfo, Value value, Criteria criteria, String... properties) {
    Map<Long, Map<String, Value>> rows = new LinkedHashMap<>();
    for (int i = 0; i < uuids.length; i++) {
      if ("".equals(uuids[i]) && (typeIds[i] == null || AppianTypeLong.PROCESS.equals(typeIds[i]))) {
        pick(p -> true, rows);
      }
    }
    for (int i = 0; i < objectIds.length; i++) {
      Long id = objectIds[i];
      if (idTypes[i] == null || AppianTypeLong.PROCESS.equals(idTypes[i])) {
        pick(p -> p.id.equals(id), rows);
      }
    }
    for (Transform transform : transforms) {
      TransformByType t = (TransformByType) transform;
      Ref<?, ?> ref = t.getRef();
      if ("contents".equals(t.getName()) && Type.PROCESS_MODEL.equals(t.getType())) {
        Long model = ref.getId() != null ? ((Number) ref.getId()).longValue() : design.modelId((String) ref.getUuid());
        pick(p -> model != null && model.equals(design.modelId(p.model)), rows);
      } else if ("contents".equals(t.getName()) && Type.PROCESS.equals(t.getType())) {
        pick(p -> Objects.equals(ref.getId(), p.parent), rows);
      }
    }
    return ProcessRows.ROWS.select(rows.values(), criteria, pagingInfo, properties);
  }

  /**
   * The ids of the processes of the model that are not completed or cancelled, in id order.
   */
  synchronized List<Long> running(Long modelId) {
    return processes.values().stream()
      .filter(p -> modelId.equals(design.modelId(p.model)) && !CANCELLED.equals(p.status) && !"completed".equals(p.status))
      .map(p -> p.id).collect(Collectors.toList());
  }

  private void pick(Predicate<Process> which, Map<Long, Map<String, Value>> rows) {
    processes.values().stream().filter(p -> which.test(p) && level(p) >= ProcessRows.VIEW)
      .forEach(p -> rows.put(p.id, row(p)));
  }

  private Map<String, Value> row(Process p) {
    Map<String, Value> row = ProcessRows.row(Type.PROCESS, "process", p.id, null, p.name, null, p.initiator, p.started,
      p.initiator, p.started, level(p));
    Long model = design.modelId(p.model);
    if (p.parent != null) {
      ProcessRows.parent(row, Type.PROCESS, p.parent);
    } else {
      ProcessRows.parent(row, Type.PROCESS_MODEL, model);
    }
    return row;
  }

  private int level(Process p) {
    SecurityContext sc = SpringSecurityContextHelper.getCurrentSecurityContext();
    int level = design.modelLevel(design.modelId(p.model));
    return sc.isSysAdmin() ? ProcessRows.ADMIN : sc.getName().equals(p.initiator) ? Math.max(level, ProcessRows.EDIT) : level;
  }
}
