/*
 * Stand-in for the object-relationship index: learns each object's references from what the
 * engines hold (rule!, cons! and type! references and uuids in its definition, a datatype's field
 * types, an application's objects) each time it is asked, and gives dependents and precedents
 * from them.
 */
package com.torneno.standin.ix;

import com.torneno.ix.Type;
import com.torneno.ix.TypeIxTypeResolver;
import com.torneno.ix.analysis.index.IaType;
import com.torneno.ix.analysis.index.ObjectDependencies;
import com.torneno.ix.analysis.index.ObjectImpacts;
import com.torneno.ix.analysis.index.ObjectRelationships;
import com.torneno.ix.analysis.index.ObjectRelationshipsService;
import com.torneno.ix.analysis.index.Relationship;
import com.torneno.ix.analysis.index.TypedUuid;
import com.torneno.suiteapi.applications.Application;
import com.torneno.suiteapi.knowledge.Document;
import com.torneno.suiteapi.rules.Constant;
import com.torneno.suiteapi.type.Datatype;
import com.torneno.suiteapi.type.NamedTypedValue;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.namespace.QName;

import org.apache.log4j.Logger;

/**
 * Dependents (impacts) and precedents (dependencies) computed from the engines' objects.
 */
class IxRelationships implements ObjectRelationshipsService {
  private static final Logger LOG = Logger.getLogger(IxRelationships.class);
  private static final Pattern NAMED = Pattern.compile("\\b(rule|cons)!([A-Za-z_][A-Za-z0-9_]*)");
  private static final Pattern QNAME = Pattern.compile("\\{([^{}\\s\"<>]+)\\}([A-Za-z_][\\w.-]*)");
  private static final Pattern UUID = Pattern.compile(
    "[\\w-]*?([0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12})");
  private static final String XSD = "http://www.w3.org/2001/XMLSchema";

  private final IxEngines engines;

  IxRelationships(IxEngines engines) {
    this.engines = engines;
  }

  @Override
  public Map<TypedUuid, ObjectImpacts> getImpacts(Set<TypedUuid> objects) {
    return getImpactsFiltered(objects, null);
  }

  @Override
  public Map<TypedUuid, ObjectImpacts> getImpactsFiltered(Set<TypedUuid> objects, Set<IaType> impactTypes) {
    return answer(objects, impactTypes, impacts(), ObjectImpacts::new);
  }

  @Override
  public Map<TypedUuid, ObjectDependencies> getDependencies(Set<TypedUuid> objects) {
    return getDependenciesFiltered(objects, null);
  }

  @Override
  public Map<TypedUuid, ObjectDependencies> getDependenciesFiltered(Set<TypedUuid> objects,
    Set<IaType> dependencyTypes) {
    return answer(objects, dependencyTypes, dependencies(objects), ObjectDependencies::new);
  }

  @Override
  public Map<TypedUuid, Long> getCountOfImpacts(Set<TypedUuid> objects) {
    return counts(getImpacts(objects));
  }

  @Override
  public Map<TypedUuid, Long> getCountOfDependencies(Set<TypedUuid> objects) {
    return counts(getDependencies(objects));
  }

  @Override
  public Map<TypedUuid, Boolean> existsDependency(TypedUuid from, Set<TypedUuid> objects) {
    Map<String, IxEngines.Held> all = engines.all();
    Set<String> reached = new HashSet<>();
    Deque<TypedUuid> todo = new ArrayDeque<>(Collections.singleton(from));
    while (!todo.isEmpty()) {
      TypedUuid next = todo.pop();
      IxEngines.Held held = held(next, all);
      if (held != null) {
        references(held, all).keySet().stream().filter(tu -> reached.add(tu.getUuid())).forEach(todo::push);
      }
    }
    Map<TypedUuid, Boolean> exists = new LinkedHashMap<>();
    objects.forEach(tu -> exists.put(tu, reached.contains(tu.getUuid())));
    return exists;
  }

  private static <R extends ObjectRelationships> Map<TypedUuid, R> answer(Set<TypedUuid> objects, Set<IaType> types,
    Map<String, Map<TypedUuid, Set<Relationship>>> byUuid, BiFunction<String, Map<TypedUuid, Set<Relationship>>, R> make) {
    Map<TypedUuid, R> answer = new LinkedHashMap<>();
    for (TypedUuid tu : objects) {
      Map<TypedUuid, Set<Relationship>> related = new LinkedHashMap<>(byUuid.getOrDefault(tu.getUuid(), Collections.emptyMap()));
      related.keySet().removeIf(r -> types != null && !types.contains(r.getIaType()));
      answer.put(tu, make.apply(tu.getUuid(), related));
    }
    return answer;
  }

  private static Map<TypedUuid, Long> counts(Map<TypedUuid, ? extends ObjectRelationships> relationships) {
    Map<TypedUuid, Long> counts = new LinkedHashMap<>();
    relationships.forEach((tu, r) -> counts.put(tu, (long) r.getAllTypedUuids().size()));
    return counts;
  }

