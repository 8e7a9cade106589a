package com.torneno.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class HostStartTest {

  @Test
  void exampleSessionCreatesListsReadsAndDeletesARule() throws Exception {
    try (HostSession session = HostSession.start()) {
      String folder = HostSession.value(session.run("action null {\"name\":\"create\",\"type\":\"type!RulesFolder\","
        + "\"value\":{\"name\":\"My Rules\",\"description\":\"demo\",\"parent\":null}}"));
      String rule = HostSession.value(session.run("action null {\"name\":\"create\",\"type\":\"type!ContentRule\",\"value\":"
        + "{\"name\":\"addOne\",\"description\":\"adds one\",\"parentId\":" + folder + ",\"expression\":\"ri!x + 1\","
        + "\"preferredEditor\":\"\",\"inputs\":[{\"name\":\"x\",\"typeId\":1}]}}"));
      String contents = session.run("select [{\"label\":\"contents\",\"value\":[{\"id\":{\"#type\":\"RulesFolder\",\"value\":" + folder + "}}]}]");
      assertTrue(contents.startsWith("1 available, 1 shown\n{id: " + rule + ", "), contents);
      assertEquals("1 available, 1 shown\n{name: \"addOne\", description: \"adds one\"}",
        session.run("select [{\"label\":\"id\",\"value\":[{\"#type\":\"FreeformRule\",\"value\":" + rule + "}]}] {\"properties\":[\"name\",\"description\"]}"));
      assertTrue(session.run("action [{\"label\":\"type\",\"value\":[39]}] {\"name\":\"delete\"}")
        .startsWith("{numObjects: 1, numDeleted: 1, numErrors: 0"));
      assertEquals("0 available, 0 shown", session.run("select [{\"label\":\"type\",\"value\":[39]}]"));
      assertTrue(session.run("bogus command").startsWith("error: IllegalArgumentException: Unknown command: bogus"));
    }
  }
}
