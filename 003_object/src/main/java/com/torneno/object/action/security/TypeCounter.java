/*
 * Tallies object types and reports the tallies as dictionaries sorted by count, highest first.
 * Callers pass one object at a time to incrementTypeCount. It routes the object either to one of
 * three special counters (process reports, interfaces, published applications) or to a per-type
 * map that merges some types together. getSortedDictionary collects every non-zero counter, sorts
 * them, and renders each with the key set for its kind. numberOfTypes is shared by all increments
 * and holds how many counters are non-zero.
 */
package com.torneno.object.action.security;

import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.type.AppianTypeLong;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class TypeCounter {

  @VisibleForTesting static final String TYPE = "type";
  @VisibleForTesting static final String COUNT = "count";
  @VisibleForTesting static final String EXTENSION = "extension";
  @VisibleForTesting static final String PUBLISHED = "isPublished";

  /**
   * One key set for each kind of counter. Keys pair by position with the value arrays built in the
   * static dictionary methods.
   */
  @VisibleForTesting static final String[] STANDARD_KEYS = new String[] { TYPE, COUNT };
  @VisibleForTesting static final String[] INTERFACE_KEYS = new String[] { TYPE, COUNT, "preferredEditor" };
  @VisibleForTesting static final String[] PROCESS_REPORT_KEYS = new String[] { TYPE, COUNT, EXTENSION };
  @VisibleForTesting static final String[] PUBLISHED_APPLICATION_KEYS = new String[] { TYPE, COUNT, PUBLISHED };

  private int numberOfTypes = 0;
  private Map<Long, Counter> standardTypeCounters = Maps.newHashMap();
  private Counter interfaceCounter = new Counter(AppianTypeLong.CONTENT_FREEFORM_RULE);
  private Counter processReportCounter;
  private Counter publishedApplicationCounter;

  /**
   * Each special counter is marked with the field that getSortedDictionary later checks to pick
   * its dictionary form.
   */
  public TypeCounter() {
    interfaceCounter.preferredEditor = "interface";
    processReportCounter = new Counter(AppianTypeLong.DOCUMENT);
    processReportCounter.extension = "arf";
    publishedApplicationCounter = new Counter(AppianTypeLong.APPLICATION);
    publishedApplicationCounter.isPublished = true;
  }

  /**
   * numberOfTypes rises only on a counter's first increment. It therefore equals the number of
   * non-zero counters: three documents and one folder give 2.
   */
  private void incrementCounter(Counter counter) {
    counter.count++;
    if (counter.count == 1) {
      numberOfTypes++;
    }
  }

  /**
   * A map entry is created on the first sight of a type, so every entry in standardTypeCounters
   * has a count of at least 1.
   */
  private void increment(Long type) {
    Counter counterDictionary = standardTypeCounters.get(type);
    if (Objects.isNull(counterDictionary)) {
      counterDictionary = new Counter(type);
      standardTypeCounters.put(type, counterDictionary);
    }
    incrementCounter(counterDictionary);
  }

  private void incrementInterfaceCount() {
    incrementCounter(interfaceCounter);
  }

  private void incrementProcessReportCount() {
    incrementCounter(processReportCounter);
  }

  private void incrementPublishedApplicationCount() {
    incrementCounter(publishedApplicationCounter);
  }

  /**
   * Checks run in order and the first match wins. An arf extension beats an interface editor,
   * which beats the published flag, so each call increments exactly one counter.
   */
  public void incrementTypeCount(Long type, String preferredEditor, String extension, boolean isAppPublished) {
    if ("arf".equals(extension)) {
      incrementProcessReportCount();
    } else if ("interface".equals(preferredEditor)) {
      incrementInterfaceCount();
    } else if (isAppPublished) {
      incrementPublishedApplicationCount();
    } else if (Objects.equals(type, AppianTypeLong.CONTENT_DOCUMENT)) {
      increment(AppianTypeLong.DOCUMENT);
    } else if (Objects.equals(type, AppianTypeLong.TEMPO_REPORT) || Objects.equals(type, AppianTypeLong.TASK_REPORT)) {
      increment(AppianTypeLong.TEMPO_REPORT);
    } else {
      increment(type);
    }
  }

  public Dictionary[] getSortedDictionary() {
    // Nothing has been counted yet, so an empty array is returned before any list is built.
    if (numberOfTypes == 0) {
      return new Dictionary[0];
    }

    Set<Map.Entry<Long, Counter>> entries = standardTypeCounters.entrySet();
    // numberOfTypes equals the number of counters added below, so it sizes the list exactly.
    List<Counter> typeCounterList = Lists.<Counter> newArrayListWithExpectedSize(numberOfTypes);
    for (Map.Entry<Long, Counter> entry : entries) {
      typeCounterList.add(entry.getValue());
    }

    if (interfaceCounter.count > 0) {
      typeCounterList.add(interfaceCounter);
    }

    if (processReportCounter.count > 0) {
      typeCounterList.add(processReportCounter);
    }

    if (publishedApplicationCounter.count > 0) {
      typeCounterList.add(publishedApplicationCounter);
    }

    Collections.sort(typeCounterList, new Comparator<Counter>() {
      @Override
      public int compare(Counter c1, Counter c2) {
        // Sorts by count, descending. Collections.sort is stable, so ties keep list order, and the
        // order among map entries follows HashMap iteration, which is unspecified.
        return c2.count - c1.count;
      }
    });

    int numObjects = typeCounterList.size();
    Dictionary[] sortedCounters = new Dictionary[numObjects];
    for (int i = 0; i < numObjects; i++) {
      Counter counter = typeCounterList.get(i);
      Dictionary d;
      // The kind is recognised by the fields set in the constructor, in the same precedence as
      // incrementTypeCount. Map counters never have those fields set, so they fall through to the
      // generic form.
      if (Objects.equals("interface", counter.preferredEditor)) {
        d = getInterfaceCounterDictionary(counter.count);
      } else if (Objects.equals("arf", counter.extension)) {
        d = getProcessReportCounterDictionary(counter.count);
      } else if (counter.isPublished) {
        d = getPublishedApplicationCounterDictionary(counter.count);
      } else {
        d = getGenericTypeCounter(counter.type, counter.count);
      }
      sortedCounters[i] = d;
    }

    return sortedCounters;
  }

  /**
   * Interface tallies are reported under the CONTENT_FREEFORM_RULE type id, with an extra
   * preferredEditor entry.
   */
  public static Dictionary getInterfaceCounterDictionary(int count) {
    return new Dictionary(INTERFACE_KEYS, new Value[] {
      Type.INTEGER.valueOf(AppianTypeLong.CONTENT_FREEFORM_RULE.intValue()),
      Type.INTEGER.valueOf(count),
      Type.STRING.valueOf("interface")
    });
  }

  /**
   * Process reports use the DOCUMENT type id plus an extension entry, which keeps them apart from
   * plain document counts.
   */
  public static Dictionary getProcessReportCounterDictionary(int count) {
    return new Dictionary(PROCESS_REPORT_KEYS, new Value[] {
      Type.INTEGER.valueOf(AppianTypeLong.DOCUMENT.intValue()),
      Type.INTEGER.valueOf(count),
      Type.STRING.valueOf("arf")
    });
  }

  public static Dictionary getPublishedApplicationCounterDictionary(int count) {
    return new Dictionary(PUBLISHED_APPLICATION_KEYS, new Value[] {
      Type.INTEGER.valueOf(AppianTypeLong.APPLICATION.intValue()),
      Type.INTEGER.valueOf(count),
      Type.BOOLEAN.valueOf(Type.BOOLEAN_TRUE)
    });
  }

  /**
   * Standard entries carry only the type id, narrowed to int, and the count.
   */
  public static Dictionary getGenericTypeCounter(Long type, int count) {
    return new Dictionary(STANDARD_KEYS, new Value[] {
      Type.INTEGER.valueOf(type.intValue()),
      Type.INTEGER.valueOf(count)
    });
  }

  // A type acting like a struct so this is OK
  @SuppressWarnings({ "UWF_UNWRITTEN_FIELD", "checkstyle:VisibilityModifier" })
  private static class Counter {
    // Only the three special counters set preferredEditor, extension or isPublished. Map counters
    // keep the defaults.
    Long type;
    int count = 0;
    String preferredEditor = null;
    String extension = null;
    boolean isPublished = false;

    Counter(Long type) {
      this.type = type;
    }
  }
}
