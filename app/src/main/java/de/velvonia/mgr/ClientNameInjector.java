package de.velvonia.mgr;

import de.velvonia.log.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Sets the client application name in a JDBC driver class.
 *
 * The static String field {@code exeName} of the given driver class is
 * overwritten reflectively. If the field is missing, not static or not a
 * String, the name is not applied and only a debug note is written.
 */
public final class ClientNameInjector {

    private static final Log log = Log.get(ClientNameInjector.class);

    /**
     * Replaces the static part of the driver's client application name.
     *
     * @param driverLoader classloader the driver class is loaded with
     * @param driverClassName driver class that carries the field
     *
     * @return true if the name took effect
     */
    public static boolean applyClientName(ClassLoader driverLoader, String driverClassName) {
        try {
            // Initializing the class first runs its static initializer, which could otherwise
            // assign exeName again after the write below.
            Class<?> driverClass = Class.forName(driverClassName, true, driverLoader);
            Field nameField = driverClass.getDeclaredField("exeName");
            if (!Modifier.isStatic(nameField.getModifiers()) || nameField.getType() != String.class) {
                log.debug("Driver field {}.{} is no longer a static String - client application name not applied", driverClassName, "exeName");
                return false;
            }
            // setAccessible reaches a private field. A static final field still rejects set with
            // IllegalAccessException, which ends in false.
            nameField.setAccessible(true);
            nameField.set(null, "SQLDATALENS");
            // The value is read back to confirm that it actually changed.
            boolean set = "SQLDATALENS".equals(nameField.get(null));
            if (!set) {
                log.debug("Driver field {}.{} did not keep the client application name", driverClassName, "exeName");
            }
            return set;
        } catch (ClassNotFoundException | NoSuchFieldException | IllegalAccessException | RuntimeException | LinkageError ex) {
            log.debug("Client application name could not be applied to driver class {}", driverClassName, ex);
            return false;
        }
    }

    private ClientNameInjector() {
    }
}
