/*
 * Checked, IOException-based error for manager failures that only code in this package can
 * construct.
 */
package de.velvonia.mgr;

import java.io.IOException;

public final class ManagerException extends IOException {
    private static final long serialVersionUID = 1L;

    ManagerException(String string) {
        super(string);
    }

    ManagerException(String string, Throwable cause) {
        super(string, cause);
    }

}
