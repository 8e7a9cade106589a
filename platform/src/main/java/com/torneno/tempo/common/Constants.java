package com.torneno.tempo.common;

/**
 * Constants of the Tempo interface.
 */
public final class Constants {
  private Constants() {
  }

  /**
   * Keys of the URI templates that Tempo links are expanded from.
   */
  public enum UriTemplateKeys {
    TEMPO_REPORT_TEMPLATE("tempoReport");

    private final String key;

    UriTemplateKeys(String key) {
      this.key = key;
    }

    public String getKey() {
      return key;
    }
  }
}
