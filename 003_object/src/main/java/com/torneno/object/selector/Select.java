/*
 * Turns label/value records held in expression values into a list of selectors, and runs one
 * selector to fill a SelectTransform. Parsing goes through the static getSelector overloads. The
 * Value overload peels variants and arrays down to FieldAddressable records. The record overload
 * dispatches on each record's "label" field and recurses for "union" and "intersection".
 * performSelectTransform gives a new SelectTransform an empty TreeSet ordered by RefComparator,
 * then calls the subclass's performSelection to fill it. Selectors order among themselves by
 * getCost.
 */
package com.torneno.object.selector;

import com.torneno.core.data.DefaultSession;
import com.torneno.core.data.Dictionary;
import com.torneno.core.data.FieldAddressable;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.object.SelectTransform;
import com.torneno.type.refs.Ref;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * compareTo sorts cheaper selectors first. The base getCost returns 0, so two selectors that don't
 * override it compare equal.
 */
public abstract class Select implements Comparable {

    /**
     * RefComparator has no fields, so one instance can order every set that newReferences creates.
     */
    private static final RefComparator refComparator = new RefComparator();

    /**
     * Each Value adds zero or more selectors, and the result keeps argument order. A value whose
     * payload is not a variant, an array or a record adds nothing.
     */
    public static List<Select> getSelector(Value... labelValues) {
        List<Select> selects = new ArrayList<Select>();

        for (Value value : labelValues) {
            addSelector(selects, value.getValue());
        }

        return selects;
    }

    /**
     * Variants are peeled one layer at a time, arrays are walked in order, and records are parsed
     * by the record overload. Anything else, null included, is dropped without error.
     */
    private static void addSelector(List<Select> selects, Object v) {
        // unwrap nested variants
        while (v instanceof Variant) {
            v = ((Variant)v).getValue();
        }

        if (v instanceof Object[]) {
            Object[] objects = (Object[])v;
            for (Object o : objects) {
                addSelector(selects, o);
            }
        } else if (v instanceof FieldAddressable) {
            selects.addAll(getSelector((FieldAddressable)v));
        }
    }

    /**
     * Simplifies Value v by recursively descending into arrays of values
     * and recording only non-null scalar values into results.
     */
    private static void simplifyToNonNullScalars(Value v, List<Value> results) {
        // A missing Value and a null-valued Value both add nothing to results.
        if (v == null || v.isNull()) {
            return;
        }

        // A Value that wraps another Value is unwrapped first, so nested wrappers end at their
        // innermost value.
        if (v.getValue() instanceof Value) {
            simplifyToNonNullScalars((Value) v.getValue(), results);
        } else if (v.getType().isListType() && v.getValue() instanceof Object[]) {
            // Raw list elements are rewrapped with the list's element type, so callers can still
            // read their type. For example, an integer list [3, null, 5] yields two Values, 3 and
            // 5.
            Type scalarType = v.getType().typeOf();
            for (Object o : (Object[]) v.getValue()) {
                if (o instanceof Value) {
                    simplifyToNonNullScalars((Value) o, results);
                } else if (o != null) {
                    results.add(scalarType.valueOf(o));
                }
            }

        } else {
            // Non-list values, and lists whose payload is not an Object[], are recorded as they
            // are.
            results.add(v);
        }
    }

    /**
     * Simplifies Value v by recursively descending into arrays of values
     * and recording only non-null scalar values into a list which is then returned.
     * @param v The Value we want to unravel.
     * @return A list of Scalar Values with non-null values contained in the original complex type.
     */
    private static List<Value> getNonNullScalars(Value v) {
        List<Value> results = new ArrayList<Value>();
        simplifyToNonNullScalars(v, results);
        return results;
    }

