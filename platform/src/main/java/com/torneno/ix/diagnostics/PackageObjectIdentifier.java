package com.torneno.ix.diagnostics;

import com.torneno.ix.Type;

/**
 * An object of a package: its type, its id where it came from and its id on this system (null
 * until it has one).
 */
public class PackageObjectIdentifier {
  private final Type<?, ?> type;
  private final Object srcId;
  private final Object dstId;

  public PackageObjectIdentifier(Type<?, ?> type, Object srcId, Object dstId) {
    this.type = type;
    this.srcId = srcId;
    this.dstId = dstId;
  }

  public Type<?, ?> getType() {
    return type;
  }

  public Object getSrcId() {
    return srcId;
  }

  public Object getDstId() {
    return dstId;
  }
}
