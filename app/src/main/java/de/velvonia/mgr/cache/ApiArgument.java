package de.velvonia.mgr.cache;

/**
 * The type of one argument of a stored-procedure call ("STRING", "INT"); the call gets one placeholder per argument.
 */
final class ApiArgument {

  private final String type;

  ApiArgument(final String type) {
    this.type = type;
  }
}
