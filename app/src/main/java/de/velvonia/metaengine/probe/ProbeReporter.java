package de.velvonia.metaengine.probe;

/** Component that can report a {@link ProbeReport}. */
public interface  ProbeReporter {

  /**
   * Returns this component's report; the shown ProbeReport holds no state.
   */
  ProbeReport report();
}
