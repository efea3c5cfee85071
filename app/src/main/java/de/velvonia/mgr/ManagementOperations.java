package de.velvonia.mgr;

import de.melbedor.cachemonitor.config.Server;

/**
 * Decisions for the destructive server management operations: which server
 * kinds support terminating a process or a lock.
 *
 * <p>Terminating a process or lock is supported for the native-cache family
 * (Cache and IRIS). Every other server type answers with one uniform reason
 * string per rejected operation.</p>
 */
public final class ManagementOperations {

  /**
   * Passed as capabilityName; the text begins the reason message and names the exception's
   * capability.
   */
  public static final String OP_TERMINATE_PROCESS = "Terminate Process";
  public static final String OP_DELETE_LOCK = "Terminate Lock";

  private ManagementOperations() {
  }

  /**
   * Whether the server supports terminating a process (IRIS process list).
   *
   * @param currentServer the current server
   * @return true if terminate-process is available (false for non-Cache/IRIS)
   */
  public static boolean supportsTerminateProcess(Server currentServer) {
    // Same rule as supportsDeleteLock, so both operations are always enabled or disabled together.
    return ServerKinds.isNativeCache(currentServer) || ServerKinds.isIris(currentServer);
  }

  /**
   * Whether the server supports deleting a lock (IRIS lock list).
   *
   * @param currentServer the current server
   * @return true if delete-lock is available (false for non-Cache/IRIS)
   */
  public static boolean supportsDeleteLock(Server currentServer) {
    return ServerKinds.isNativeCache(currentServer) || ServerKinds.isIris(currentServer);
  }

  /**
   * Short disabled-button text for an unsupported server.
   *
   * @param currentServer the current server
   * @return "not available for this server type"
   */
  public static String unsupportedHint(Server currentServer) {
    // The text is the same for every server; the parameter does not change it.
    return "not available for this server type";
  }

  /**
   * Reason text naming the missing capability and the supported server kinds.
   *
   * @param currentServer the current server
   * @param capabilityName the gated capability, e.g. "Terminate Process"
   * @return the reason text
   */
  public static String unsupportedReason(Server currentServer, String capabilityName) {
    // Example: unsupportedReason(s, OP_TERMINATE_PROCESS) starts "Terminate Process is not
    // available for this server type." The server argument does not change the text.
    return capabilityName + " is not available for this server type.\n\nProcesses"
        + " and locks are concepts of the InterSystems database engine; SQL Data"
        + " Lens implements this operation for InterSystems IRIS and Cache servers"
        + " only.";
  }

  /**
   * Builds the matching {@link UnsupportedServerOperationException} carrying
   * the shared reason text.
   *
   * @param currentServer the current server
   * @param capabilityName the gated capability
   * @return the exception carrying the shared reason text
   */
  public static UnsupportedServerOperationException notSupported(Server currentServer, String capabilityName) {
    // Uses the same reason text as unsupportedReason, so dialogs and exceptions read alike.
    return new UnsupportedServerOperationException(capabilityName, unsupportedReason(currentServer, capabilityName));
  }

}