  /** What refers to each object, by the object's uuid. */
  private Map<String, Map<TypedUuid, Set<Relationship>>> impacts() {
    Map<String, IxEngines.Held> all = engines.all();
    Map<String, Map<TypedUuid, Set<Relationship>>> impacts = new HashMap<>();
    all.values().forEach(from -> references(from, all).forEach((to, relationships) -> impacts
      .computeIfAbsent(to.getUuid(), k -> new LinkedHashMap<>()).put(from.typedUuid, relationships)));
    return impacts;
  }

  private Map<String, Map<TypedUuid, Set<Relationship>>> dependencies(Set<TypedUuid> objects) {
    Map<String, IxEngines.Held> all = engines.all();
    Map<String, Map<TypedUuid, Set<Relationship>>> dependencies = new HashMap<>();
    for (TypedUuid tu : objects) {
      IxEngines.Held held = held(tu, all);
      if (held != null) {
        dependencies.put(tu.getUuid(), references(held, all));
      }
    }
    return dependencies;
  }

  /** The object with this typed uuid: one of all, or else found through its type's engine. */
  private IxEngines.Held held(TypedUuid tu, Map<String, IxEngines.Held> all) {
    IxEngines.Held held = all.get(tu.getUuid());
    Type<?, ?> type = TypeIxTypeResolver.getIxType(tu.getIaType().getTypeId());
    if (held != null || type == null || engines.kind(type) == null) {
      return held;
    }
    try {
      Long id = engines.kind(type).id(tu.getUuid());
      return id == null ? null : engines.new Held(type, id, engines.kind(type).read(id));
    } catch (Exception e) {
      LOG.debug("No object " + tu + ": " + e);
      return null;
    }
  }

  /** The objects this object refers to, each with where the references sit. */
  private Map<TypedUuid, Set<Relationship>> references(IxEngines.Held from, Map<String, IxEngines.Held> all) {
    Map<TypedUuid, Set<Relationship>> refs = new LinkedHashMap<>();
    String self = from.typedUuid.getUuid();
    if (from.object instanceof Application) {
      ((Application) from.object).getAssociatedObjects().getGlobalIdMap().iteratorOverNonEmptyCollections()
        .forEachRemaining(e -> e.getValue().forEach(uuid -> {
          IxEngines.Held to = all.get(uuid.toString());
          add(refs, to != null ? to.typedUuid : new TypedUuid(new IaType(e.getKey().getCoreTypeId()), uuid.toString()),
            e.getKey().getKey());
        }));
      return refs;
    }
    if (from.object instanceof Datatype && ((Datatype) from.object).getInstanceProperties() != null) {
      for (NamedTypedValue field : ((Datatype) from.object).getInstanceProperties()) {
        com.torneno.core.expr.portable.Type<?> type = com.torneno.core.expr.portable.Type.getType(field.getInstanceType());
        IxEngines.Held to = type == null || !all.containsKey(type.typeOf().getQName().toString()) ? null
          : engines.version(type.typeOf().getTypeId());
        if (to != null && !to.typedUuid.getUuid().equals(self)) {
          add(refs, to.typedUuid, field.getName());
        }
      }
    }
    String text = IxXml.write(from.object);
    Map<String, IxEngines.Held> byName = new HashMap<>();
    all.values().stream().filter(h -> h.type == Type.CONTENT && !(h.object instanceof Document)
        && !h.object.getClass().getSimpleName().matches(".*(Folder|Knowledge|Community).*"))
      .forEach(h -> byName.put((h.object instanceof Constant ? "cons!" : "rule!") + IxEngines.name(h.object), h));
    for (Matcher m = NAMED.matcher(text); m.find();) {
      IxEngines.Held to = byName.get(m.group());
      if (to != null && !to.typedUuid.getUuid().equals(self)) {
        add(refs, to.typedUuid, m.group());
      }
    }
    for (Matcher m = QNAME.matcher(text); m.find();) {
      String qname = m.group();
      IxEngines.Held to = all.get(qname);
      if (!qname.equals(self.split("\\^")[0]) && !XSD.equals(m.group(1)) && (to != null || datatype(qname))) {
        add(refs, to != null ? to.typedUuid : new TypedUuid(new IaType(Type.DATATYPE.getCoreTypeId()), qname),
          "type!" + qname);
      }
    }
    for (Matcher m = UUID.matcher(text); m.find();) {
      IxEngines.Held to = all.containsKey(m.group()) ? all.get(m.group()) : all.get(m.group(1));
      if (to != null && !to.typedUuid.getUuid().equals(self)) {
        add(refs, to.typedUuid, IxEngines.name(to.object));
      }
    }
    return refs;
  }

  private boolean datatype(String qname) {
    try {
      return engines.kind(Type.DATATYPE).id(QName.valueOf(qname)) != null;
    } catch (Exception e) {
      return false;
    }
  }

  private static void add(Map<TypedUuid, Set<Relationship>> refs, TypedUuid to, String where) {
    refs.computeIfAbsent(to, k -> new LinkedHashSet<>()).add(new Relationship(Collections.singletonList(where)));
  }
}
