package com.taltevik.jcq.common.trace;

public enum TraceType {
  // Producer trace
  PRODUCE((byte) 0),

  /**
   * consumer before invoke message listener
   */
  BEFORE_CONSUME((byte) 1),

  /**
   * consumer after invoke message listener
   */
  AFTER_CONSUME((byte) 2);

  private byte code;

  TraceType(byte code) {
    this.code = code;
  }

  public byte getCode() {
    return code;
  }

  /**
   * Maps a code from the first field of a trace line back to its type. Returns null when no type
   * has that code.
   */
  public static TraceType valueOf(byte code) {
    for (TraceType traceType : values()) {
      if (traceType.getCode() == code) {
        return traceType;
      }
    }
    return null;
  }
}
