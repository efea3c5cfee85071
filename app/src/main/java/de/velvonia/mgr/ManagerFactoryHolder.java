package de.velvonia.mgr;

/**
 *  Holds singleton of ManagerFactory for the application runtime scope.
 */
final class ManagerFactoryHolder {
    /**
     * Created on first access by JVM class initialization, which is thread-safe.
     */
    static final ManagerFactory instance = new ManagerFactory();
}
