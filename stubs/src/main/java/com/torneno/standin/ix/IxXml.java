/*
 * Stand-in for the import/export engine's object serializer: writes an object held by an engine,
 * field by field, as XML text, and reads it back into an object of the same classes.
 */
package com.torneno.standin.ix;

import com.torneno.core.expr.portable.Type;
import com.google.common.primitives.Primitives;

import java.io.StringReader;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.persistence.Id;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Object graph to XML and back: objects by their fields, JDK values by their text, types by id,
 * constants by name, shared objects by reference.
 */
final class IxXml {
  private static final Logger LOG = Logger.getLogger(IxXml.class);
  private static final Object UNSAFE;
  private static final Method ALLOCATE;

  static {
    try {
      Field f = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
      f.setAccessible(true);
      UNSAFE = f.get(null);
      ALLOCATE = f.getType().getMethod("allocateInstance", Class.class);
    } catch (ReflectiveOperationException e) {
      throw new ExceptionInInitializerError(e);
    }
  }

  private IxXml() {
  }

  static String write(Object o) {
    StringBuilder sb = new StringBuilder();
    write(o, null, sb, new IdentityHashMap<>());
    return sb.toString();
  }

  static Element parse(String xml) throws Exception {
    DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
    f.setExpandEntityReferences(false);
    return f.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
  }

  /** Reads an element written by {@link #write}; with {@code dropIds}, fields marked as JPA ids stay unset. */
  static Object read(Element e, boolean dropIds) throws Exception {
    return new Reader(dropIds).read(e);
  }

  /** Sets each field that the parameters name as "<uuid>.<field>" to the value of its text. */
  static void customize(Object o, String uuid, Properties parameters) throws Exception {
    for (Field f : fields(o.getClass())) {
      String text = parameters.getProperty(uuid + "." + f.getName());
      if (text != null) {
        f.set(o, Reader.value(Primitives.wrap(f.getType()), text));
      }
    }
  }

