package com.torneno.record.domain;

/**
 * Reads and builds the security flags of a record type.
 */
public final class RecordTypeSecurity {
  private RecordTypeSecurity() {
  }

  /**
   * The security flags, each one bit.
   */
  public enum RecordTypeSecurityFlags {
    PUBLIC(1);

    private final short mask;

    RecordTypeSecurityFlags(int mask) {
      this.mask = (short) mask;
    }
  }

  public static boolean isSupported(RecordTypeSecurityFlags flag, short security) {
    return (security & flag.mask) != 0;
  }

  public static Builder builder(short security) {
    return new Builder(security);
  }

  /**
   * Changes flags of a security value.
   */
  public static final class Builder {
    private short security;

    private Builder(short security) {
      this.security = security;
    }

    public Builder setPublic(boolean isPublic) {
      short mask = RecordTypeSecurityFlags.PUBLIC.mask;
      security = (short) (isPublic ? security | mask : security & ~mask);
      return this;
    }

    public short build() {
      return security;
    }
  }
}