    /**
     * Each record must carry "label" and "value" fields; a missing field fails at the toString
     * call. An unknown label adds nothing.
     */
    public static List<Select> getSelector(FieldAddressable... labelValues) {
        List<Select> selects = new ArrayList<Select>();

        for (FieldAddressable record : labelValues) {
            Value labelValue = (Value)record.getValue("label");
            Value valueValue = (Value)record.getValue("value");

            String label = labelValue.toString();

            if ("union".equals(label)) {
                // For union and intersection, the value field is parsed again through the Value
                // overload, so nested records become child selectors.
                selects.add(new SelectUnion(getSelector(valueValue)));
            } else if ("intersection".equals(label)) {
                selects.add(new SelectIntersection(getSelector(valueValue)));
            } else if ("type".equals(label)) {
                Object check = valueValue.getValue();

                if (check != null) {
                    // The "type" payload is treated as a Variant array. Each element is cast to a
                    // type, giving one SelectType per element.
                    for (Variant v : (Variant[])check) {
                        selects.add(new SelectType(Type.TYPE.cast((Value)v, null).getValue()));
                    }
                }
            } else if ("contents".equals(label)) {
                // Integers become id selectors and Strings become uuid selectors, both using the
                // value's own long type. Anything else, such as a dictionary, goes to
                // SelectContents(Value).
                List<Value> values = getNonNullScalars(valueValue);
                for (Value v:values){
                    if (v.getValue() instanceof Integer) {
                        Integer id = (Integer) v.getValue();
                        selects.add(new SelectContents(v.getLongType(), (id != null)?(long)id:null));
                    } else if (v.getValue() instanceof String){
                        String uuid = (String) v.getValue();
                        selects.add(new SelectContents(v.getLongType(), uuid));
                    } else {
                        selects.add(new SelectContents(v));
                    }
                }
            } else if ("versions".equals(label)) {
                // Same mapping as "contents", but it builds SelectVersions.
                List<Value> values = getNonNullScalars(valueValue);
                for (Value v:values){
                    if (v.getValue() instanceof Integer) {
                        Integer id = (Integer) v.getValue();
                        selects.add(new SelectVersions(v.getLongType(), (id != null)?(long)id:null));
                    } else if (v.getValue() instanceof String){
                        String uuid = (String) v.getValue();
                        selects.add(new SelectVersions(v.getLongType(), uuid));
                    } else {
                        selects.add(new SelectVersions(v));
                    }
                }
            } else if ("id".equals(label)) { // @fn "id" Return objects with the specified ids.
                // A null payload yields no id selectors at all.
                Object check = valueValue.getValue();

                if (check != null) {
                    List<Value> list = new ArrayList<Value>();
                    for (Variant v : (Variant[])check) {
                        simplifyToNonNullScalars((Value) v, list);
                    }

                    for (Value v : list) {
                        Long id = null;
                        String uuid = null;
                        // The type id defaults to the value's own type. For example, an Integer 42
                        // gives SelectId(thatTypeId, 42, null).
                        Long typeId = v.getLongType();
                        if (v.getValue() instanceof Integer) {
                            id = ((Integer)v.getValue()).longValue();
                        } else if (v.getValue() instanceof String){
                            uuid = (String) v.getValue();
                        } else if (v.getValue() instanceof Dictionary){
                            // For a dictionary, id and type come from its "id" and "type" fields.
                            // The type name is resolved through Type.getType, and its type id
                            // replaces the value's own.
                            id = (Long) ((Integer)Type.INTEGER.castStorage(((Dictionary)v.getValue()).getValue("id"), null)).longValue();
                            String qName = (String) Type.STRING.castStorage(((Dictionary)v.getValue()).getValue("type"), null);
                            Type type = Type.getType(qName);
                            typeId = type.getTypeId();
                        }

                        // A value that is not an Integer, String or Dictionary yields a SelectId
                        // whose id and uuid are both null.
                        selects.add(new SelectId(typeId, id, uuid));
                    }
                }
            } else if ("uuid".equals(label)) {
                // Each uuid entry must be a dictionary with "uuid" and "type" fields; anything
                // else throws below.
                Variant[] valueVariants = (Variant[])valueValue.getValue();
                for (Variant valueVariant : valueVariants) {
                    Object value = valueVariant.getValue();

                    // A bare uuid without a type is rejected; content lookups by uuid go through SelectContents
                    if (!(value instanceof Dictionary)) {
                        throw new IllegalArgumentException("uuid parameter must be a dictionary that specifies uuid string and type");
                    }
                    Dictionary uuidAndTypeDictionary = (Dictionary) value;
                    String uuid = (String) uuidAndTypeDictionary.getValue("uuid").getValue();
                    // cast the type to make sure it is an actual type object
                    Variant typeVariant = (Variant) uuidAndTypeDictionary.getValue("type");
                    // The type is cast through the default session, so the selector gets a
                    // resolved Type and can take its type id.
                    Type type = (Type) Type.TYPE.castStorage((Value) typeVariant, DefaultSession.getDefaultSession());
                    selects.add(new SelectId(type.getTypeId(), null, uuid));
                }
            }
        }

        return selects;
    }

    /**
     * Each call returns a new empty set. Refs that RefComparator rates as 0 (same class, same id)
     * are kept only once.
     */
    public TreeSet<Ref<?, ?>> newReferences() {
        return new TreeSet<Ref<?, ?>>(refComparator);
    }

    public abstract void performSelection(SelectTransform selectTransform);

    /**
     * The set starts empty, performSelection fills it or adds transforms, and then the transform
     * is returned.
     */
    public SelectTransform performSelectTransform(SelectContext selectContext) {
        SelectTransform selectTransform = new SelectTransform(selectContext, newReferences());
        performSelection(selectTransform);
        return selectTransform;
    }

    double getCost() {
        return 0.0;
    }

    double getSpecificity() {
        return 0.0;
    }

    @Override
    public int compareTo(Object o) {
        if (!(o instanceof Select)) {
            return -1;
        }

        Select other = (Select)o;

        // Only the sign of the difference is used. For example, costs 1.5 and 2.0 give -0.5, which
        // returns -1.
        double difference = this.getCost() - other.getCost();

        if (difference < 0.0) {
            return -1;
        } else if (difference > 0.0) {
            return 1;
        } else {
            return 0;
        }
    }

}
