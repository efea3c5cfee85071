/*
 * A checked exception that pairs its message with a separate operation string, returned by
 * getOperation().
 */
package de.velvonia.mgr;

public class UnsupportedServerOperationException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String _operation;

    public UnsupportedServerOperationException(String operation, String message) {
        super(message);
        _operation = operation;
    }

    public String getOperation() {
        return _operation;
    }
}
