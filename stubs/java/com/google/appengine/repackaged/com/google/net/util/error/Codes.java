// Stand-in for the util.error canonical codes: the codes that the service uses.
package com.google.appengine.repackaged.com.google.net.util.error;

public final class Codes {

  private Codes() {}

  /** Canonical error codes. */
  public enum Code {
    /**
     * Only eight codes are declared here, unlike the real Code enum, which also has OK, NOT_FOUND
     * and the other canonical codes.
     */
    INVALID_ARGUMENT,
    DEADLINE_EXCEEDED,
    PERMISSION_DENIED,
    RESOURCE_EXHAUSTED,
    FAILED_PRECONDITION,
    ABORTED,
    INTERNAL,
    UNAVAILABLE
  }
}
