/*
 * Part of the host start (a stand-in for the application server that hosts the program): turns
 * the JSON literals typed at the start into the value model's Values, and Values into text.
 */
package com.torneno.host;

import com.torneno.core.data.Dictionary;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.data.Record;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * JSON to Value: an object becomes a Dictionary (or, with a "#type" key naming a record type, a
 * record of that type; naming another type, its "value" cast to that type), an array a list of Any Type, a string Text (but "type!Name" the type of
 * that name), a whole number an Integer, a decimal a Decimal, true and false a Boolean, null the
 * null value.
 */
final class JsonValues {
  private final String text;
  private int pos;

  private JsonValues(String text) {
    this.text = text;
  }

  /**
   * Reads the JSON literals of a line, one after another.
   */
  static List<Value> parseAll(String line) {
    JsonValues parser = new JsonValues(line);
    List<Value> values = new ArrayList<>();
    while (parser.skipSpace() < line.length()) {
      values.add(parser.value());
    }
    return values;
  }

  private int skipSpace() {
    while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
      pos++;
    }
    return pos;
  }

  private Value value() {
    skipSpace();
    if (pos >= text.length()) {
      throw new IllegalArgumentException("A value is missing at the end");
    }
    char c = text.charAt(pos);
    if (c == '{') {
      Map<String, Value> map = new LinkedHashMap<>();
      pos++;
      while (skipSpace() < text.length() && text.charAt(pos) != '}') {
        String key = string();
        expect(':');
        map.put(key, value());
        if (skipSpace() < text.length() && text.charAt(pos) == ',') {
          pos++;
        }
      }
      expect('}');
      Value recordType = map.remove("#type");
      Value<Dictionary> dictionary = Type.DICTIONARY.valueOf(new Dictionary(map));
      if (recordType == null) {
        return dictionary;
      }
      Type<?> type = namedType((String) recordType.getValue());
      return type.cast(type.isRecordType() ? dictionary : map.get("value"), null);
    }
    if (c == '[') {
      List<Variant> list = new ArrayList<>();
      pos++;
      while (skipSpace() < text.length() && text.charAt(pos) != ']') {
        list.add(Variant.toVariant(value()));
        if (skipSpace() < text.length() && text.charAt(pos) == ',') {
          pos++;
        }
      }
      expect(']');
      return Type.LIST_OF_VARIANT.valueOf(list.toArray(new Variant[0]));
    }
    if (c == '"') {
      String s = string();
      if (s.startsWith("type!")) {
        return Type.TYPE.valueOf(namedType(s.substring(5)));
      }
      return Type.STRING.valueOf(s);
    }
    int start = pos;
    while (pos < text.length() && ",:]} \t".indexOf(text.charAt(pos)) < 0) {
      pos++;
    }
    String word = text.substring(start, pos);
    switch (word) {
      case "true":
        return Type.BOOLEAN.valueOf(Type.BOOLEAN_TRUE);
      case "false":
        return Type.BOOLEAN.valueOf(Type.BOOLEAN_FALSE);
      case "null":
        return Type.NULL.nullValue();
      default:
        try {
          return word.matches("-?\\d+") ? Type.INTEGER.valueOf(Integer.valueOf(word)) : Type.DOUBLE.valueOf(Double.valueOf(word));
        } catch (NumberFormatException e) {
          throw new IllegalArgumentException("Not a JSON literal: " + word);
        }
    }
  }

  private static Type<?> namedType(String name) {
    Type<?> type = Type.getType(name);
    if (type == null) {
      try {
        // a system data type registers itself when its class loads
        Class.forName("com.torneno.type.cdt." + name);
        type = Type.getType(name);
      } catch (ClassNotFoundException e) {
        // nor a system data type
      }
    }
    if (type == null) {
      throw new IllegalArgumentException("No type named " + name);
    }
    return type;
  }

  private String string() {
    expect('"');
    StringBuilder sb = new StringBuilder();
    while (pos < text.length() && text.charAt(pos) != '"') {
      char c = text.charAt(pos++);
      if (c == '\\' && pos < text.length()) {
        char e = text.charAt(pos++);
        c = e == 'n' ? '\n' : e == 't' ? '\t' : e == 'u' ? (char) Integer.parseInt(text.substring(pos, pos += 4), 16) : e;
      }
      sb.append(c);
    }
    expect('"');
    return sb.toString();
  }

  private void expect(char c) {
    if (skipSpace() >= text.length() || text.charAt(pos) != c) {
      throw new IllegalArgumentException("Expected '" + c + "' at position " + (pos + 1) + " of: " + text);
    }
    pos++;
  }

  /**
   * A readable text form: dictionaries and records as {key: value}, lists as [a, b], types by name.
   */
  static String format(Object v) {
    if (v instanceof Value) {
      Value<?> value = ((Value<?>) v).getRuntimeValue();
      return value.isNull() ? "null" : format(value.getValue());
    }
    if (v instanceof ImmutableDictionary) {
      ImmutableDictionary d = (ImmutableDictionary) v;
      StringBuilder sb = new StringBuilder(v instanceof Record ? ((Record) v).getType().getName() : "").append('{');
      String[] keys = d.getKeys();
      Value[] values = d.getValues();
      for (int i = 0; i < keys.length; i++) {
        sb.append(i == 0 ? "" : ", ").append(keys[i]).append(": ").append(format(values[i]));
      }
      return sb.append('}').toString();
    }
    if (v != null && v.getClass().isArray()) {
      StringBuilder sb = new StringBuilder("[");
      for (int i = 0; i < Array.getLength(v); i++) {
        sb.append(i == 0 ? "" : ", ").append(format(Array.get(v, i)));
      }
      return sb.append(']').toString();
    }
    if (v instanceof String) {
      return "\"" + v + "\"";
    }
    return String.valueOf(v);
  }
}
