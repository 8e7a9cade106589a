/*
 * Picks a random six-character url stub by loading the stubs of all UI containers once, then
 * drawing again until the draw is not among them.
 */
package com.torneno.uicontainer.service;

import com.torneno.uicontainer.UiContainer;

import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * Makes url stubs that no UI container uses yet.
 */
public class UiContainerUniqueUrlStubGenerator {
  private static final int STUB_LENGTH = 6;

  private final UiContainerService uiContainerService;

  public UiContainerUniqueUrlStubGenerator(UiContainerService uiContainerService) {
    this.uiContainerService = uiContainerService;
  }

  public String generateUniqueUrlStub() {
    // Every container of every kind is loaded each call, and a null stub only adds null to the
    // set, which no draw equals.
    Set<String> taken = uiContainerService.getAll().stream().map(UiContainer::getUrlStub).collect(Collectors.toSet());
    String stub;
    do {
      // A random UUID string starts with eight hex digits, so the six-character prefix is always
      // lowercase hex.
      stub = UUID.randomUUID().toString().substring(0, STUB_LENGTH);
    } while (taken.contains(stub));
    return stub;
  }
}
