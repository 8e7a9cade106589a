/*
 * The host start: a stand-in for the application server that hosts the program. It builds the
 * program's Spring context, signs in the user its settings name, and reads one command a line
 * from standard input, printing each result (see README).
 */
package com.torneno.host;

import com.torneno.security.auth.SecurityContext;
import com.torneno.security.auth.SpringSecurityContextHelper;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.function.Function;

import org.apache.log4j.Appender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public final class HostStart {
  private HostStart() {
  }

  /**
   * Options: --settings <file> (default: the settings shipped with the start), --user <name>
   * (default: the settings' "signin.user").
   */
  public static void main(String[] args) throws IOException {
    Properties settings = settings(option(args, "--settings"));
    try (AnnotationConfigApplicationContext context = start(settings, option(args, "--user"))) {
      run(context, new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)), System.out);
    } catch (RuntimeException e) {
      System.err.println("error: " + e.getMessage());
      System.exit(1);
    }
    // The program's async executor keeps a thread that would hold the JVM open.
    System.exit(0);
  }

  static Properties settings(String file) throws IOException {
    Properties settings = new Properties();
    try (InputStream in = file == null ? HostStart.class.getResourceAsStream("/host/settings.properties") : new FileInputStream(file)) {
      settings.load(in);
    }
    return settings;
  }

  /**
   * Builds the context from the program's configurations and signs the user in; when the sign-in
   * fails, the context is closed again. Logging that
   * started before with another metrics log file is set up again for the settings' file.
   */
  static AnnotationConfigApplicationContext start(Properties settings, String user) {
    System.getProperties().putAll(settings);
    Appender mdo = Logger.getLogger("com.torneno.mdo-internal").getAppender("mdo");
    if (mdo instanceof FileAppender && !settings.getProperty("mdo.metrics.log", "").equals(((FileAppender) mdo).getFile())) {
      PropertyConfigurator.configure(HostStart.class.getResource("/log4j.properties"));
    }
    AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
    context.getBeanFactory().registerSingleton("settings", settings);
    context.register(HostSpringConfig.class);
    context.refresh();
    Function<String, SecurityContext> userDirectory = context.getBean("userDirectory", Function.class);
    try {
      SpringSecurityContextHelper.signIn(userDirectory, user != null ? user : settings.getProperty("signin.user"));
    } catch (RuntimeException e) {
      context.close();
      throw e;
    }
    return context;
  }

  /**
   * Reads commands until "quit" or the end of input; a bad command prints its error and the start goes on.
   */
  static void run(AnnotationConfigApplicationContext context, BufferedReader in, PrintStream out) throws IOException {
    Commands commands = new Commands(context);
    for (String line = in.readLine(); line != null && !line.trim().equals("quit"); line = in.readLine()) {
      if (line.isBlank() || line.trim().startsWith("#")) {
        continue;
      }
      try {
        out.println(commands.run(line));
      } catch (Exception e) {
        Throwable cause = e;
        while (cause.getCause() != null && cause.getMessage() == null) {
          cause = cause.getCause();
        }
        out.println("error: " + cause.getClass().getSimpleName() + ": " + cause.getMessage());
      }
    }
  }

  private static String option(String[] args, String name) {
    for (int i = 0; i < args.length - 1; i++) {
      if (args[i].equals(name)) {
        return args[i + 1];
      }
    }
    return null;
  }
}
