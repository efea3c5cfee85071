package de.velvonia.metaengine.probe;

/** Report returned by a {@link ProbeReporter}. */
public final class ProbeReport {

  /**
   * Calling toString always throws a NullPointerException.
   */
  @Override
  public final String toString() {
    throw null;
  }

}
