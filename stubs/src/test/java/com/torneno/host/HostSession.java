package com.torneno.host;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * A started program for tests: the context the host start builds, and its commands run as the
 * start runs them.
 */
public final class HostSession implements AutoCloseable {
  private final AnnotationConfigApplicationContext context;

  private HostSession(AnnotationConfigApplicationContext context) {
    this.context = context;
  }

  /**
   * Starts with the shipped settings, changed by the given key=value pairs, signed in as the
   * settings' user.
   */
  public static HostSession start(String... settingChanges) throws Exception {
    Properties settings = HostStart.settings(null);
    for (String change : settingChanges) {
      settings.setProperty(change.substring(0, change.indexOf('=')), change.substring(change.indexOf('=') + 1));
    }
    return new HostSession(HostStart.start(settings, null));
  }

  /**
   * Runs one command line and returns what the start prints for it, without the last line break.
   */
  public String run(String line) throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    HostStart.run(context, new BufferedReader(new StringReader(line)), new PrintStream(bytes, true, StandardCharsets.UTF_8));
    return bytes.toString(StandardCharsets.UTF_8).stripTrailing();
  }

  /**
   * The value of a successful action's result, e.g. the new object's id.
   */
  public static String value(String actionResult) {
    Matcher m = Pattern.compile("^\\{success: 1, value: (.*), error: null\\}$", Pattern.DOTALL).matcher(actionResult);
    if (!m.matches()) {
      throw new AssertionError("Not a successful action: " + actionResult);
    }
    return m.group(1);
  }

  public <T> T bean(Class<T> type) {
    return context.getBean(type);
  }

  @Override
  public void close() {
    context.close();
  }
}
