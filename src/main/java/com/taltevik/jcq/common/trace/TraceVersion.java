/*
 * Lists trace format versions, each carrying a one-byte code.
 */
package com.taltevik.jcq.common.trace;

public enum TraceVersion {
  V1((byte) 0);

  private byte code;

  TraceVersion(byte code) {
    this.code = code;
  }

  public byte getCode() {
    return code;
  }

}
