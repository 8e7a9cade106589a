/*
 * Wraps an array of Dictionary rows, one per object, and reads typed object properties from them
 * through AppianObjectFacade views of single rows. Filtering by query Criteria or sorting by
 * SortInfo each produces a new list and leaves this one unchanged. Several helpers project the
 * rows into maps keyed by id or UUID and fail on conflicting keys. Iteration, at and the map
 * builders all read the same array in order; equality and hashing compare that array element by
 * element.
 */
package com.torneno.object;

import com.torneno.common.query.Criteria;
import com.torneno.common.query.Filter;
import com.torneno.common.query.LogicalExpression;
import com.torneno.core.API;
import com.torneno.core.data.Dictionary;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.server.fn.object.ObjectPropertyName;
import com.torneno.suiteapi.common.paging.SortInfo;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.type.TypedValue;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AppianObjectListFacade implements Iterable<AppianObjectListFacade.AppianObjectFacade> {
  /**
   * Held as passed to wrap, so changes to the caller's array show through this list.
   */
  private Dictionary[] dictionaries;

  private AppianObjectListFacade(Dictionary[] dictionaries) {
    this.dictionaries = dictionaries;
  }

  public static AppianObjectListFacade wrap(Dictionary[] dictionaries) {
    return new AppianObjectListFacade(dictionaries);
  }

  public static AppianObjectListFacade wrap(Value<Dictionary>[] dictionaries) {
    Dictionary[] dictionaryData = new Dictionary[dictionaries.length];
    for (int i = 0; i < dictionaries.length; i++) {
      dictionaryData[i] = dictionaries[i].getValue();
    }
    return wrap(dictionaryData);
  }

  public Value<Dictionary>[] getDictionaryValues() {
    return Arrays.stream(dictionaries).map(Type.DICTIONARY::valueOf).toArray(Value[]::new);
  }

  /**
   * Only the upper bound is checked here; an index past the end gives RuntimeException "Invalid
   * Object".
   */
  public AppianObjectFacade at(int index) {
    if (index >= dictionaries.length) {
      throw new RuntimeException("Invalid Object");
    }
    return new AppianObjectFacade(dictionaries[index]);
  }

  public List<TypedValue> getIdentifierTvs() {
    List<TypedValue> identifierTvs = Lists.newArrayListWithExpectedSize(dictionaries.length);
    for (AppianObjectFacade objectFacade : this) {
      Value<?> id = objectFacade.getUncast(ObjectPropertyName.ID);
      // Ids may sit inside Variants any number of levels deep; each pass peels one, so
      // Variant(Variant(42)) takes two passes before reaching Integer 42.
      while (id.getValue() instanceof Variant) {
        id = (Value<?>) ((Variant)id.getValue());
      }
      Long type = id.getLongType();
      Object value = id.getValue();
      // Only Integer ids convert, widened so 42 becomes 42L with the id's own type; any other
      // value type stops the whole call with UnsupportedOperationException.
      if (value instanceof Integer) {
        TypedValue idTv = new TypedValue(type, ((Integer)value).longValue());
        identifierTvs.add(idTv);
      } else {
        throw new UnsupportedOperationException("Invalid Id Type - only Integer ids supported");
      }
    }
    return identifierTvs;
  }

  public <T> Map<Variant, T> getPropertyMappedById(ObjectPropertyName propertyName) {
    // ImmutableMap.Builder keeps row order, and build throws IllegalArgumentException if two rows
    // share an id.
    ImmutableMap.Builder<Variant, T> builder = ImmutableMap.builder();
    for (AppianObjectFacade objectFacade : this) {
      builder.put(objectFacade.getId(), objectFacade.get(propertyName));
    }
    return builder.build();
  }

  public Map<String, Dictionary> getUuidToPropertiesMap() {
    String uuidProperty = ObjectPropertyName.UUID.getParameterName();

    Map<String, Dictionary> uuidToDataMap = Maps.newLinkedHashMap();
    for (Dictionary data : dictionaries) {
      String uuid = (String) ((Variant) data.get(uuidProperty)).getValue();

      // A repeated UUID is tolerated only when its dictionary equals the earlier one, so exact
      // duplicates collapse into one entry and differing rows under one UUID are rejected.
      Object previous = uuidToDataMap.put(uuid, data);
      if (null != previous && !Objects.equal(data, previous)) {
        throw new IllegalArgumentException("Duplicate key: \"" + uuid + "\"");
      }
    }

    return Collections.unmodifiableMap(uuidToDataMap);
  }

  public Map<Variant, Value> getUncastPropertyMappedById(ObjectPropertyName propertyName) {
    ImmutableMap.Builder<Variant, Value> builder = ImmutableMap.builder();
    for (AppianObjectFacade objectFacade : this) {
      builder.put(objectFacade.getId(), objectFacade.getUncast(propertyName));
    }
    return builder.build();
  }

  public <T> Map<String, T> getPropertyMappedByUuid(ObjectPropertyName propertyName) {
    ImmutableMap.Builder<String, T> builder = ImmutableMap.builder();
    for (AppianObjectFacade objectFacade : this) {
      builder.put(objectFacade.getUuid(), objectFacade.get(propertyName));
    }
    return builder.build();
  }

  public int size() {
    return dictionaries.length;
  }

  /**
   * A null criteria passes every row.
   */
  public AppianObjectListFacade filter(Criteria criteria) {
    List<Dictionary> filtered = Lists.newArrayList();
    for (Dictionary dictionary : dictionaries) {
      if (new AppianObjectFacade(dictionary).passesFilter(criteria)) {
        filtered.add(dictionary);
      }
    }
    return new AppianObjectListFacade(filtered.toArray(new Dictionary[filtered.size()]));
  }

  public AppianObjectListFacade sort(List<SortInfo> sortInfo) {
    return new AppianObjectListFacade(Arrays.stream(dictionaries).sorted(new DictionaryComparator(sortInfo)).toArray(Dictionary[]::new));
  }

  @Override
  public Iterator<AppianObjectFacade> iterator() {
    return new Iterator<AppianObjectFacade>() {
      // The cursor is shared by next and hasNext; next goes through at, so calling it past the end
      // throws RuntimeException rather than NoSuchElementException.
      int i = 0;
      @Override
      public void remove() {
        throw new UnsupportedOperationException();
      }
      @Override
      public AppianObjectFacade next() {
        return at(i++);
      }
      @Override
      public boolean hasNext() {
        return i < dictionaries.length;
      }
    };
  }

  public static class AppianObjectFacade {
    private Dictionary dictionary;

    private AppianObjectFacade(Dictionary dictionary) {
      this.dictionary = dictionary;
    }

    public Dictionary getDictionary() {
      return dictionary;
    }

    public Variant getId() {
      return this.<Variant> get(ObjectPropertyName.ID);
    }

    public Type<?> getType() {
      return this.get(ObjectPropertyName.TYPE);
    }

    public Long getTypeId() {
      Integer typeId = this.get(ObjectPropertyName.TYPE_ID);
      return typeId.longValue();
    }

    public String getName() {
      return this.get(ObjectPropertyName.NAME);
    }

    public String getUuid() {
      return this.get(ObjectPropertyName.UUID);
    }

    public Integer getVersionId() {
      return this.get(ObjectPropertyName.VERSION_ID);
    }

    /**
     * VERSION_CURRENT is replaced by the next version number: with 3 versions stored it becomes 4,
     * and any other version id is returned as is.
     */
    public Integer getVersionIdWithConversion() {
      Integer versionId = getVersionId();
      if (ContentConstants.VERSION_CURRENT.equals(versionId)) {
        versionId = getNumberOfVersions() + 1;
      }
      return versionId;
    }

    public Integer getNumberOfVersions() {
      return this.get(ObjectPropertyName.NUMBER_OF_VERSIONS);
    }

    public String getPath() {
      return this.get(ObjectPropertyName.PATH);
    }

    public Double getModifiedAt() {
      return this.get(ObjectPropertyName.MODIFIED_AT);
    }

    public String getModifier() {
      return this.get(ObjectPropertyName.MODIFIER);
    }

    public Dictionary getEditLink() {
      return this.get(ObjectPropertyName.EDIT_LINK);
    }

    protected Value getUncast(ObjectPropertyName objectPropertyName) {
      return dictionary.getValue(objectPropertyName.getParameterName());
    }

    /**
     * Casts the stored value to the property's declared type and unwraps it; the unchecked cast
     * means the caller's T must match that type, or a ClassCastException appears where the result
     * is used.
     */
    @SuppressWarnings("unchecked")
    protected <T> T get(ObjectPropertyName objectPropertyName) {
      return (T) objectPropertyName.getType().cast(dictionary.getValue(objectPropertyName.getParameterName()), null).getValue();
    }

    public boolean passesFilter(Criteria criteria) {
      if (criteria == null) {
        return true;
      }
      if (criteria instanceof Filter) {
        @SuppressWarnings("unchecked")
        Filter<TypedValue> filter = (Filter<TypedValue>)criteria;

        String field = filter.getField();
        TypedValue filterTv = filter.getValue();
        Value filterValue = API.typedValueToValue(filterTv);
        Value appianObjectFacadeValue = dictionary.getValue(field);
        switch(filter.getOperator()) {
        // IN casts the filter value to a list of variants and tests whether it contains this row's
        // raw, uncast value.
        case IN:
          List<Object> variants= Lists.newArrayList((Object[])Type.LIST_OF_VARIANT.cast(filterValue, null).getValue());
          return variants.contains(appianObjectFacadeValue);
        // The filter value is on the left, so LESS_EQUALS_THAN passes when the row value is at
        // most the filter value: filter 10 and row 7 give compareTo >= 0, a pass.
        case LESS_EQUALS_THAN:
          return filterValue.compareTo(appianObjectFacadeValue) >= 0;
        case GREATER_EQUALS_THAN:
          return filterValue.compareTo(appianObjectFacadeValue) <= 0;
        }
      } else if (criteria instanceof LogicalExpression) {
        LogicalExpression le =  (LogicalExpression) criteria;
        // AND over no conditions passes and OR over none fails, as allMatch and anyMatch do; NOT
        // looks only at the first condition.
        switch(le.getOperator()) {
        case AND:
          return le.getConditions().stream().allMatch(this::passesFilter);
        case NOT:
          return !passesFilter(le.getConditions().get(0));
        case OR:
          return le.getConditions().stream().anyMatch(this::passesFilter);
        }
      }
      // Reached for criteria of other classes and for any operator not handled in the switches
      // above.
      throw new IllegalArgumentException("Unsupported Criteria type: " + criteria);
    }

    /**
     * Follows the wrapped dictionary, so two facades over equal rows are equal.
     */
    @Override
    public int hashCode() {
      return Objects.hashCode(dictionary);
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj)
        return true;
      if (obj == null)
        return false;
      if (getClass() != obj.getClass())
        return false;
      AppianObjectFacade other = (AppianObjectFacade) obj;
      return Objects.equal(dictionary,  other.dictionary);
    }
  }

  /**
   * Order matters: the same rows in another order give a different hash and are not equal.
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + Arrays.hashCode(dictionaries);
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    AppianObjectListFacade other = (AppianObjectListFacade) obj;
    if (!Arrays.equals(dictionaries, other.dictionaries))
      return false;
    return true;
  }

  @Override
  public String toString() {
    return "AppianObjectListFacade [dictionaries=" + Arrays.toString(dictionaries) + "]";
  }
}
