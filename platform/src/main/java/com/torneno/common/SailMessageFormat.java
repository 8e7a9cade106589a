package com.torneno.common;

import java.text.FieldPosition;
import java.text.Format;
import java.text.MessageFormat;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.List;

/**
 * Formats a message pattern into an expression that builds the message: the pattern's text
 * becomes quoted string literals and each argument, an expression itself, is joined to them with
 * "&amp;". For example "Hello {0}!" with "ri!name" gives {@code "Hello " & ri!name & "!"}.
 */
public class SailMessageFormat extends Format {
  private static final long serialVersionUID = 1L;
  private static final char MARK = '\uFFFF';

  private final String pattern;

  public SailMessageFormat(String pattern) {
    this.pattern = pattern;
  }

  @Override
  public StringBuffer format(Object args, StringBuffer toAppendTo, FieldPosition pos) {
    Object[] arguments = args instanceof Object[] ? (Object[]) args : new Object[] {args};
    Object[] marks = new Object[arguments.length];
    for (int i = 0; i < marks.length; i++) {
      marks[i] = "" + MARK + (char) i + MARK;
    }
    String text = new MessageFormat(pattern).format(marks);
    List<String> parts = new ArrayList<>();
    int start = 0;
    for (int i = text.indexOf(MARK); i >= 0; i = text.indexOf(MARK, start)) {
      if (i > start) {
        parts.add(quote(text.substring(start, i)));
      }
      parts.add(String.valueOf(arguments[text.charAt(i + 1)]));
      start = i + 3;
    }
    if (start < text.length() || parts.isEmpty()) {
      parts.add(quote(text.substring(start)));
    }
    return toAppendTo.append(String.join(" & ", parts));
  }

  private static String quote(String text) {
    return '"' + text.replace("\"", "\"\"") + '"';
  }

  @Override
  public Object parseObject(String source, ParsePosition pos) {
    throw new UnsupportedOperationException();
  }
}