  static List<Element> children(Element e) {
    List<Element> list = new ArrayList<>();
    for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n instanceof Element) {
        list.add((Element) n);
      }
    }
    return list;
  }

  static String esc(Object s) {
    return String.valueOf(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

  private static void write(Object o, String field, StringBuilder sb, Map<Object, Integer> seen) {
    String f = field == null ? "" : " f=\"" + field + "\"";
    if (o == null) {
      sb.append("<n").append(f).append("/>");
      return;
    }
    Class<?> c = o.getClass();
    if (o instanceof Enum) {
      sb.append("<e c=\"").append(((Enum<?>) o).getDeclaringClass().getName()).append('"').append(f).append('>')
        .append(((Enum<?>) o).name()).append("</e>");
      return;
    }
    if (o instanceof Type) {
      sb.append("<t").append(f).append('>').append(((Type<?>) o).getTypeId()).append("</t>");
      return;
    }
    String constant = constant(o);
    if (constant != null) {
      sb.append("<k c=\"").append(c.getName()).append('"').append(f).append('>').append(constant).append("</k>");
      return;
    }
    if (isJdk(c) && !c.isArray() && !(o instanceof Collection) && !(o instanceof Map)) {
      String text = o instanceof Date ? String.valueOf(((Date) o).getTime())
        : o instanceof Locale ? ((Locale) o).toLanguageTag() : o instanceof Class ? ((Class<?>) o).getName() : o.toString();
      sb.append("<v c=\"").append(c.getName()).append('"').append(f).append('>').append(esc(text)).append("</v>");
      return;
    }
    Integer ref = seen.get(o);
    if (ref != null) {
      sb.append("<r i=\"").append(ref).append('"').append(f).append("/>");
      return;
    }
    seen.put(o, seen.size());
    String tag = c.isArray() ? "a" : o instanceof Collection ? "l" : o instanceof Map ? "m" : "o";
    String cls = c.isArray() ? c.getComponentType().getName() : c.getName();
    sb.append('<').append(tag).append(" c=\"").append(cls).append("\" i=\"").append(seen.get(o)).append('"')
      .append(f).append('>');
    if (c.isArray()) {
      for (int i = 0; i < Array.getLength(o); i++) {
        write(Array.get(o, i), null, sb, seen);
      }
    } else if (o instanceof Collection) {
      ((Collection<?>) o).forEach(x -> write(x, null, sb, seen));
    } else if (o instanceof Map) {
      ((Map<?, ?>) o).forEach((k, v) -> {
        write(k, null, sb, seen);
        write(v, null, sb, seen);
      });
    } else {
      for (Field fd : fields(c)) {
        try {
          write(fd.get(o), fd.getName(), sb, seen);
        } catch (IllegalAccessException e) {
          throw new IllegalStateException(e);
        }
      }
    }
    sb.append("</").append(tag).append('>');
  }

  /** The name of the static final field of the object's class that holds the object, if any. */
  private static String constant(Object o) {
    if (isJdk(o.getClass())) {
      return null;
    }
    for (Field f : o.getClass().getDeclaredFields()) {
      try {
        if (Modifier.isStatic(f.getModifiers()) && Modifier.isFinal(f.getModifiers()) && f.trySetAccessible()
          && f.get(null) == o) {
          return f.getName();
        }
      } catch (IllegalAccessException e) {
        LOG.trace(e);
      }
    }
    return null;
  }

  private static boolean isJdk(Class<?> c) {
    return c.isPrimitive() || c.getName().startsWith("java.") || c.getName().startsWith("javax.");
  }

  private static List<Field> fields(Class<?> c) {
    List<Field> fields = new ArrayList<>();
    for (; c != null && c != Object.class; c = c.getSuperclass()) {
      for (Field f : c.getDeclaredFields()) {
        if ((f.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) == 0 && !f.isSynthetic()) {
          f.setAccessible(true);
          fields.add(f);
        }
      }
    }
    return fields;
  }

  /**
   * Reads one element tree, keeping each shared object once.
   */
  private static final class Reader {
    private final boolean dropIds;
    private final Map<String, Object> refs = new HashMap<>();

    Reader(boolean dropIds) {
      this.dropIds = dropIds;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    Object read(Element e) throws Exception {
      String tag = e.getTagName();
      String text = e.getTextContent();
      if ("n".equals(tag)) {
        return null;
      }
      if ("r".equals(tag)) {
        return refs.get(e.getAttribute("i"));
      }
      if ("t".equals(tag)) {
        return Type.getType(Long.valueOf(text));
      }
      Class<?> c = primitive(e.getAttribute("c"));
      if ("e".equals(tag)) {
        return Enum.valueOf((Class<Enum>) c, text);
      }
      if ("v".equals(tag)) {
        return value(c, text);
      }
      if ("k".equals(tag)) {
        Field f = c.getDeclaredField(text);
        f.setAccessible(true);
        return f.get(null);
      }
      List<Element> kids = children(e);
      Object o;
      if ("a".equals(tag)) {
        o = Array.newInstance(c, kids.size());
        refs.put(e.getAttribute("i"), o);
        for (int i = 0; i < kids.size(); i++) {
          Array.set(o, i, read(kids.get(i)));
        }
      } else if ("l".equals(tag)) {
        Collection<Object> col = (Collection<Object>) jdkInstance(c, SortedSet.class.isAssignableFrom(c) ? TreeSet.class
          : Set.class.isAssignableFrom(c) ? LinkedHashSet.class : ArrayList.class);
        o = col;
        refs.put(e.getAttribute("i"), o);
        for (Element k : kids) {
          col.add(read(k));
        }
      } else if ("m".equals(tag)) {
        Map<Object, Object> map = (Map<Object, Object>) jdkInstance(c, LinkedHashMap.class);
        o = map;
        refs.put(e.getAttribute("i"), o);
        for (int i = 0; i + 1 < kids.size(); i += 2) {
          map.put(read(kids.get(i)), read(kids.get(i + 1)));
        }
      } else {
        o = instance(c);
        refs.put(e.getAttribute("i"), o);
        Map<String, Field> byName = new HashMap<>();
        fields(c).forEach(f -> byName.putIfAbsent(f.getName(), f));
        for (Element k : kids) {
          Field f = byName.get(k.getAttribute("f"));
          if (f != null && !(dropIds && f.isAnnotationPresent(Id.class))) {
            f.set(o, fit(read(k), f.getType()));
          }
        }
      }
      return o;
    }

    private static Object fit(Object v, Class<?> type) throws Exception {
      if (v == null || type.isPrimitive() || type.isInstance(v)) {
        return v;
      }
      Method copyOf = type.getMethod("copyOf", v instanceof Map ? Map.class : Collection.class);
      return copyOf.invoke(null, v);
    }

    private static Object jdkInstance(Class<?> c, Class<?> fallback) throws Exception {
      if (c.getName().startsWith("java.util.")) {
        try {
          return c.getConstructor().newInstance();
        } catch (NoSuchMethodException | IllegalAccessException e) {
          LOG.debug("No public constructor for " + c + ", using " + fallback);
        }
      }
      return fallback.getConstructor().newInstance();
    }

    private static Object instance(Class<?> c) throws Exception {
      try {
        Constructor<?> k = c.getDeclaredConstructor();
        k.setAccessible(true);
        return k.newInstance();
      } catch (NoSuchMethodException e) {
        return ALLOCATE.invoke(UNSAFE, c);
      }
    }

    private static Class<?> primitive(String name) throws ClassNotFoundException {
      switch (name) {
        case "int": return int.class;
        case "long": return long.class;
        case "boolean": return boolean.class;
        case "double": return double.class;
        case "float": return float.class;
        case "short": return short.class;
        case "byte": return byte.class;
        case "char": return char.class;
        default: return Class.forName(name, false, IxXml.class.getClassLoader());
      }
    }

    private static Object value(Class<?> c, String text) throws Exception {
      if (c == String.class) {
        return text;
      }
      if (Date.class.isAssignableFrom(c)) {
        return c.getConstructor(long.class).newInstance(Long.parseLong(text));
      }
      if (c == Locale.class) {
        return Locale.forLanguageTag(text);
      }
      if (c == Class.class) {
        return primitive(text);
      }
      if (c == Character.class) {
        return text.charAt(0);
      }
      for (String name : new String[] {"valueOf", "parse"}) {
        for (Class<?> arg : new Class<?>[] {String.class, CharSequence.class}) {
          try {
            return c.getMethod(name, arg).invoke(null, text);
          } catch (NoSuchMethodException ignored) {
            // try the next factory
          }
        }
      }
      return c.getConstructor(String.class).newInstance(text);
    }
  }
}
