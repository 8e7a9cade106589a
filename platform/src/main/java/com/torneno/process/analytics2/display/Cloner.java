/*
 * Deep-copies an object by serializing it into memory and reading it back. Every object reachable
 * from the source must be serializable.
 */
package com.torneno.process.analytics2.display;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Makes deep copies of serializable report objects.
 */
public final class Cloner {
  /**
   * Private, so the class is used only through its static method.
   */
  private Cloner() {
  }

  public static Object clone(Object source) {
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      // The output stream is closed before the bytes are taken, which flushes its buffer so the
      // copy is complete.
      try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
        out.writeObject(source);
      }
      try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
        return in.readObject();
      }
    } catch (IOException | ClassNotFoundException e) {
      // A serialization failure or an unknown class on reading becomes an unchecked
      // IllegalArgumentException that keeps the cause.
      throw new IllegalArgumentException("Cannot copy " + source, e);
    }
  }
}
