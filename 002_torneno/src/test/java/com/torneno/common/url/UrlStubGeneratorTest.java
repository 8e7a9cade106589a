/*
 * Shows how UrlStubGenerator builds hyphenated stubs. It lower-cases the text, turns runs of
 * spaces and punctuation into one hyphen, and trims the ends. The default length limit is 30 and a
 * limit can be passed in; null input gives null.
 */
package com.torneno.common.url;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class UrlStubGeneratorTest {
  private final UrlStubGenerator generator = new UrlStubGenerator();

  @Test
  void hyphenatesLowercasesTrimsAndTruncates() {
    assertEquals("hello-world", generator.generateHyphenatedUrlStub(" Hello, World! "));
    // With an explicit limit of 5, "ABCDEFG" becomes "abcde".
    assertEquals("abcde", generator.generateHyphenatedUrlStub("ABCDEFG", 5));
    assertEquals(30, generator.generateHyphenatedUrlStub("x".repeat(40)).length());
    assertNull(generator.generateHyphenatedUrlStub(null));
  }
}
