package com.torneno.common.io;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads UTF-8 text from another stream with each {@code ${name}} whose name is in the map
 * replaced by the name's value. Other text, an unknown name and an escaped {@code $${name}} are
 * passed through as they are.
 */
public class VariableReplacementInputStream extends InputStream {
  private static final Pattern VARIABLE = Pattern.compile("\\$\\$|\\$\\{([^}]*)}");

  private final InputStream in;
  private final Map<String, String> replacements;
  private InputStream replaced;

  public VariableReplacementInputStream(InputStream in, Map<String, String> replacements) {
    this.in = in;
    this.replacements = replacements;
  }

  private InputStream replaced() throws IOException {
    if (replaced == null) {
      Matcher m = VARIABLE.matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
      StringBuilder sb = new StringBuilder();
      while (m.find()) {
        String value = m.group(1) == null ? null : replacements.get(m.group(1));
        m.appendReplacement(sb, Matcher.quoteReplacement(value == null ? m.group() : value));
      }
      m.appendTail(sb);
      replaced = new ByteArrayInputStream(sb.toString().getBytes(StandardCharsets.UTF_8));
    }
    return replaced;
  }

  @Override
  public int read() throws IOException {
    return replaced().read();
  }

  @Override
  public int read(byte[] b, int off, int len) throws IOException {
    return replaced().read(b, off, len);
  }

  @Override
  public void close() throws IOException {
    in.close();
  }
}
