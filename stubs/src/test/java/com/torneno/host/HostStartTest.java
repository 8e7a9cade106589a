package com.torneno.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class HostStartTest {

  @Test
  void exampleSessionCreatesListsReadsAndDeletesARule() throws Exception {
    String[] out = run(
      "action null {\"name\":\"create\",\"type\":\"type!RulesFolder\",\"value\":{\"name\":\"My Rules\",\"description\":\"demo\",\"parent\":null}}",
      "action null {\"name\":\"create\",\"type\":\"type!ContentRule\",\"value\":{\"name\":\"addOne\",\"description\":\"adds one\","
        + "\"parentId\":5,\"expression\":\"ri!x + 1\",\"preferredEditor\":\"\",\"inputs\":[{\"name\":\"x\",\"typeId\":1}]}}",
      "select [{\"label\":\"contents\",\"value\":[{\"id\":{\"#type\":\"RulesFolder\",\"value\":5}}]}]",
      "select [{\"label\":\"id\",\"value\":[{\"#type\":\"FreeformRule\",\"value\":6}]}] {\"properties\":[\"name\",\"description\"]}",
      "action [{\"label\":\"type\",\"value\":[39]}] {\"name\":\"delete\"}",
      "select [{\"label\":\"type\",\"value\":[39]}]",
      "bogus command");
    assertEquals("{success: 1, value: 5, error: null}", out[0]);
    assertEquals("{success: 1, value: 6, error: null}", out[1]);
    assertEquals("1 available, 1 shown", out[2]);
    assertTrue(out[3].contains("name: \"addOne\""), out[3]);
    assertEquals("{name: \"addOne\", description: \"adds one\"}", out[5]);
    assertTrue(out[6].startsWith("{numObjects: 1, numDeleted: 1, numErrors: 0"), out[6]);
    assertEquals("0 available, 0 shown", out[7]);
    assertTrue(out[8].startsWith("error: IllegalArgumentException: Unknown command: bogus"), out[8]);
  }

  static String[] run(String... lines) throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (AnnotationConfigApplicationContext context = HostStart.start(HostStart.settings(null), null)) {
      HostStart.run(context, new BufferedReader(new StringReader(String.join("\n", lines))),
        new PrintStream(bytes, true, StandardCharsets.UTF_8));
    }
    return bytes.toString(StandardCharsets.UTF_8).split("\n");
  }
}
