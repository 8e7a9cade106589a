package com.torneno.suiteapi.type;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import javax.xml.namespace.QName;

/**
 * A data type of the type engine: its id, qualified name, base type, list type, flags and, for a
 * record type, its fields as named types.
 */
public class Datatype {
  /** A list type id that asks the engine to create the list type with the type. */
  public static final Long AUTO_GENERATE_LIST = -1L;
  public static final int FLAG_HIDDEN = 4;

  private Long id;
  private String name;
  private QName qualifiedName;
  private Long base;
  private Long foundation;
  private String description;
  private Long list;
  private int flags;
  private NamedTypedValue[] instanceProperties = new NamedTypedValue[0];
  private final Map<String, String> jpaAnnotations = new LinkedHashMap<>();

  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public QName getQualifiedName() {
    return qualifiedName;
  }

  public void setQualifiedName(QName qualifiedName) {
    this.qualifiedName = qualifiedName;
  }

  public String getNamespace() {
    return qualifiedName == null ? null : qualifiedName.getNamespaceURI();
  }

  public Long getBase() {
    return base;
  }

  public void setBase(Long base) {
    this.base = base;
  }

  public void setFoundation(Long foundation) {
    this.foundation = foundation;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public Long getList() {
    return list;
  }

  public void setList(Long list) {
    this.list = list;
  }

  public void addFlag(int flag) {
    flags |= flag;
  }

  public void removeFlag(int flag) {
    flags &= ~flag;
  }

  public boolean isHidden() {
    return (flags & FLAG_HIDDEN) != 0;
  }

  /**
   * A record type's fields in order, each a name and the id of its type.
   */
  public NamedTypedValue[] getInstanceProperties() {
    return instanceProperties;
  }

  public void setInstanceProperties(NamedTypedValue[] instanceProperties) {
    this.instanceProperties = instanceProperties == null ? new NamedTypedValue[0] : instanceProperties;
  }

  /**
   * The JPA annotations, as text, of the type (under "") and of its fields (under their names).
   */
  public Map<String, String> getJpaAnnotations() {
    return jpaAnnotations;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Datatype && Objects.equals(id, ((Datatype) o).id)
      && Objects.equals(qualifiedName, ((Datatype) o).qualifiedName);
  }

  @Override
  public int hashCode() {
    return Objects.hash(id, qualifiedName);
  }

  @Override
  public String toString() {
    return qualifiedName + " (" + id + ")";
  }
}
